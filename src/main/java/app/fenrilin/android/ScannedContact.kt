package app.fenrilin.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * Structured contact details, stored as JSON.
 */
data class ScannedContact(
    val name: String,
    val organization: String,
    val jobTitle: String,
    val phones: List<String>,
    val emails: List<String>,
    val website: String,
    val address: String,
) {
    /** Name and organization joined by ", ", or "this contact" when both are blank. */
    val label: String get() =
        listOf(name, organization).filter { it.isNotBlank() }.joinToString(", ").ifEmpty { "this contact" }

    /**
     * Keys use "job_title" as fromJson reads them, so toJson output parses back to an equal
     * contact when values are already trimmed.
     */
    fun toJson(): String = JSONObject()
        .put("name", name)
        .put("organization", organization)
        .put("job_title", jobTitle)
        .put("phones", JSONArray(phones))
        .put("emails", JSONArray(emails))
        .put("website", website)
        .put("address", address)
        .toString()

    companion object {
        // Returns null instead of throwing when the text is not a JSON object.
        fun fromJson(json: String): ScannedContact? =
            runCatching { from(JSONObject(json)) }.getOrNull()

        // Missing keys become empty strings or lists, so a partial object still yields a contact.
        fun from(o: JSONObject): ScannedContact {
            // Trimmed, non-empty strings of the array under [key]; empty when absent.
            fun list(key: String): List<String> =
                o.optJSONArray(key)?.let { array ->
                    (0 until array.length()).filterNot { array.isNull(it) }.map { array.getString(it).trim() }.filter { it.isNotEmpty() }
                } ?: emptyList()

            // The string under [key], empty when absent or JSON null.
            fun text(key: String): String = if (o.isNull(key)) "" else o.optString(key).trim()

            // Every string is trimmed, and blank phone or email entries are dropped.
            return ScannedContact(
                name = text("name"),
                organization = text("organization"),
                jobTitle = text("job_title"),
                phones = list("phones"),
                emails = list("emails"),
                website = text("website"),
                address = text("address"),
            )
        }
    }
}
