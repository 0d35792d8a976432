package network.handsoff.phone.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The dark palette HonTheme's scheme and the screens draw with. */
object HonColors {
    val screen = Color(0xFF0E1116)
    val card = Color(0xFF181D25)
    val ink = Color(0xFFF2F4F7)
    val ink2 = Color(0xFFC3CAD5)
    val dim = Color(0xFF8A94A3)
    val faint = Color(0xFF2A313C)
    val line = Color(0xFF3A4350)
    val accent = Color(0xFF6FD3A4)
    val onAccent = Color(0xFF0B1410)
    val ok = Color(0xFF45C486)
    val bad = Color(0xFFE5574F)
    val end = Color(0xFFE5484D)
    val sage = Color(0xFF9DBFA0)
    val quiet = Color(0xFF5B6573)

    // The capitalised names some screens use for the same colours.
    @get:JvmName("screenColour") val Screen = screen
    @get:JvmName("inkColour") val Ink = ink
    @get:JvmName("ink2Colour") val Ink2 = ink2
    @get:JvmName("okColour") val Ok = ok
    @get:JvmName("quietColour") val Quiet = quiet
}

/** Text styles: a size in sp, a weight and a colour. */
object HonType {
    fun head(size: Int, weight: FontWeight = FontWeight.SemiBold, color: Color = HonColors.ink): TextStyle =
        TextStyle(fontSize = size.sp, fontWeight = weight, color = color, lineHeight = (size * 1.25f).sp)

    fun mono(size: Int, bold: Boolean = false, color: Color = HonColors.ink2): TextStyle =
        TextStyle(
            fontSize = size.sp,
            fontFamily = FontFamily.Monospace,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            color = color,
        )

    fun body(size: Int): TextStyle = head(size, FontWeight.Normal, HonColors.ink2)
}

/** Placeholder glyphs: one solid shape each, on a 24 by 24 grid. */
object HonIcons {
    private fun glyph(name: String, shape: PathBuilder.() -> Unit): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
            .path(fill = SolidColor(Color.White), pathBuilder = shape)
            .build()

    /** A round dot. */
    val call: ImageVector = glyph("call") {
        moveTo(12f, 3f); arcTo(9f, 9f, 0f, true, true, 11.99f, 3f); close()
    }

    /** A flat bar. */
    val callEnd: ImageVector = glyph("callEnd") {
        moveTo(2f, 9f); lineTo(22f, 9f); lineTo(22f, 15f); lineTo(2f, 15f); close()
    }

    /** A triangle pointing right. */
    val chevron: ImageVector = glyph("chevron") {
        moveTo(8f, 4f); lineTo(18f, 12f); lineTo(8f, 20f); close()
    }
}

/** The header's settings control: a solid square placeholder. */
@Composable
fun SettingsGlyph(tint: Color, size: Dp) {
    Canvas(Modifier.size(size).semantics { contentDescription = "Settings" }) {
        drawRect(tint, Offset(this.size.width * 0.2f, this.size.height * 0.2f), this.size * 0.6f)
    }
}

/** The add-someone control: a ring with a cross in it. */
@Composable
fun CircledCrossGlyph(tint: Color, size: Dp) {
    Canvas(Modifier.size(size).semantics { contentDescription = "Add someone" }) {
        val w = this.size.width
        drawCircle(tint, w * 0.45f, style = Stroke(w * 0.07f))
        drawLine(tint, Offset(w * 0.5f, w * 0.28f), Offset(w * 0.5f, w * 0.72f), w * 0.07f)
        drawLine(tint, Offset(w * 0.28f, w * 0.5f), Offset(w * 0.72f, w * 0.5f), w * 0.07f)
    }
}

/** A phone placeholder: a solid rounded dot. */
@Composable
fun PhoneIcon(name: String, size: Dp, tint: Color) {
    Icon(HonIcons.call, contentDescription = name, modifier = Modifier.size(size), tint = tint)
}
