/*
 * Supplies label content for the summaries screens as lambdas held in an object, each created once
 * and reused. Every one is RowScope content tinted or styled in HonColors.accent, and they differ
 * in text, size and weight.
 */
package network.handsoff.phone.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight

public object `ComposableSingletons$SummariesUiKt` {
  internal val markAllReadLabel: @Composable() (RowScope.() -> Unit) =
      @Composable {
        Text(text = "Mark all as read", style = HonType.head(15, FontWeight.Normal, HonColors.accent))
      }

  internal val backLabel: @Composable() (RowScope.() -> Unit) =
      @Composable {
        // Rotating the chevron half a turn makes it point back; its null contentDescription leaves
        // the Back text as the only label for screen readers.
        Icon(imageVector = HonIcons.chevron, contentDescription = null, modifier = Modifier.rotate(180f), tint = HonColors.accent)
        Text(text = "Back", style = HonType.head(16, FontWeight.SemiBold, HonColors.accent))
      }

  internal val doneLabel: @Composable() (RowScope.() -> Unit) =
      @Composable {
        Text(text = "Done", style = HonType.head(16, FontWeight.SemiBold, HonColors.accent))
      }

  internal val signOutLabel: @Composable() (RowScope.() -> Unit) =
      @Composable {
        Text(text = "Sign out", style = HonType.head(14, FontWeight.SemiBold, HonColors.accent))
      }

  /**
   * Draws the same as doneLabel but is a separate instance.
   */
  internal val secondDoneLabel: @Composable() (RowScope.() -> Unit) =
      @Composable {
        Text(text = "Done", style = HonType.head(16, FontWeight.SemiBold, HonColors.accent))
      }
}
