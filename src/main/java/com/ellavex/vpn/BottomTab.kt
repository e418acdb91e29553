/*
 * Defines the three bottom tabs, each pairing a Russian display title with a filled Material icon.
 */
package com.ellavex.vpn

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

enum class BottomTab(
    val title: String,
    val icon: ImageVector,
) {
    /**
     * Declaration order sets each tab's ordinal and the order of values(), so Home comes first.
     */
    Home("Главная", Icons.Filled.Home),
    Profile("Профиль", Icons.Filled.Person),
    Settings("Настройки", Icons.Filled.Settings)
}
