/*
 * Sends a cached scan's PDF to the server's scan-read endpoint and turns the reply into a Reading.
 * read builds an authorized POST that carries any QR links, then sorts the outcome into Ok, Retry
 * or Fail. parse maps the JSON, dropping unflagged contacts, incomplete key dates and empty
 * payment details. One OkHttp client is shared by all calls.
 */
package app.fenrilin.android

import java.io.File
import java.io.IOException
import java.time.LocalDate
import java.time.LocalTime
import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

import org.json.JSONObject

/**
 * The app's document reader: posts a cached scan's PDF to the StayPuller server's
 * /api/v1/scan/read and returns the structured result.
 */
object ClaudeReader {
    /** Name of the model that reads. */
    const val MODEL_NAME = "Claude"

    /**
     * The long read timeout leaves room for the server to finish reading the whole document. A
     * timeout is an IOException, so it ends up as Retry.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.MINUTES)   // Claude takes a while
        .writeTimeout(2, TimeUnit.MINUTES)  // PDF upload
        .build()

    /**
     * Checks a user's Claude API key with a one-token request to the Anthropic API (the
     * `fenrilin.anthropic.url` setting, blank = the client's default). Null when Claude accepts
     * the key, else the message to show.
     */
    fun verifyKey(key: String): String? = try {
        val b = com.anthropic.client.okhttp.AnthropicOkHttpClient.builder().apiKey(key)
        System.getProperty("fenrilin.anthropic.url")?.takeIf { it.isNotEmpty() }?.let { b.baseUrl(it) }
        b.build().messages().create(com.anthropic.models.messages.MessageCreateParams.builder()
            .model("claude-sonnet-5-5").maxTokens(1L).addUserMessage("Hi").build())
        null
    } catch (_: com.anthropic.errors.UnauthorizedException) {
        "Claude didn't accept this API key. Check it and try again."
    } catch (e: com.anthropic.errors.AnthropicServiceException) {
        "Claude couldn't check the key right now (${e.statusCode()}). Try again in a moment."
    } catch (_: com.anthropic.errors.AnthropicIoException) {
        "Couldn't reach Claude. Check your connection."
    }

    sealed class Result {
        /** The parsed reading — possibly with a null [Reading.contact] when the scan
         *  wasn't contact info. */
        class Ok(val reading: Reading) : Result()

        /** Retryable — network, sign-in, a busy server, or an unreadable reply. */
        class Retry(val reason: String) : Result()

        /** Permanent — the server refused or couldn't read the scan. */
        class Fail(val reason: String) : Result()
    }

    /**
     * Send the cached PDF at [pdf] to the server for reading. If the scan has a QR (we
     * decoded it on-device), its link rides along as ?qr=.
     */
    fun read(server: String, deviceToken: String, pdf: File, qrLinks: List<String> = emptyList()): Result {
        val req = Request.Builder()
            .url("$server/api/v1/scan/read".toHttpUrl().newBuilder().apply {
                // Each link adds its own qr parameter, so two links give ?qr=a&qr=b and an empty
                // list adds none. toHttpUrl throws if the server string doesn't form a valid
                // http(s) URL.
                qrLinks.forEach { addQueryParameter("qr", it) }
            }.build())
            .header("Authorization", "Bearer $deviceToken")
            .post(pdf.asRequestBody("application/pdf".toMediaType()))
            .build()
        // Only transport failures are caught here. Any HTTP status still yields a response, which
        // is handled below.
        val resp = try {
            http.newCall(req).execute()
        } catch (_: IOException) {
            return Result.Retry("Couldn't reach StayPuller; will try again.")
        }
        resp.use { r ->
            val text = r.body?.string().orEmpty()
            // The body is parsed before the status check so that error replies can supply the
            // server's message. A body that is not JSON gives null.
            val json = runCatching { JSONObject(text) }.getOrNull()
            if (!r.isSuccessful) {
                val message = json?.optString("message").orEmpty()
                // A 401 asks the user to sign in again but stays retryable. 402, 403, 413, 422 and
                // 503 are permanent. 400 and every other status retry. Apart from 401, a non-empty
                // server message replaces the default text.
                return when (r.code) {
                    401 -> Result.Retry("You're signed out of StayPuller. Sign in again.")
                    402, 403, 413, 422, 503 -> Result.Fail(message.ifEmpty { "StayPuller couldn't read this scan." })
                    400 -> Result.Retry(message.ifEmpty { "StayPuller couldn't receive that scan; will try again." })
                    else -> Result.Retry(message.ifEmpty { "StayPuller is busy (${r.code}); will try again." })
                }
            }
            // A successful reply that is not JSON is treated as transient, not as an empty
            // reading.
            if (json == null) return Result.Retry("StayPuller's reply couldn't be read; will try again.")
            return Result.Ok(parse(json))
        }
    }

    /**
     * Parse the server's reply: { title, markdown, document_type, is_contact_info, contact,
     * key_dates, payment, printed_text_summarized }. The title gets its path-unsafe characters
     * replaced, its whitespace collapsed, and is cut to 80 characters.
     */
    fun parse(json: JSONObject): Reading {
        val isContactInfo = json.optBoolean("is_contact_info")
        // A contact is kept only when is_contact_info is true and at least one of name,
        // organization, phones or emails is non-empty. Otherwise it is null.
        val contact = json.optJSONObject("contact")?.let { ScannedContact.from(it) }
            ?.takeIf { isContactInfo && (it.name.isNotEmpty() || it.organization.isNotEmpty() || it.phones.isNotEmpty() || it.emails.isNotEmpty()) }
        val rawTitle = json.optString("title")
        // Example: "Lease a/b:  copy" becomes "Lease a-b-  copy" and then "Lease a-b- copy".
        val title = rawTitle.replace(Regex("""[/\\:*?"<>|]"""), "-")
            .replace(Regex("""\s+"""), " ").trim().take(80)
        // Key dates/times the server pulled from the scan; entries without a valid date or a description are skipped.
        val keyDates = json.optJSONArray("key_dates")?.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                val obj = arr.optJSONObject(i) ?: return@mapNotNull null
                // A date that LocalDate.parse rejects drops the whole entry. A bad or missing time
                // only becomes null.
                val date = runCatching { LocalDate.parse(obj.optString("date")) }.getOrNull()
                    ?: return@mapNotNull null
                // Descriptions are trimmed, a blank one drops the entry, and kept ones are cut to
                // 100 characters.
                KeyDate(
                    date = date,
                    time = runCatching { LocalTime.parse(obj.optString("time")) }.getOrNull(),
                    kind = obj.optString("kind", "other"),
                    description = obj.optString("description").trim().ifEmpty { return@mapNotNull null }.take(100),
                )
            }
        } ?: emptyList()
        // Payment details the server's reader pulled, when there are any.
        val payment = json.optJSONObject("payment")?.let { PaymentInfo.from(it) }
            ?.takeIf { !it.isEmpty }
        // Missing fields fall back instead of failing: documentType becomes other and
        // printedTextSummarized becomes false.
        return Reading(
            title = title,
            markdown = json.optString("markdown").trim(),
            documentType = json.optString("document_type", "other"),
            contact = contact,
            keyDates = keyDates,
            payment = payment,
            printedTextSummarized = json.optBoolean("printed_text_summarized"),
        )
    }

    /** The parsed reading: markdown body, server-assigned filing title + document type it
     *  fell under, the structured contact when one was found, key dates/times, and payment
     *  details when the document carries them. */
    data class Reading(
        val title: String,
        val markdown: String,
        val documentType: String,
        val contact: ScannedContact?,
        val keyDates: List<KeyDate> = emptyList(),
        val payment: PaymentInfo? = null,
        /** Whether the server's reply flagged printed text as summarized. */
        val printedTextSummarized: Boolean = false,
    )
}
