/*
 * Holds the app palette: each color getter except onAccent picks a light or dark value from one
 * shared lightMode flag. Because that flag is Compose snapshot state, composables that read these
 * colors recompose when it flips.
 */
package com.ellavex.vpn

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

internal object NolightColors {
    /**
     * Starts false, so every mode-dependent color begins with its dark value until a caller sets
     * this flag.
     */
    var lightMode by mutableStateOf(false)

    val background: Color get() = if (lightMode) Color(0xFFF5F7FA) else Color(0xFF040608)
    val backgroundTop: Color get() = if (lightMode) Color(0xFFFFFFFF) else Color(0xFF080D12)
    val surface: Color get() = if (lightMode) Color(0xFFFFFFFF) else Color(0xFF0A0E14)
    val surfaceElevated: Color get() = if (lightMode) Color(0xFFF0F3F7) else Color(0xFF111720)
    val navSurface: Color get() = if (lightMode) Color(0xF7FFFFFF) else Color(0xF20B1016)
    val border: Color get() = if (lightMode) Color(0x1F07111F) else Color.White.copy(alpha = 0.08f)
    val strongBorder: Color get() = if (lightMode) Color(0x337D6420) else Color.White.copy(alpha = 0.10f)
    val textPrimary: Color get() = if (lightMode) Color(0xFF07111F) else Color.White
    val textSecondary: Color get() = if (lightMode) Color(0xFF657083) else Color(0xFFA5ADBA)
    val gold: Color get() = if (lightMode) Color(0xFFC49A24) else Color(0xFFC9A646)
    /**
     * In dark mode, gold text reuses the gold accent itself.
     */
    val goldText: Color get() = if (lightMode) Color(0xFF8A6B14) else gold
    val green: Color get() = if (lightMode) Color(0xFF047A56) else Color(0xFF20B882)
    val danger: Color get() = if (lightMode) Color(0xFFBE2F3C) else Color(0xFFFF6B72)
    /**
     * A plain val evaluated once, so it is the same in both modes.
     */
    val onAccent: Color = Color(0xFF07111F)
}
