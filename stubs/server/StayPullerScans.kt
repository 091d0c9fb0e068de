/*
 * Stand-in for the StayPuller server: the scan endpoints (see StayPullerStub.kt). POST
 * /api/v1/scan/read is a plain stand-in for the server's reading of a scan: it takes the PDF's own
 * text (PDFBox) and computes the reply from it: the first line is the title, the whole text the
 * markdown, e-mail addresses and phone numbers make a contact, ISO dates (YYYY-MM-DD, with an
 * HH:MM on the same line) the key dates with their line as description, and a line about paying
 * with a link, an amount, a phone number or "Label: value" codes the payment. A PDF without text
 * gets 422, as a scan nothing can be read from.
 */
package stubs

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

internal fun StayPullerStub.scanRoutes() {
    server.route("POST", "/api/v1/scan/read") { call ->
        if (!authorized(call)) return@route
        // The assets PDFBox reads its glyph list from come with the app's Android context.
        if (!PDFBoxResourceLoader.isReady()) PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())
        val text = runCatching { PDDocument.load(call.body).use { PDFTextStripper().getText(it) } }
            .getOrElse { return@route call.reply(400, JSONObject().put("message", "That isn't a PDF.")) }
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.isEmpty()) return@route call.reply(422, JSONObject().put("message", "There is no text to read in this scan."))
        call.reply(200, readScan(lines))
    }
}

private val EMAIL = Regex("""[\w.+-]+@[\w-]+(\.[\w-]+)+""")
private val PHONE = Regex("""\+?\d[\d ().-]{6,}\d""")
private val URL = Regex("""(https?://|www\.)\S+""")
private val DATE = Regex("""\b(\d{4}-\d{2}-\d{2})\b""")
private val TIME = Regex("""\b([01]\d|2[0-3]):[0-5]\d\b""")
private val AMOUNT = Regex("""[$€£]\s?\d[\d,]*(\.\d{2})?|\d[\d,]*(\.\d{2})?\s?(USD|EUR|GBP)""")
private val CODE = Regex("""^([A-Za-z][A-Za-z ]{1,30}?)\s*(?:number|no\.?|#)?\s*:\s*([A-Za-z0-9-]{3,})$""")

/** The reading of a scan whose text is [lines]. */
private fun readScan(lines: List<String>): JSONObject {
    val text = lines.joinToString("\n")
    val emails = EMAIL.findAll(text).map { it.value }.distinct().toList()
    val phones = lines.filter { !DATE.containsMatchIn(it) }.flatMap { l -> PHONE.findAll(l).map { it.value.trim() } }.distinct()
    val urls = URL.findAll(text).map { it.value.trimEnd('.', ',', ')') }.distinct().toList()
    val payLines = lines.filter { it.contains("pay", true) || it.contains("amount due", true) }
    val amount = lines.firstOrNull { it.contains("due", true) || it.contains("total", true) }?.let { AMOUNT.find(it)?.value }.orEmpty()
    val payUrl = urls.firstOrNull { u -> payLines.any { it.contains(u) } }.orEmpty()
    val payPhone = phones.firstOrNull { p -> payLines.any { it.contains(p) } }.orEmpty()
    val codes = JSONArray()
    lines.mapNotNull { CODE.find(it) }.filter { m ->
        val label = m.groupValues[1].lowercase()
        listOf("account", "reference", "invoice", "customer", "policy").any { it in label }
    }.forEach { codes.put(JSONObject().put("label", it.groupValues[1].trim()).put("value", it.groupValues[2])) }
    val mailTo = lines.indexOfFirst { it.contains("mail payments to", true) || it.contains("send payment to", true) }
        .takeIf { it >= 0 }?.let { i -> lines[i].substringAfter(':', "").trim().ifEmpty { lines.getOrNull(i + 1).orEmpty() } }.orEmpty()
    val isBill = payUrl.isNotEmpty() || payPhone.isNotEmpty() || mailTo.isNotEmpty()
    // A card: someone to reach, and no bill to pay.
    val isContact = !isBill && (emails.isNotEmpty() || phones.isNotEmpty())
    val plain = lines.filter { l -> !EMAIL.containsMatchIn(l) && !PHONE.containsMatchIn(l) && !URL.containsMatchIn(l) }
    val keyDates = JSONArray()
    lines.forEach { line ->
        val date = DATE.find(line) ?: return@forEach
        val description = line.replace(date.value, "").replace(TIME, "").trim(' ', ':', '-', ',').ifEmpty { lines.first() }
        val kind = when {
            line.contains("expire", true) -> "expires"
            line.contains("renew", true) -> "renews"
            line.contains("due", true) -> "due"
            else -> "other"
        }
        keyDates.put(
            JSONObject().put("date", date.groupValues[1]).put("kind", kind).put("description", description)
                .apply { TIME.find(line)?.let { put("time", it.value) } },
        )
    }
    return JSONObject()
        .put("title", lines.first().take(80))
        .put("markdown", text)
        .put("document_type", when { isBill -> "bill"; isContact -> "business_card"; else -> "other" })
        .put("is_contact_info", isContact)
        .put(
            "contact",
            JSONObject()
                .put("name", plain.getOrNull(0).orEmpty())
                .put("organization", plain.getOrNull(2).orEmpty())
                .put("job_title", plain.getOrNull(1).orEmpty())
                .put("phones", JSONArray(phones))
                .put("emails", JSONArray(emails))
                .put("website", urls.firstOrNull().orEmpty())
                .put("address", ""),
        )
        .put("key_dates", keyDates)
        .put(
            "payment",
            JSONObject()
                .put("payee", lines.first())
                .put("amount_due", amount)
                .put("online_url", payUrl)
                .put("instructions", payLines.firstOrNull { l -> urls.none { it in l } && phones.none { it in l } }.orEmpty())
                .put("codes", codes)
                .put("phone", payPhone)
                .put("mail_to", mailTo),
        )
        .put("printed_text_summarized", false)
}
