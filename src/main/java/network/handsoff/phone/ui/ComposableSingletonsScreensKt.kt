/*
 * Keeps icons and labels for the app's screens as composable lambdas in an object, so each one is
 * built once and reused. Vals without a receiver fit plain content slots, and RowScope ones emit
 * children laid out in a row.
 */
package network.handsoff.phone.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight

public object `ComposableSingletons$ScreensKt` {
  /**
   * Emits nothing, for a slot that requires content where none should show.
   */
  internal val emptyContent: @Composable() () -> Unit =
      @Composable {
        Unit
      }

  internal val settingsIcon: @Composable() () -> Unit =
      @Composable {
        Icon(imageVector = HonIcons.settings, contentDescription = "Settings", tint = HonColors.ink)
      }

  internal val agreementNeededLabel: @Composable() (RowScope.() -> Unit) =
      @Composable {
        Text(text = "HON Phone needs this agreement before you can call.", color = HonColors.accent)
      }

  internal val inviteIcon: @Composable() () -> Unit =
      @Composable {
        Icon(imageVector = HonIcons.personAdd, contentDescription = "Invite someone", tint = HonColors.ink)
      }

  internal val doneLabel: @Composable() (RowScope.() -> Unit) =
      @Composable {
        Text(text = "Done", style = HonType.head(16, FontWeight.SemiBold, HonColors.accent))
      }

  internal val backToSettingsLabel: @Composable() (RowScope.() -> Unit) =
      @Composable {
        // The chevron is rotated 180 degrees to point the other way, and its null description
        // leaves the Text as the only spoken label.
        Icon(imageVector = HonIcons.chevron, contentDescription = null, modifier = Modifier.rotate(180f), tint = HonColors.accent)
        Text(
          text = "Settings",
          style = HonType.head(16, FontWeight.SemiBold, HonColors.accent)
        )
      }
}
