/*
 * Builds the onboarding step callback by binding a fixed launcher, context and tick state into
 * every onStep call.
 */
package network.handsoff.phone.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState

internal fun onStepHandler(askMany: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, ctx: Context, localTick: MutableIntState): (OnboardingStep) -> Unit = { step -> onStep(askMany, ctx, localTick, step) }
