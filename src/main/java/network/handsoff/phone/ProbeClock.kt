package network.handsoff.phone

/** Wall-clock and elapsed-realtime source, in milliseconds. */
interface ProbeClock { fun wallMs(): Long; fun elapsedMs(): Long }
