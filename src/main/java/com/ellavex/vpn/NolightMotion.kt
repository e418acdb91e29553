/*
 * Adds a press-scale effect to a click target. The modifier tracks presses through its own
 * interaction source and animates a scale toward 0.985 while pressed. It applies that scale in a
 * graphics layer ahead of the clickable.
 */
package com.ellavex.vpn

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role

@Composable
fun Modifier.nolightPressable(
    enabled: Boolean = true,
    role: Role? = null,
    onClick: () -> Unit,
): Modifier {
    // Also passed to clickable below, so the press state comes from the same gestures that fire
    // onClick.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // A disabled target stays at 1f even while pressed; damping ratio 1 lets the spring settle
    // without overshoot.
    val scale by animateFloatAsState(
        targetValue = if (enabled && pressed) 0.985f else 1f,
        animationSpec = spring(dampingRatio = 1f, stiffness = 1_500f),
        label = "nolight-press-scale",
    )

    // Indication is null, so there is no ripple and the scale is the only press feedback.
    return this
        .graphicsLayer {
            scaleX = scale
            scaleY = scale
        }
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            role = role,
            onClick = onClick,
        )
}
