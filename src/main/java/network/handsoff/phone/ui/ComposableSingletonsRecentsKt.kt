/*
 * Holds composable lambdas for the recent-calls screen in an object, so each one is created once
 * and the same instance is reused wherever it is passed. RowScope ones emit children laid out in a
 * row, and LazyItemScope ones are lazy list items.
 */
package network.handsoff.phone.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

public object `ComposableSingletons$RecentsKt` {
  internal val seeAllChevron: @Composable() (RowScope.() -> Unit) =
      @Composable {
        Icon(imageVector = HonIcons.chevron, contentDescription = "See all", tint = HonColors.ink2)
      }

  internal val doneLabel: @Composable() (RowScope.() -> Unit) =
      @Composable {
        Text(text = "Done", style = HonType.head(16, FontWeight.SemiBold, HonColors.accent))
      }

  /**
   * Top padding of 24 dp sets the heading apart from what sits above it; with no colour passed,
   * head's default colour applies.
   */
  internal val recentCallsHeading: @Composable() (LazyItemScope.() -> Unit) =
      @Composable {
        val style = HonType.head(28, FontWeight.Black)
        Text(text = "Recent calls", style = style, modifier = Modifier.padding(top = 24.dp))
      }

  /**
   * The colour is passed by name, so head's default weight is kept.
   */
  internal val noCallsYetLine: @Composable() (LazyItemScope.() -> Unit) =
      @Composable {
        val style = HonType.head(15, color = HonColors.ink2)
        Text(text = "No calls yet", style = style, modifier = Modifier.padding(top = 8.dp))
      }
}
