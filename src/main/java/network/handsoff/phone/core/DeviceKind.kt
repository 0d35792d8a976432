package network.handsoff.phone.core

/** The kind of device, with its raw name. */
enum class DeviceKind(val raw: String) {
    /**
     * Raw names are the stored form; keep them stable.
     */
    Phone("phone"),
    Tablet("tablet"),
}
