/*
 * Provides the app's dark Material theme plus a set of small Compose building blocks: text
 * helpers, a card, two buttons, a text field, a circular avatar and a round action button.
 * HonTheme installs a colour scheme built from HonColors, and edgeToEdgeDark sets up the
 * activity's system bars. The components mostly pass explicit HonColors values and HonType styles
 * instead of reading the scheme, so they look the same whether or not HonTheme wraps them. Their
 * text styles come from HonType.head or HonType.mono with a size, weight and colour.
 */
package network.handsoff.phone.ui

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Material components fall back to these roles wherever a colour is not set explicitly; surface
 * and surfaceVariant both map to the card colour, and the error role uses HonColors.end.
 */
private val HonScheme = darkColorScheme(
    primary = HonColors.accent,
    onPrimary = HonColors.onAccent,
    secondary = HonColors.ink2,
    onSecondary = HonColors.onAccent,
    background = HonColors.screen,
    onBackground = HonColors.ink,
    surface = HonColors.card,
    onSurface = HonColors.ink,
    surfaceVariant = HonColors.card,
    onSurfaceVariant = HonColors.ink2,
    error = HonColors.end,
    outline = HonColors.line,
)

/**
 * Short names for the font weights passed to HonType.head below.
 */
private val Black = FontWeight.Black
private val Bold = FontWeight.Bold
private val Semi = FontWeight.SemiBold

/** Edge-to-edge dark bars with transparent scrims so content draws behind the status/navigation bars. */
fun ComponentActivity.edgeToEdgeDark() {
    // SystemBarStyle.dark keeps the bar icons light, and its argument is an ARGB scrim colour, so
    // 0 gives no scrim tint at all.
    enableEdgeToEdge(
        statusBarStyle = SystemBarStyle.dark(0),
        navigationBarStyle = SystemBarStyle.dark(0),
    )
}

@Composable
fun HonTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = HonScheme, content = content)
}

// ─── Type helpers ───────────────────────────────────────────────────────────

@Composable
fun Heading(text: String, size: Int = 28, modifier: Modifier = Modifier, color: Color = HonColors.ink) {
    // Titles default to size 28 in the Black weight.
    Text(text, modifier = modifier, style = HonType.head(size, Black, color))
}

@Composable
fun Body(
    text: String,
    modifier: Modifier = Modifier,
    size: Int = 16,
    color: Color = HonColors.ink2,
    weight: FontWeight = FontWeight.Normal,
) {
    // Uses the same head style as Heading, but with a lighter default colour and weight, so body
    // and headings share one typeface.
    Text(text, modifier = modifier, style = HonType.head(size, weight, color))
}

@Composable
fun Kicker(text: String, modifier: Modifier = Modifier, color: Color = HonColors.dim) {
    // The text is uppercased before drawing, and the mono style gets 0.7sp of letter spacing added
    // via copy.
    Text(
        text.uppercase(),
        modifier = modifier,
        style = HonType.mono(11, bold = true, color = color).copy(letterSpacing = 0.7.sp),
    )
}

// ─── Card & buttons ─────────────────────────────────────────────────────────

@Composable
fun Card(
    modifier: Modifier = Modifier,
    tint: Color? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(20.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(tint?.copy(alpha = 0.16f) ?: HonColors.card)
            .border(1.dp, tint?.copy(alpha = 0.55f) ?: HonColors.faint, shape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

@Composable
fun PrimaryButton(label: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // The label's colour is Color.Unspecified, so Text picks up the content colour that Button
    // provides. That makes it switch between onAccent and dim as enabled changes.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = 54.dp),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = HonColors.accent,
            contentColor = HonColors.onAccent,
            disabledContainerColor = HonColors.faint,
            disabledContentColor = HonColors.dim,
        ),
    ) { Text(label, style = HonType.head(17, Bold, Color.Unspecified)) }
}

@Composable
fun SecondaryButton(label: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // As with PrimaryButton, the label inherits the content colour. The 1dp outline stays
    // HonColors.line even when disabled.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = 50.dp),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = HonColors.ink,
            disabledContentColor = HonColors.dim,
        ),
        border = BorderStroke(1.dp, HonColors.line),
    ) { Text(label, style = HonType.head(16, Semi, Color.Unspecified)) }
}

// ─── Text field ─────────────────────────────────────────────────────────────

/**
 * A themed, single-line text field. The placeholder shows while the value is
 * empty; the decoration fills the available width.
 */
@Composable
fun Field(
    placeholder: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    keyboard: KeyboardOptions = KeyboardOptions.Default,
    label: String = placeholder,
    enabled: Boolean = true,
) {
    // The caller's modifier goes on the field itself, while the decoration box always fills the
    // width with a minimum height of 52dp.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        singleLine = true,
        textStyle = HonType.head(17, color = HonColors.ink),
        keyboardOptions = keyboard,
        visualTransformation = VisualTransformation.None,
        cursorBrush = SolidColor(HonColors.accent),
        decorationBox = { inner ->
            Box(
                Modifier.fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(HonColors.screen)
                    .border(1.dp, HonColors.line, RoundedCornerShape(16.dp))
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder is drawn before inner(), so the typed text and cursor render on
                // top of it at the same start position. It disappears as soon as value has any
                // character.
                if (value.isEmpty()) Text(placeholder, style = HonType.head(17, color = HonColors.dim))
                inner()
            }
        },
    )
}

// ─── Avatar ─────────────────────────────────────────────────────────────────

/**
 * The person's circular avatar. Colours come from the palette slot when one is
 * given, otherwise from a stable hue derived from their id; their initial scales
 * to ~38% of the size.
 */
@Composable
fun Face(
    name: String,
    personId: String,
    size: Dp = 64.dp,
    dimmed: Boolean = false,
    modifier: Modifier = Modifier,
    slot: Int? = null,
) {
    // Top-left → bottom-right gradient.
    val hue = faceHue(personId)
    // With a slot, both gradient ends come from the FaceColours pair, and OR-ing 0xFF000000 forces
    // the alpha byte to 0xFF so each colour draws opaque. Without a slot, the hue from faceHue
    // gives a pale end (saturation 0.42, value 0.98) and a deep end (0.78, 0.78).
    val light = if (slot != null) {
        Color(FaceColours.colours(slot).first.toLong() or 0xFF000000L)
    } else {
        Color.hsv(hue, 0.42f, 0.98f)
    }
    val dark = if (slot != null) {
        Color(0xFF000000L or FaceColours.colours(slot).second.toLong())
    } else {
        Color.hsv(hue, 0.78f, 0.78f)
    }
    // When dimmed is true, the 0.55 alpha layer is applied.
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .background(Brush.linearGradient(listOf(light, dark)))
            .alpha(if (dimmed) 0.55f else 1f),
        contentAlignment = Alignment.Center,
    ) {
        // An empty name gives an empty initial, leaving a plain circle.
        val initial = name.take(1).uppercase()
        // The text size is 38% of the size in dp, truncated. For example, 64.dp gives 24.32, so
        // head receives 24.
        Text(initial, style = HonType.head((size.value * 0.38f).toInt(), Black, HonColors.onAccent))
    }
}

// ─── Action button ──────────────────────────────────────────────────────────

@Composable
fun RoundAction(
    label: String,
    fill: Color,
    glyph: ImageVector,
    modifier: Modifier = Modifier,
    glyphColor: Color = Color.White,
    size: Dp = 70.dp,
    description: String = label,
    onClick: () -> Unit,
) {
    // Merging descendants makes the column a single accessibility node announced with description.
    Column(
        modifier
            .semantics(mergeDescendants = true) { contentDescription = description },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Only the circle is clickable, with the Button role; the rest of the column is not.
        Box(
            Modifier
                .size(size)
                .clip(CircleShape)
                .background(fill)
                .clickable(role = Role.Button, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description of its own, so it is not announced twice. Its size is
            // 40% of the circle, so the default 70.dp gives a 28.dp glyph.
            Icon(glyph, contentDescription = null, modifier = Modifier.size(size * 0.40f), tint = glyphColor)
        }
    }
}
