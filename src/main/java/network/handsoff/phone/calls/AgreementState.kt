package network.handsoff.phone.calls

/** What resolving the recording agreement found; the session only hands it through. */
class AgreementState
