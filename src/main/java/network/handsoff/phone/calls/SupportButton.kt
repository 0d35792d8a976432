package network.handsoff.phone.calls

/**
* States of the support button, each with its label and whether it can be pressed.
*/
enum class SupportButton(val label: String, val enabled: Boolean) {
 /**
  * OFFERED and QUEUED share a label; only enabled tells them apart.
  */
 OFFERED("Contact HON support", true),
 QUEUED("Contact HON support", false),
 SENT("Sent", false),
 SUPPORT_HAS_IT(
  "HON support has it",
  false,
 );
}
