package network.handsoff.phone.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import network.handsoff.phone.CallActivity
import network.handsoff.phone.calls.CallControls
import network.handsoff.phone.calls.CallHistory
import network.handsoff.phone.calls.Hon
import network.handsoff.phone.calls.LiveCalls
import network.handsoff.phone.calls.Me
import network.handsoff.phone.calls.Person
import network.handsoff.phone.calls.Summaries
import network.handsoff.phone.calls.WebLinkSheet

// State accessors and handlers used by the main screen.
@Suppress("NOTHING_TO_INLINE")
inline fun getTick(state: MutableIntState): Int = state.intValue

@Suppress("NOTHING_TO_INLINE")
inline fun getOnboardingSteps(state: MutableState<Set<OnboardingStep>>): Set<OnboardingStep> = state.value

@Suppress("NOTHING_TO_INLINE")
inline fun isNotified(state: MutableState<Boolean>): Boolean = state.value

@Suppress("NOTHING_TO_INLINE")
inline fun setNotified(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun getRefreshTick(state: MutableIntState): Int = state.intValue

@Suppress("NOTHING_TO_INLINE")
inline fun isSyncing(state: MutableState<Boolean>): Boolean = state.value

@Suppress("NOTHING_TO_INLINE")
inline fun setSynced(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Suppress("NOTHING_TO_INLINE")
inline fun isBusy(state: MutableState<Boolean>): Boolean = state.value

@Suppress("NOTHING_TO_INLINE")
inline fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun isLoading(state: MutableState<Boolean>): Boolean = state.value

internal inline fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Suppress("NOTHING_TO_INLINE")
inline fun getQuery(state: MutableState<String>): String = state.value

@Suppress("NOTHING_TO_INLINE")
inline fun isShowingSheet(state: MutableState<Boolean>): Boolean = state.value

@Suppress("NOTHING_TO_INLINE")
inline fun setShowingSheet(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Suppress("NOTHING_TO_INLINE")
inline fun getWebLink(state: MutableState<WebLinkSheet?>): WebLinkSheet? = state.value

/** Reloads people, call history and summaries, then marks the screen synced and bumps the refresh tick. */
internal suspend fun refresh(
    busy: MutableState<Boolean>,
    history: CallHistory,
    summaries: Summaries,
    synced: MutableState<Boolean>,
    refreshTick: MutableIntState,
) {
    setBusy(busy, true)
    // Summaries load in a child coroutine alongside people and history; coroutineScope waits for
    // all three before the screen is marked synced.
    coroutineScope {
        launch { refreshSummaries(summaries) }
        Hon.refreshPeople()
        history.refresh()
    }
    setSynced(synced, true)
    // The tick only advances after a finished refresh; if any child fails, busy stays true because
    // nothing resets it on that path.
    setRefreshTick(refreshTick, getRefreshTick(refreshTick) + 1)
    setBusy(busy, false)
}

@Suppress("NOTHING_TO_INLINE")
inline fun isSearching(state: MutableState<Boolean>): Boolean = state.value

@Suppress("NOTHING_TO_INLINE")
inline fun setSearching(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Suppress("NOTHING_TO_INLINE")
inline fun isMuted(state: MutableState<Boolean>): Boolean = state.value

@Suppress("NOTHING_TO_INLINE")
inline fun setMuted(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Suppress("NOTHING_TO_INLINE")
inline fun getNote(state: MutableState<String?>): String? = state.value

@Suppress("NOTHING_TO_INLINE")
inline fun isKeepHomeForDial(state: MutableState<Boolean>): Boolean = state.value

@Suppress("NOTHING_TO_INLINE")
inline fun setKeepHomeForDial(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Suppress("NOTHING_TO_INLINE")
inline fun getPerson(state: MutableState<Person?>): Person? = state.value

@Suppress("NOTHING_TO_INLINE")
inline fun getFingerAt(state: MutableState<Long?>): Long? = state.value

internal fun isDialStarting(state: MutableState<Boolean>): Boolean = state.value

internal inline fun setDialStarting(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun dialNow(
    scope: CoroutineScope,
    dialStarting: MutableState<Boolean>,
    keepHomeForDial: MutableState<Boolean>,
    context: Context,
    person: Person,
    fingerAt: Long? = null,
) {
    // A second tap while a dial is still starting is dropped, so only one homeDial.start runs at a
    // time.
    if (isDialStarting(dialStarting)) return
    setDialStarting(dialStarting, true)
    setKeepHomeForDial(keepHomeForDial, true)
    // The account generation is captured before launching; if the user signs out or the generation
    // changes while the dial is starting, active turns false for this attempt.
    val generation = Hon.accountGeneration
    scope.launch {
        try {
            LiveCalls.homeDial.start(
                person = person,
                generation = generation,
                active = { Hon.identity.signedIn && Hon.accountGeneration == generation },
                fallback = { dialFallback(person) },
            ) { given ->
                setKeepHomeForDial(keepHomeForDial, false)
                CallControls.dial(context, person, given, fingerAt)
                context.startActivity(
                    Intent(context, CallActivity::class.java)
                        .putExtra("caller_name", person.name)
                        .putExtra("ongoing", true)
                        .putExtra("dialing", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                )
            }
        } finally {
            // Both flags are cleared here even when start throws or is cancelled, so a failed
            // attempt never leaves later taps blocked.
            setDialStarting(dialStarting, false)
            setKeepHomeForDial(keepHomeForDial, false)
        }
    }
}

fun tapped(
    me: Me?, context: Context, launcher: ManagedActivityResultLauncher<String, Boolean>,
    personState: MutableState<Person?>, fingerAtState: MutableState<Long?>, scope: CoroutineScope,
    dialStarting: MutableState<Boolean>, keepHomeForDial: MutableState<Boolean>,
    person: Person,
) {
    // The finger timestamp is taken before any early return, so it marks the tap itself rather
    // than the end of the permission check.
    val stamp = FingerTrace.dial()
    if (me == null) return
    when (dialStep(false, SystemState.granted(context, Manifest.permission.RECORD_AUDIO))) {
        DialStep.ASK_CONSENT -> return
        DialStep.ASK_MICROPHONE -> {
            // Person and timestamp are stored so the dial can resume with the same values once the
            // microphone permission result arrives.
            setPerson(personState, person)
            setFingerAt(fingerAtState, stamp)
            launcher.launch(Manifest.permission.RECORD_AUDIO)
        }
        DialStep.DIAL -> dialNow(scope, dialStarting, keepHomeForDial, context, person, stamp)
    }
}

internal fun onPermissionResult(context: Context, tick: MutableIntState, result: Map<String, Boolean>) {
    // The tick is bumped for every result, including grants, so observers recheck permission
    // state.
    setTick(tick, getTick(tick) + 1)
    val activity = context as? Activity ?: return
    result.filterValues { !it }.keys.takeIf { it.isNotEmpty() }?.let { denied ->
        if (denied.any(activity::shouldShowRequestPermissionRationale)) return@let
        // Notifications win when both kinds were denied, so one settings screen opens per result.
        val target = if (Manifest.permission.POST_NOTIFICATIONS in denied) {
            OnboardingStep.NOTIFICATIONS
        } else {
            OnboardingStep.MICROPHONE
        }
        SystemState.open(context, SystemState.settingsIntent(context, target))
    }
}

internal fun onStep(
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    tick: MutableIntState,
    step: OnboardingStep,
) {
    when (step) {
        OnboardingStep.NOTIFICATIONS -> {
            // API 33 is the first level where POST_NOTIFICATIONS is a runtime permission; older
            // versions only offer the settings screen.
            if (Build.VERSION.SDK_INT >= 33) {
                launcher.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
            } else {
                SystemState.open(context, SystemState.settingsIntent(context, step))
            }
        }
        OnboardingStep.MICROPHONE -> listOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.BLUETOOTH_CONNECT,
        ).filterNot { SystemState.granted(context, it) }.takeIf { it.isNotEmpty() }?.let {
            launcher.launch(it.toTypedArray())
        }
        // The app settings page is tried when the specific screen cannot be opened.
        OnboardingStep.FULL_SCREEN -> if (!SystemState.open(
                context,
                SystemState.settingsIntent(context, step),
            ) && !SystemState.open(context, SystemState.appSettings(context))
        ) return
        OnboardingStep.BATTERY -> if (!SystemState.open(
                context,
                SystemState.settingsIntent(context, step),
            )
        ) {
            // When the step's screen will not open, the general battery optimization list is
            // opened.
            SystemState.open(context, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        }
        OnboardingStep.SAMSUNG_BATTERY -> {
            // The open is recorded before trying any screen, so it counts even if both intents
            // fail.
            SystemState.rememberSamsungOpened()
            if (!SystemState.open(
                    context,
                    SystemState.settingsIntent(context, step),
                )
            ) {
                SystemState.open(context, Intent(Settings.ACTION_SETTINGS))
            }
            // The tick is bumped right away because opening settings gives no permission result to
            // trigger it.
            setTick(tick, getTick(tick) + 1)
        }
    }
}
