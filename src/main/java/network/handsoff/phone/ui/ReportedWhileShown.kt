package network.handsoff.phone.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import network.handsoff.phone.calls.Hon

/**
 * Files the shown key whenever it changes, after reporting the key shown
 * before it through `FailureKeys.moved`.
 */
@Composable
internal fun ReportedWhileShown(key: String?, file: (String) -> Unit) {
    // Saved across recreation, so a rotation does not report the same key as moved again.
    val before = rememberSaveable { mutableStateOf<String?>(null) }
    LaunchedEffect(key) {
        // Reported before the new key is filed, so the old key is cleared first; runs only when
        // the key changes.
        FailureKeys.moved(before.value, key, Hon::reportCleared)
        before.value = key
        // A null key clears the previous one and files nothing.
        if (key != null) file(key)
    }
}

/**
 * Whether the hosting activity is only being recreated for a
 * configuration change, found by walking the ContextWrapper chain.
 */
internal fun isRecreating(ctx: Context): Boolean =
    generateSequence(ctx) { (it as? ContextWrapper)?.baseContext?.takeIf { b -> b !== it } }
        .filterIsInstance<Activity>().firstOrNull()?.isChangingConfigurations == true
