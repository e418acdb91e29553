/*
 * Renders one row of the server picker for a lazy list. Given the item scope and an index, it
 * looks up that server and draws a CompactServerRow with selection, connection and favorite flags
 * derived from the UI state. It follows Compose's composable calling convention directly. It reads
 * the changed bitmask to skip work when scope and index are unchanged, and it keeps its callbacks
 * in remembered slots inside replace groups.
 */
package com.ellavex.vpn

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.ellavex.vpn.core.NolightUiState
import com.ellavex.vpn.core.VpnServer

/**
 * Implements Function4 so it fits where a lazy items content lambda is expected, one taking scope,
 * index, composer and change flags.
 */
class ServerPickerItemContent(
    private val items: List<VpnServer>,
    private val rowHeight: androidx.compose.ui.unit.Dp,
    private val state: NolightUiState,
    private val isTogglingVpn: Boolean,
    private val favoriteServerCodes: Set<String>,
    private val onToggleFavorite: (VpnServer) -> Unit,
    private val onServerSelected: (VpnServer) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Bits 1–2 describe scope; if the caller left them unknown, compare now: 4 marks changed
        // and 2 marks same.
        if (changed and 0b0110 == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // Index uses bits 4–5 the same way: 32 for changed, 16 for same; an index equal to the
        // last composition's adds 16.
        if (changed and 0b00110000 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Skips only when the low force bit is clear, both arguments are marked same and the
        // composer permits skipping; otherwise the row is rebuilt.
        if (dirty and 0b10010011 == 0b10010010 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
                )
            }
            val server = items[index]
            composer.startReplaceGroup(747192215)
            sourceInformation(composer, "C*2209@94746L28,2201@94120L685:MainActivity.kt#munjoy")
            // Selection is matched by id, so a null selectedServer selects nothing; connected also
            // requires protection and no toggle in progress.
            CompactServerRow(
                server = server,
                rowHeight = rowHeight,
                selected = server.id == state.selectedServer?.id,
                connected = state.isProtected && !isTogglingVpn && server.id == state.selectedServer?.id,
                connectionEnabled = !isTogglingVpn,
                favorite = favoriteServerCodes.contains(server.code),
                onFavorite = if (state.servers.size > 5) {
                    // The favorite action exists only when state holds more than five servers;
                    // with five or fewer, onFavorite is null.
                    composer.startReplaceGroup(747710503)
                    sourceInformation(composer, "2208@94663L28")
                    // Callback is kept across recompositions until the handler or server changes.
                    sourceInformationMarkerStart(composer, 1548140347, "CC(remember):MainActivity.kt#9igjgp")
                    val invalid = composer.changed(onToggleFavorite) or composer.changed(server)
                    var value = composer.rememberedValue()
                    // Composer.Empty means this slot was never written, as on first composition.
                    if (invalid || value === Composer.Empty) {
                        value = { onToggleFavorite(server) }
                        composer.updateRememberedValue(value)
                    }
                    sourceInformationMarkerEnd(composer)
                    composer.endReplaceGroup()
                    value as () -> Unit
                } else {
                    // An empty group keeps the group layout matching across both branches of the
                    // favorite condition.
                    composer.startReplaceGroup(747744478)
                    composer.endReplaceGroup()
                    null
                },
                onClick = run {
                    // The click handler uses the same remember pattern, keyed on onServerSelected
                    // and the server.
                    sourceInformationMarkerStart(composer, 1548143003, "CC(remember):MainActivity.kt#9igjgp")
                    val invalid = composer.changed(onServerSelected) or composer.changed(server)
                    var value = composer.rememberedValue()
                    if (invalid || value === Composer.Empty) {
                        value = { onServerSelected(server) }
                        composer.updateRememberedValue(value)
                    }
                    sourceInformationMarkerEnd(composer)
                    value as () -> Unit
                },
                composer = composer,
                changed = 0,
                default = 0,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
