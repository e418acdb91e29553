/*
 * Draws one server row of a lazy list by index, deriving its selected and active flags from the UI
 * state and the toggle flag.
 */
package com.ellavex.vpn

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import com.ellavex.vpn.core.NolightUiState
import com.ellavex.vpn.core.VpnServer

class HomeScreenItemContent(
    private val items: List<VpnServer>,
    private val rowHeight: Dp,
    private val state: NolightUiState,
    private val isTogglingVpn: Boolean,
    private val onServerSelected: (VpnServer) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val server: VpnServer = items[index]
        // Selection compares ids, so a null selected server leaves every row unselected.
        val selected: Boolean = server.id == state.selectedServer?.id
        // Active needs protection on, no toggle in progress and this row selected.
        val active = state.isProtected && !isTogglingVpn && selected
        val onClick: () -> Unit = remember(onServerSelected, server) {
            { onServerSelected(server) }
        }
        CompactServerRow(server, rowHeight, selected, active, !isTogglingVpn, onClick = onClick)
    }
}
