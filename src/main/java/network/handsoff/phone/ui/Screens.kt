package network.handsoff.phone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * FACE_GRID_FROM is not read in this file.
 */
const val FACE_GRID_FROM = 1

/** The onboarding steps, one card each; the first unfinished blocking step is the current one. */
@Composable
fun OnboardingContent(
    steps: List<StepState>,
    onStep: (OnboardingStep) -> Unit,
    onSkip: (() -> Unit)? = null,
) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Kicker("Hands Off Network", color = HonColors.accent, modifier = Modifier.padding(top = 12.dp))
        Text("HON Phone", style = HonType.head(40, FontWeight.Black))
        Body("Four quick things, so your phone rings and the other person hears you.")

        // Only unfinished blocking steps can become current; steps that are not blocking are never
        // highlighted. When every blocking step is done, current is null.
        val current = steps.firstOrNull { it.blocking && !it.done }?.step
        steps.forEach { st -> StepCard(st, isCurrent = st.step == current, onStep = onStep) }

        // The skip prompt shows only while a blocking step is still unfinished, so it disappears
        // once the required steps are done even if a caller passes onSkip.
        if (onSkip != null && current != null) {
            Body(
                "Without these your phone may not ring or may not be heard. " +
                    "You can finish them later from the home screen.",
                size = 14,
                color = HonColors.dim,
            )
            SecondaryButton("Not now", onClick = onSkip)
        }
    }
}

@Composable
private fun StepCard(state: StepState, isCurrent: Boolean, onStep: (OnboardingStep) -> Unit) {
    Card {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            StateMark(done = state.done)
            Text(Onboarding.title(state.step), style = HonType.head(19, FontWeight.Bold), modifier = Modifier.weight(1f))
            Text(
                if (state.done) "Done" else "Not done",
                style = HonType.mono(12, true, if (state.done) HonColors.ok else HonColors.dim),
            )
        }
        Body(Onboarding.sentence(state.step), size = 15)
        // Finished steps show no button, so a done step cannot be started again from here.
        if (!state.done) {
            val label = Onboarding.button(state.step)
            // Exactly one card, the current step, gets the primary button. Other unfinished steps
            // still get a secondary button, so they can be done out of order.
            if (isCurrent) {
                PrimaryButton(label, modifier = Modifier.padding(top = 4.dp), onClick = { onStep(state.step) })
            } else {
                SecondaryButton(label, modifier = Modifier.padding(top = 4.dp), onClick = { onStep(state.step) })
            }
        }
    }
}
