package network.handsoff.phone.calls

// Bound on the preparation phase for capture to be confirmed ready.
const val PREPARATION_BOUND_MS = 5_000L

// Interval between readiness polls.
const val READINESS_POLL_MS = 50L

// Bound on the crossed readiness exchange while the line is live.
const val CROSSED_LIVE_BOUND_MS = 10_000L

// Bound on the callee's recorder confirmation in the crossed exchange.
const val CROSSED_CONFIRM_BOUND_MS = 15_000L

// Slack granted beyond the crossed live bound.
const val CROSSED_LIVE_SLACK_MS = 2_000L

// Poll interval of the crossed readiness loop.
const val CROSSED_POLL_MS = 1_000L

// Bound on speaking a line before the call ends.
const val SPOKEN_LINE_BOUND_MS = 10_000L
