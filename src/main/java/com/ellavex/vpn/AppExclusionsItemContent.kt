/*
 * Draws the lazy-list row at a given index, showing the app as checked when its package name is in
 * the excluded set.
 */
package com.ellavex.vpn

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class AppExclusionsItemContent(
    private val items: List<InstalledAppOption>,
    private val excludedPackages: Set<String>,
    private val onToggle: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item: InstalledAppOption = items[index]
        val checked: Boolean = excludedPackages.contains(item.packageName)
        // Keyed on onToggle and the item, so recomposition reuses the same click lambda for the
        // row.
        val onClick: () -> Unit = remember(onToggle, item) {
            { onToggle(item.packageName) }
        }
        AppExclusionRow(item, checked, onClick)
    }
}
