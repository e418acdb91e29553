package com.ellavex.vpn

class AppExclusionsItemsContentType(contentType: (InstalledAppOption) -> Any?, items: List<InstalledAppOption>) : (Int) -> Any? {
    private val contentType: (InstalledAppOption) -> Any? = contentType
    private val items: List<InstalledAppOption> = items
    /**
     * Same index lookup as the key; out-of-range indices throw.
     */
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
