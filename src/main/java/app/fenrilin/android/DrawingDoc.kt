/*
 * Holds a drawing's canvas size, background colour and ordered layers, and turns the whole tree
 * into a versioned JSON object. Saving hands each layer to its own toJson. Loading builds each
 * DrawLayer directly, with shapes parsed by DrawShape.fromJson, and returns null when no usable
 * layer remains.
 */
package app.fenrilin.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * A layered vector drawing, serialized as
 * `{ version:1, width, height, background, layers:[…] }`.
 */
class DrawingDoc(
    var width: Int,
    var height: Int,
    var background: String, // "#rrggbb"
    val layers: MutableList<DrawLayer>,
) {
    /** Total shape count across every layer. */
    val shapeCount: Int get() = layers.sumOf { it.shapes.size }

    fun toJson(): JSONObject {
        val o =
            JSONObject()
                .put("version", VERSION)
                .put("width", width)
                .put("height", height)
                .put("background", background)
        val arr = JSONArray()
        for (l in layers) arr.put(l.toJson())
        o.put("layers", arr)
        return o
    }

    companion object {
        const val VERSION = 1

        /**
         * Uses the same size, background and layer defaults that fromJson falls back on.
         */
        fun blank() = DrawingDoc(1200, 720, "#ffffff", mutableListOf(DrawLayer("layer1", "Layer 1", true, 1.0f)))

        fun fromJson(o: JSONObject): DrawingDoc? {
            // Without a "layers" array, the input is not treated as a drawing.
            val layersArr = o.optJSONArray("layers") ?: return null
            val layers = mutableListOf<DrawLayer>()
            for (i in 0 until layersArr.length()) {
                // Non-object entries are skipped, but their index still counts toward default
                // names. If index 1 is skipped, the entry at index 2 with no id still gets
                // "layer3".
                val lo = layersArr.optJSONObject(i) ?: continue
                val shapes = mutableListOf<DrawShape>()
                // Shapes that are not objects or have an unknown type are dropped silently.
                lo.optJSONArray("shapes")?.let { sa ->
                    for (j in 0 until sa.length()) sa.optJSONObject(j)?.let { shape -> DrawShape.fromJson(shape)?.let(shapes::add) }
                }
                layers.add(
                    DrawLayer(
                        id = lo.optString("id", "layer${i + 1}"),
                        name = lo.optString("name", "Layer ${i + 1}"),
                        visible = lo.optBoolean("visible", true),
                        opacity = lo.optDouble("opacity", 1.0).toFloat(),
                        shapes = shapes,
                    ),
                )
            }
            // A drawing needs at least one layer, but a layer with no shapes is still accepted.
            if (layers.isEmpty()) return null
            return DrawingDoc(
                width = o.optInt("width", 1200),
                height = o.optInt("height", 720),
                background = o.optString("background", "#ffffff"),
                layers = layers,
            )
        }
    }
}
