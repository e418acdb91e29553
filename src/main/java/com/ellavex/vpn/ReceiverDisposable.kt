/*
 * Ties a broadcast receiver to a Compose effect, so disposing the effect unregisters that receiver
 * from the given context.
 */
package com.ellavex.vpn

import android.content.BroadcastReceiver
import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

class ReceiverDisposable(
    private val context: Context,
    private val receiver: BroadcastReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        context.unregisterReceiver(receiver)
    }
}
