package app.fenrilin.android

import org.json.JSONObject

/**
 * One record in the search index, serialized as JSON. [docType] is stored under the `type` key.
 */
data class IndexEntry(val id: String, val path: String, val title: String, val docType: String, val time: Long, val facts: String, val text: String) {
    /**
     * The JSON key is "type", not "docType", so fromJson must read it back under "type".
     */
    fun toJson(): String =
        JSONObject().put("id", id).put("path", path).put("title", title).put("type", docType)
            .put("time", time).put("facts", facts).put("text", text).toString()

    companion object {
        /** Returns null on malformed JSON rather than throwing. */
        fun fromJson(json: String): IndexEntry? = runCatching {
            val o = JSONObject(json)
            // id and path are required, so a record missing either makes fromJson return null; the
            // other fields fall back to empty or zero.
            IndexEntry(o.getString("id"), o.getString("path"), o.optString("title"), o.optString("type"),
                o.optLong("time"), o.optString("facts"), o.optString("text"))
        }.getOrNull()
    }
}
