package network.handsoff.phone.ui

/**
 * The Settings screen shows one page at a time — the list, or the product-agreement body.
 */
enum class SettingsPage { LIST, AGREEMENT }

/** Back returns from the agreement page to the list; null = nothing to go back to. */
fun settingsBack(page: SettingsPage): SettingsPage? = when (page) {
    // The when is exhaustive, so adding a page will not compile until its back target is chosen
    // here.
    SettingsPage.AGREEMENT -> SettingsPage.LIST
    // The list is the root page, so back has no page to return to.
    SettingsPage.LIST -> null
}
