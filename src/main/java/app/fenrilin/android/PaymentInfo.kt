/*
 * Holds bill payment details and converts them to and from a JSON string with snake_case keys.
 * from reads a JSONObject leniently: it trims text, drops code entries without a value and
 * normalizes the online URL. fromJson wraps from and returns null when the text is empty, fails to
 * parse, or yields a record with no payment channel. toJson writes the same keys that from reads.
 */
package app.fenrilin.android

import java.net.URI
import java.util.Locale

import kotlin.Pair

import org.json.JSONArray
import org.json.JSONObject

/** Where to pay a bill. [codes] is an ordered list of labelled reference numbers. */
data class PaymentInfo(
    val payee: String,
    val amountDue: String,
    val onlineUrl: String,
    val instructions: String,
    val codes: List<Pair<String, String>>,
    val phone: String,
    val mailTo: String,
) {
    /**
     * Only the three payment channels count, so a record with a payee, an amount and codes but
     * none of these is still empty.
     */
    val isEmpty: Boolean get() = onlineUrl.isEmpty() && phone.isEmpty() && mailTo.isEmpty()

    fun toJson(): String = JSONObject()
        .put("payee", payee).put("amount_due", amountDue).put("online_url", onlineUrl)
        .put("instructions", instructions)
        .put("codes", JSONArray().also { arr -> codes.forEach { (l, v) -> arr.put(JSONObject().put("label", l).put("value", v)) } })
        .put("phone", phone).put("mail_to", mailTo)
        .toString()

    companion object {
        fun fromJson(json: String?): PaymentInfo? {
            if (json.isNullOrEmpty()) return null
            // Exceptions from malformed JSON become null instead of propagating.
            val p = runCatching { from(JSONObject(json)) }.getOrNull() ?: return null
            return if (p.isEmpty) null else p
        }

        fun from(o: JSONObject): PaymentInfo {
            val codes = buildList {
                val arr = o.optJSONArray("codes")
                for (i in 0 until (arr?.length() ?: 0)) {
                    // Non-object entries and entries with a blank value are skipped, and a blank
                    // label falls back to Reference.
                    val c = arr?.optJSONObject(i) ?: continue
                    val value = c.optString("value").trim()
                    if (value.isEmpty()) continue
                    val label = c.optString("label").trim().ifEmpty { "Reference" }
                    add(label to value)
                }
            }
            return PaymentInfo(
                payee = o.optString("payee").trim(),
                amountDue = o.optString("amount_due").trim(),
                onlineUrl = normalizeUrl(o.optString("online_url")),
                instructions = o.optString("instructions").trim(),
                codes = codes,
                phone = o.optString("phone").trim(),
                mailTo = o.optString("mail_to").trim(),
            )
        }

        /** Only an absolute http/https URL with a host is accepted; a value without a scheme gets https:// prepended.
         *  Anything else yields an empty string. */
        fun normalizeUrl(raw: String): String {
            val url = raw.trim().trimEnd('.', ',', ')')
            if (url.isEmpty() || url.contains(' ')) return ""
            val candidate = if (Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://").containsMatchIn(url)) url else "https://$url"
            val uri = runCatching { URI(candidate) }.getOrNull() ?: return ""
            if (uri.scheme?.lowercase(Locale.ROOT) !in setOf("http", "https") || uri.host.isNullOrEmpty()) return ""
            return candidate
        }
    }
}
