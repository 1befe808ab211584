/*
 * Shows one EPUB figure in a side pane: the bitmap loads once per figure id, and the pane shows a
 * placeholder, a failure note or the image. Bitmap, failure flag, scale, rotation and pan are all
 * remembered under figure.id, so picking another figure starts from a fresh state. Gestures and
 * the corner buttons write that state, and the graphics layer and readout read it back on the next
 * frame.
 */
package com.obvinor.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvinor.reader.EpubImages
import com.obvinor.reader.Piece
import kotlin.math.roundToInt

/** The right image pane. Loads on demand via [EpubImages], renders natively, and
 *  supports pinch-zoom / pan (inherent to the transform-gesture modifier), rotate ±90° and 1:1
 *  reset through the small button row, and double-tap to reset. */
@Composable
fun ImagePane(
    epubPath: String,
    figure: Piece.Figure,
    theme: ReadingTheme,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Null while loading or after a failed load. Together with failed it picks one of the three
    // bodies below.
    var bitmap by remember(figure.id) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(figure.id) { mutableStateOf(false) }

    // Transform state for the loaded image, reset when the figure changes.
    var scale by remember(figure.id) { mutableFloatStateOf(1f) }
    // In degrees and never wrapped, so four clockwise taps leave 360 rather than 0.
    var rotation by remember(figure.id) { mutableFloatStateOf(0f) }
    // Pixel translation, with no bound on how far the image can be dragged.
    var pan by remember(figure.id) { mutableStateOf(Offset.Zero) }

    // 1600 dp converted to whole pixels, for example 4000 at density 2.5, then handed to
    // EpubImages.load.
    val maxPx = with(LocalDensity.current) { 1600.dp.roundToPx() }

    // Shared by the 1:1 button and double-tap. It leaves the bitmap alone, so no reload happens.
    fun resetView() { scale = 1f; rotation = 0f; pan = Offset.Zero }

    // Keyed on figure.id so a new figure cancels any load still running and starts another one.
    LaunchedEffect(figure.id) {
        // Only the first source is tried. A figure with no sources fails at once without calling
        // the loader.
        val src = figure.srcs.firstOrNull()
        if (src == null) { failed = true; return@LaunchedEffect }
        bitmap = EpubImages.load(epubPath, src, maxPx)
        failed = (bitmap == null)
    }

    // clipToBounds keeps a zoomed or panned image from drawing over nearby UI.
    Box(
        modifier
            .background(theme.paneBg)
            .clipToBounds(),
    ) {
        val bmp = bitmap
        if (bmp != null) {
            Image(
                bitmap = bmp,
                contentDescription = figure.caption,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // Set inside the graphics layer, so a gesture update redraws the image
                        // without laying it out again.
                        scaleX = scale; scaleY = scale
                        rotationZ = rotation
                        translationX = pan.x; translationY = pan.y
                    }
                    .pointerInput(figure.id) {
                        // Zoom multiplies the current scale and is clamped. For example, 7 × 1.5 =
                        // 10.5 becomes 8.
                        detectTransformGestures { _, gesturePan, zoom, rotChange ->
                            scale = (scale * zoom).coerceIn(0.5f, 8f)
                            rotation += rotChange
                            pan += gesturePan
                        }
                    }
                    .pointerInput(figure.id) {
                        detectTapGestures(onDoubleTap = { resetView() })
                    },
            )
        } else if (failed) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // The failing source path is shown under the message, or nothing if the figure had
                // none.
                Text(
                    "Image unavailable\n${figure.srcs.firstOrNull().orEmpty()}",
                    color = theme.textDim, fontSize = 12.sp,
                )
            }
        } else {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("…", color = theme.textDim, fontSize = 20.sp)
            }
        }

        // Tiny control row top-right: rotate ccw / cw / 1:1 / close.
        Row(
            Modifier.align(Alignment.TopEnd).padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Rotation steps in 90° from any angle, including angles left by a twist gesture.
            PaneButton("⟲", theme) { rotation -= 90f }
            PaneButton("⟳", theme) { rotation += 90f }
            PaneButton("⤢", theme) { resetView() }
            PaneButton("✕", theme) { onClose() }
        }

        // View state readout when transformed away from identity.
        if (scale != 1f || rotation != 0f) {
            // The Kotlin remainder keeps the sign. 450° shows as 90° and −90° shows as −90°.
            Text(
                "${(scale * 100).roundToInt()}%  ${rotation.roundToInt() % 360}°",
                Modifier.align(Alignment.BottomStart).padding(8.dp),
                color = theme.textDim, fontSize = 10.sp,
            )
        }

        // The caption band spans the bottom edge over the image, only when a caption exists.
        figure.caption?.let { cap ->
            Text(
                cap,
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .background(theme.hoverBg).padding(horizontal = 10.dp, vertical = 4.dp),
                color = theme.text, fontSize = 11.sp,
            )
        }
    }
}

/**
 * A tappable text label. It clips before painting the background, so the fill takes the rounded
 * corners.
 */
@Composable
private fun PaneButton(label: String, theme: ReadingTheme, onClick: () -> Unit) {
    Text(
        label,
        Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(theme.hoverBg)
            .pointerInput(label) { detectTapGestures(onTap = { onClick() }) }
            .padding(horizontal = 9.dp, vertical = 5.dp),
        color = theme.text, fontSize = 15.sp,
    )
}
