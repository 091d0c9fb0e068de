/*
 * One layer of a DrawingDoc: its id and name, whether it shows, its opacity and its shapes in
 * drawing order. toJson is the mirror of the layer part of DrawingDoc.fromJson.
 */
package app.fenrilin.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * A named, ordered list of [DrawShape]s, serialized as
 * `{ id, name, visible, opacity, shapes:[…] }`.
 */
class DrawLayer(
    val id: String,
    var name: String,
    var visible: Boolean,
    var opacity: Float, // 0..1
    val shapes: MutableList<DrawShape> = mutableListOf(),
) {
    fun toJson(): JSONObject {
        val arr = JSONArray()
        for (s in shapes) arr.put(s.toJson())
        return JSONObject()
            .put("id", id)
            .put("name", name)
            .put("visible", visible)
            .put("opacity", opacity.toDouble())
            .put("shapes", arr)
    }
}
