package com.ellavex.vpn

class AppExclusionsItemsKey(key: (InstalledAppOption) -> Any, items: List<InstalledAppOption>) : (Int) -> Any {
    private val key: (InstalledAppOption) -> Any = key
    private val items: List<InstalledAppOption> = items
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
