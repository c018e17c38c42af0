package com.renreren.cockpit.nativeapp.ui.avatar

import android.view.MotionEvent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.renreren.cockpit.nativeapp.R
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * RenrerenAvatar — looping, real-time-reactive avatar.
 *
 *  • breathing / floating motion loops via an infinite transition
 *  • the head turns with the pointer / finger (rotationY reactive), so it gives
 *    constant visual feedback
 *  • animated pulsing glow behind the head
 *  • pupil tracking via an overlaid Canvas
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun RenrerenAvatar(
    modifier: Modifier = Modifier,
    avatarSize: Dp = 160.dp,
    trackPointer: Boolean = true,
) {
    // Stays zero until the first layout pass; the width and height checks below avoid dividing by
    // zero before then.
    var containerSize by remember { mutableStateOf(IntSize.Zero) }
    // Offset.Zero doubles as "no pointer", so a touch exactly at the top-left corner reads the
    // same as a release.
    var lookTarget by remember { mutableStateOf(Offset.Zero) } // px, container space

    // ── infinite ambient motions ────────────────────────────────────────────
    val transition = rememberInfiniteTransition(label = "avatar")

    // ±6 dp over 2.4 s each way; the glow's 1.8 s period keeps the two loops drifting out of
    // phase.
    val floatY by transition.animateFloat(
        initialValue = -6f,
        targetValue = 6f,
        animationSpec = infiniteRepeatable(
            animation = tween(2400, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "float",
    )
    val glowAlpha by transition.animateFloat(
        initialValue = 0.25f,
        targetValue = 0.55f,
        animationSpec = infiniteRepeatable(
            animation = tween(1800, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "glow",
    )

    // ── pointer-follow head turn (real-time reactive) ───────────────────────
    val turnX = if (containerSize.width > 0 && lookTarget != Offset.Zero) {
        // rotate around Y when pointer is left/right of center
        (lookTarget.x / containerSize.width - 0.5f) * 10f // ±5°
    } else 0f

    // Pointer at the bottom edge gives (1 - 0.5) * 6 = +3°, at the top edge -3°.
    val turnY = if (containerSize.height > 0 && lookTarget != Offset.Zero) {
        (lookTarget.y / containerSize.height - 0.5f) * 6f // ±3°
    } else 0f

    // pupil offset toward pointer
    val pupilOffset = if (containerSize.width > 0 && lookTarget != Offset.Zero) {
        val cx = containerSize.width / 2f
        val cy = containerSize.height / 2f
        val angle = atan2(lookTarget.y - cy, lookTarget.x - cx)
        // Cap of 10 px, in raw pixels rather than dp.
        val maxPx = 10f
        // Only the direction to the pointer is used, not its distance, so pupils sit on a 10 by 6
        // px ellipse whenever a pointer is down.
        Offset(
            cos(angle) * maxPx,
            sin(angle) * maxPx * 0.6f,
        )
    } else Offset.Zero

    // With the default 160 dp, the head is 140.8 dp, leaving a margin for the glow.
    val headScale = 0.88f
    val headSize = avatarSize * headScale

    Box(
        modifier = modifier
            .size(avatarSize)
            .onSizeChanged { containerSize = it }
            .then(
                if (trackPointer) Modifier.pointerInteropFilter { ev ->
                    when (ev.actionMasked) {
                        // DOWN is included so the gaze jumps to the finger at first touch, not on
                        // the first move.
                        MotionEvent.ACTION_MOVE, MotionEvent.ACTION_DOWN ->
                            lookTarget = Offset(ev.x, ev.y)
                        // Release or cancel recentres the head and pupils.
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                            lookTarget = Offset.Zero
                    }
                    // Returning true claims the gesture, so MOVE and UP keep arriving after DOWN.
                    true
                }
                else Modifier
            ),
        contentAlignment = Alignment.Center,
    ) {
        // animated glow ring behind
        Canvas(modifier = Modifier.matchParentSize()) {
            val r = min(size.width, size.height) / 2f
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color(0xFFDC2626).copy(alpha = glowAlpha),
                        Color.Transparent,
                    ),
                    center = center,
                    radius = r * 1.1f,
                ),
                radius = r * 1.05f,
                center = center,
            )
            // The ring radius is 1.15 × r, so it draws past the box edges, which are not clipped.
            drawCircle(
                color = Color(0xFF38BDF8).copy(alpha = glowAlpha * 0.5f),
                radius = r * 1.15f,
                center = center,
                style = Stroke(width = 2.5f),
            )
        }

        // The head image — moves with float + turn
        Image(
            painter = painterResource(R.drawable.renreren_head),
            contentDescription = "Assistant Renreren",
            modifier = Modifier
                .size(headSize)
                .offset(y = floatY.dp)
                .graphicsLayer {
                    rotationY = turnX
                    // The sign is flipped relative to turnX before it is applied.
                    rotationX = -turnY
                    // Scaled by density so the perspective depth looks the same across screen
                    // densities.
                    cameraDistance = 12f * density
                },
        )

        // Animated eyes overlay: a thin Canvas painting two pupil dots that
        // follow the pointer, so they "look" toward the finger.
        Canvas(
            modifier = Modifier
                .size(headSize)
                .offset(y = floatY.dp)
                .graphicsLayer {
                    // Mirrors the image's offset and rotations so the pupils move with the head.
                    rotationY = turnX
                    rotationX = -turnY
                },
        ) {
            // Eye positions are approximated relative to the head image
            // (eyes at ~38% height, ~36%/64% width).
            val eyeY = size.height * 0.38f
            // Eye fractions match the renreren_head drawable and must change if that image does.
            val leftEye = Offset(size.width * 0.36f + pupilOffset.x, eyeY + pupilOffset.y)
            val rightEye = Offset(size.width * 0.64f + pupilOffset.x, eyeY + pupilOffset.y)
            val pupil = Color(0xFF0F172A)
            drawCircle(color = pupil, radius = 5f, center = leftEye)
            drawCircle(color = pupil, radius = 5f, center = rightEye)
            // tiny specular highlight
            drawCircle(
                color = Color.White.copy(alpha = 0.9f),
                radius = 2f,
                center = leftEye + Offset(1.5f, -1.5f),
            )
            drawCircle(
                color = Color.White.copy(alpha = 0.9f),
                radius = 2f,
                center = rightEye + Offset(1.5f, -1.5f),
            )
        }
    }
}
