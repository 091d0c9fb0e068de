/*
 * The drawing editor shown while MainActivity.scribbling is set. It draws drawingDoc's visible
 * layers at the canvas size, adds each finger or mouse drag as a stroke on the top visible layer,
 * and edits drawingTitle. While it shows, activity.scribbleSave saves the document, so the top
 * bar's Save button stores it through saveDrawing.
 */
package app.fenrilin.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** "#rrggbb" as a Compose colour; an unreadable value draws black. */
private fun color(hex: String, alpha: Float): Color =
    Color(runCatching { android.graphics.Color.parseColor(hex) }.getOrDefault(android.graphics.Color.BLACK))
        .copy(alpha = alpha.coerceIn(0f, 1f))

/** Draws one shape; [k] turns drawing units into pixels. */
private fun DrawScope.drawShape(s: DrawShape, k: Float, layerOpacity: Float) {
    val c = color(s.color, s.opacity * layerOpacity)
    val line = Stroke(width = s.width * k, cap = StrokeCap.Round, join = StrokeJoin.Round)
    val fill = s.fill.takeIf { it.isNotEmpty() }?.let { color(it, s.opacity * layerOpacity) }
    when (s.type) {
        "stroke" -> {
            val p = Path()
            s.points.forEachIndexed { i, pt -> if (i == 0) p.moveTo(pt[0] * k, pt[1] * k) else p.lineTo(pt[0] * k, pt[1] * k) }
            // A single point still shows, as a dot.
            if (s.points.size == 1) drawCircle(c, s.width * k / 2, Offset(s.points[0][0] * k, s.points[0][1] * k))
            else drawPath(p, c, style = line)
        }
        "line" -> drawLine(c, Offset(s.x1 * k, s.y1 * k), Offset(s.x2 * k, s.y2 * k), s.width * k, StrokeCap.Round)
        "rect" -> {
            fill?.let { drawRect(it, Offset(s.x * k, s.y * k), Size(s.w * k, s.h * k), style = Fill) }
            drawRect(c, Offset(s.x * k, s.y * k), Size(s.w * k, s.h * k), style = line)
        }
        "ellipse" -> {
            val topLeft = Offset((s.cx - s.rx) * k, (s.cy - s.ry) * k)
            val size = Size(2 * s.rx * k, 2 * s.ry * k)
            fill?.let { drawOval(it, topLeft, size, style = Fill) }
            drawOval(c, topLeft, size, style = line)
        }
    }
}

@Composable
fun ScribbleScreen(activity: MainActivity, modifier: Modifier) {
    val doc = activity.drawingDoc ?: return
    // The document is changed in place; this count makes the canvas redraw after each change.
    var edits by remember(doc) { mutableIntStateOf(0) }
    DisposableEffect(doc) {
        activity.scribbleSave = { activity.saveDrawing(doc, activity.drawingTitle) }
        onDispose { activity.scribbleSave = null }
    }
    Column(modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedTextField(
            value = activity.drawingTitle, onValueChange = { activity.drawingTitle = it },
            label = { Text("Title") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        Canvas(
            Modifier.fillMaxWidth().aspectRatio(doc.width.toFloat() / doc.height)
                .semantics { contentDescription = "Drawing" }
                .pointerInput(doc) {
                    // Strokes go on the top visible layer (the top one if none shows), in drawing units.
                    val layer = doc.layers.lastOrNull { it.visible } ?: doc.layers.last()
                    fun point(p: Offset) = (doc.width / size.width.toFloat()).let { k -> floatArrayOf(p.x * k, p.y * k) }
                    var stroke: DrawShape? = null
                    detectDragGestures(
                        onDragStart = { at ->
                            stroke = DrawShape("stroke", "#000000", "", 6f, 1f, mutableListOf(point(at))).also { layer.shapes.add(it) }
                            edits++
                        },
                        onDrag = { change, _ ->
                            stroke?.points?.add(point(change.position))
                            edits++
                        },
                    )
                },
        ) {
            edits // read, so each change redraws
            val k = size.width / doc.width
            drawRect(color(doc.background, 1f))
            for (l in doc.layers) if (l.visible) for (s in l.shapes) drawShape(s, k, l.opacity)
        }
    }
}
