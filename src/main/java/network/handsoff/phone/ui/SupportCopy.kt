package network.handsoff.phone.ui

/**
 * Only the exact sentence with its leading space is removed; other text is unchanged.
 */
object SupportCopy {
 /** Removes the " You don't have to explain anything." sentence from the text. */
 fun visible(text: String): String =
  text.replace(" You don't have to explain anything.", "")
}
