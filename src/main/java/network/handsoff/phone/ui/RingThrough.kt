/*
 * Shows a ring-through card in a full-width dialog with its title, a selectable address, one
 * button per card action, an optional confirmation line and explanatory body text. Copying puts
 * the address on the system clipboard. Adding opens the system contact editor with the address
 * prefilled, and the activity result is turned into a confirmation message by the card. The close
 * button, the return bar and any dismiss request all end through onDone. The copied flag and the
 * confirmation live in remembered Compose state.
 */
package network.handsoff.phone.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.ContactsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import network.handsoff.phone.calls.AddToCard
import network.handsoff.phone.calls.AddToCardOutcome
import network.handsoff.phone.calls.RingThroughCard

/**
 * Full-width dialog showing a ring-through card's address together with its copy and
 * add-to-contacts actions.
 */
@Composable
fun RingThroughSheet(card: RingThroughCard, onDone: () -> Unit, added: Boolean = false) {
  val context = LocalContext.current
  // Only ever set to true, so after the first tap the copy label reads "Copied" for as long as the
  // sheet stays composed.
  var copied by remember { mutableStateOf(false) }
  // With added true, the sheet opens already showing the SAVED confirmation. It passes
  // alreadyAdded false, because no earlier message exists at that point.
  var confirmation by remember {
    mutableStateOf(
      if (added) card.confirmation(AddToCardOutcome.SAVED, alreadyAdded = false) else null,
    )
  }
  // AddToCard.outcome maps the editor's result code. Passing confirmation != null lets the card
  // tell a first result from a repeat, such as a second add or an add made after opening with
  // added true.
  val addToCard =
    rememberLauncherForActivityResult(
      ActivityResultContracts.StartActivityForResult(),
    ) { result ->
      confirmation = card.confirmation(AddToCard.outcome(result.resultCode), confirmation != null)
    }

  Dialog(
    onDismissRequest = onDone,
    properties = DialogProperties(usePlatformDefaultWidth = false),
  ) {
    Column(
      Modifier.fillMaxWidth().background(HonColors.Screen).systemBarsPadding(),
    ) {
      CallReturnBar(onReturned = onDone)
      TextButton(onClick = onDone, Modifier.align(Alignment.End)) {
        PhoneIcon("close", size = 22.dp, tint = HonColors.Quiet)
      }
      Column(
        Modifier
          .verticalScroll(rememberScrollState())
          .padding(horizontal = 20.dp)
          .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        Text(card.title, style = HonType.head(24, FontWeight.Black))
        Card {
          SelectionContainer {
            Text(card.address, style = HonType.mono(15, bold = true, HonColors.Ink))
          }
          // Buttons appear in the order card.buttons lists them, each rendered by its action.
          card.buttons.forEach { button ->
            when (button.action) {
              RingThroughCard.Action.COPY_ADDRESS ->
                SecondaryButton(
                  label = if (copied) "Copied" else button.label,
                  onClick = {
                    copyAddress(context, card.address)
                    copied = true
                  },
                )
              RingThroughCard.Action.ADD_TO_CARD ->
                PrimaryButton(
                  label = button.label,
                  onClick = {
                    try {
                      addToCard.launch(addToCardIntent(card.address))
                    } catch (_: ActivityNotFoundException) {
                      // No contacts app to handle the intent; the sheet simply stays as it is.
                    }
                  },
                  modifier = Modifier.padding(top = 4.dp),
                )
            }
          }
          // Stays null until a result arrives, unless the sheet opened with added true, so no
          // message line shows before then.
          confirmation?.let { message ->
            Text(message, style = HonType.head(15, FontWeight.Bold, HonColors.Ok))
          }
        }
        Body(card.how, Modifier, 15, HonColors.Ink2)
      }
    }
  }
}

private fun copyAddress(context: Context, address: String) {
  val clipboard = context.getSystemService(ClipboardManager::class.java)
  // The clip carries only the address as plain text, under a fixed user-visible label.
  clipboard.setPrimaryClip(ClipData.newPlainText("HON Phone", address))
}

/**
 * Intent that opens the system contact editor with the address prefilled as an email
 * entry carrying a custom label.
 */
private fun addToCardIntent(address: String): Intent {
  val values =
    ContentValues().apply {
      // The MIMETYPE entry marks these values as an email data row for the editor to prefill.
      put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
      put(ContactsContract.CommonDataKinds.Email.ADDRESS, address)
      // TYPE_CUSTOM makes the editor use the LABEL value as the entry's label.
      put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM)
      put(ContactsContract.CommonDataKinds.Email.LABEL, "HON Phone")
    }
  // ACTION_INSERT_OR_EDIT lets the user pick an existing contact or create a new one before the
  // prefilled email is attached.
  return Intent(Intent.ACTION_INSERT_OR_EDIT).apply {
    type = ContactsContract.Contacts.CONTENT_ITEM_TYPE
    // Insert.DATA takes an ArrayList of ContentValues, one per data row, and here it holds exactly
    // one.
    putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, arrayListOf(values))
  }
}
