package network.handsoff.phone.core

/** Where audio has decided to go. */
enum class OutputRoute { Headphones, Receiver, Speaker }
