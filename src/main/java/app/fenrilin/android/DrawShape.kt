/*
 * Holds one vector shape's style and geometry and converts it to and from org.json objects. toJson
 * always writes the style keys, then only the geometry keys that belong to the shape's type.
 * fromJson reads the same keys back, rejecting unknown types and filling gaps with defaults.
 * Geometry fields that don't match the type are dropped on save and come back as 0 on load.
 */
package app.fenrilin.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * One drawable element inside a [DrawLayer]: brush stroke, line, rect or ellipse.
 */
class DrawShape(
    val type: String, // "stroke" | "line" | "rect" | "ellipse"
    val color: String, // "#rrggbb"
    val fill: String, // "" or "#rrggbb"
    val width: Float, // stroke width
    val opacity: Float, // 0..1
    val points: MutableList<FloatArray> = mutableListOf(), // stroke points: [x, y] pairs
    val x1: Float = 0f,
    val y1: Float = 0f,
    val x2: Float = 0f,
    val y2: Float = 0f, // line endpoints
    val x: Float = 0f,
    val y: Float = 0f,
    val w: Float = 0f,
    val h: Float = 0f, // rect
    val cx: Float = 0f,
    val cy: Float = 0f,
    val rx: Float = 0f,
    val ry: Float = 0f, // ellipse
) {
    fun toJson(): JSONObject {
        val o =
            JSONObject()
                .put("type", type)
                .put("color", color)
                .put("width", width.toDouble())
                .put("opacity", opacity.toDouble())
        // An empty fill is left out of the JSON; on load, optString("fill") then gives back the
        // empty string.
        if (fill.isNotEmpty()) o.put("fill", fill)
        // A type outside the four names writes only the style keys.
        when (type) {
            "stroke" -> {
                val pts = JSONArray()
                // Each point array needs at least two entries, since indexes 0 and 1 are read
                // directly.
                for (p in points) pts.put(JSONArray().put(p[0].toDouble()).put(p[1].toDouble()))
                o.put("points", pts)
            }
            "line" -> o.put("x1", x1.toDouble()).put("y1", y1.toDouble()).put("x2", x2.toDouble()).put("y2", y2.toDouble())
            "rect" -> o.put("x", x.toDouble()).put("y", y.toDouble()).put("w", w.toDouble()).put("h", h.toDouble())
            "ellipse" -> o.put("cx", cx.toDouble()).put("cy", cy.toDouble()).put("rx", rx.toDouble()).put("ry", ry.toDouble())
        }
        return o
    }

    companion object {
        /** Lenient parse: unknown shape types yield null, unreadable points are skipped. */
        fun fromJson(o: JSONObject): DrawShape? {
            val type = o.optString("type")
            // The shape is rejected when "type" is missing, because optString then returns an
            // empty string, which is not in the set.
            if (type !in setOf("stroke", "line", "rect", "ellipse")) return null
            val pts = mutableListOf<FloatArray>()
            // Points are read for every type, not just strokes. Entries that aren't arrays are
            // skipped, and a missing coordinate becomes NaN through optDouble.
            o.optJSONArray("points")?.let { arr ->
                for (i in 0 until arr.length()) arr.optJSONArray(i)?.let { p ->
                    pts.add(floatArrayOf(p.optDouble(0).toFloat(), p.optDouble(1).toFloat()))
                }
            }
            // Any missing or non-numeric geometry key reads as 0.
            fun f(name: String) = o.optDouble(name, 0.0).toFloat()
            // A width of zero, a negative width or a missing width becomes 1; for example, -2
            // gives 1. Opacity defaults to 1 and is not clamped.
            return DrawShape(
                type = type,
                color = o.optString("color", "#000000"),
                fill = o.optString("fill"),
                width = f("width").takeIf { it > 0f } ?: 1f,
                opacity = o.optDouble("opacity", 1.0).toFloat(),
                points = pts,
                x1 = f("x1"), y1 = f("y1"), x2 = f("x2"), y2 = f("y2"),
                x = f("x"), y = f("y"), w = f("w"), h = f("h"),
                cx = f("cx"), cy = f("cy"), rx = f("rx"), ry = f("ry"),
            )
        }
    }
}
