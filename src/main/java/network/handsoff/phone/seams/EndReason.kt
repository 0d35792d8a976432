package network.handsoff.phone.seams

/** Why the call ended. */
enum class EndReason { HUNG_UP_HERE, HUNG_UP_THERE, FAILED, DECLINED, APP_KILLED_RECOVERED }
