package app.fenrilin.android

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Syncable full-text search. The index is rebuildable from the **cloud**, not the device: every scan's
 * reading is kept as one small JSON object per scan under `.fenrilin/index/` on the cloud, and the scan
 * PDFs carry their own extracted text. Deleting and recreating this index rebuilds it from those.
 *
 * Locally, the cache is a SQLite FTS4 virtual table. The full-text match picks candidates; ranking counts
 * term hits per field, with a boost for covering more terms and a recency nudge.
 * The cloud objects stay pure JSON.
 */
object SearchIndex {

    const val REMOTE_DIR = ".fenrilin/index"

    /**
     * Volatile plus the re-check inside synchronized ensures only one helper is ever created, even
     * under concurrent first calls.
     */
    @Volatile private var db: Db? = null

    private fun db(ctx: Context): Db =
        db ?: synchronized(this) { db ?: Db(ctx.applicationContext).also { db = it } }

    /** The columns of an [IndexEntry] in the order the FTS table stores them. */
    private const val COLUMNS = "id, path, title, doctype, time, facts, body"

    fun count(ctx: Context): Int =
        db(ctx).readableDatabase.rawQuery("SELECT count(*) FROM docs", null)
            .use { it.moveToFirst(); it.getInt(0) }

    /** Ids already in the local cache, so a rebuild doesn't refetch them. */
    fun ids(ctx: Context): Set<String> =
        db(ctx).readableDatabase.rawQuery("SELECT id FROM docs", null)
            .use { c -> buildSet { while (c.moveToNext()) add(c.getString(0)) } }

    fun paths(ctx: Context): Set<String> = db(ctx).readableDatabase
        .rawQuery("SELECT path FROM docs", null)
        .use { c -> buildSet { while (c.moveToNext()) add(c.getString(0)) } }

    fun put(ctx: Context, e: IndexEntry) {
        db(ctx).writableDatabase.apply {
            beginTransaction()
            try {
                // FTS tables have no primary key, so replacing an entry is done as
                // delete-then-insert inside one transaction, so a reader never sees it missing.
                delete("docs", "id = ?", arrayOf(e.id))
                insert("docs", null, ContentValues().apply {
                    put("id", e.id); put("path", e.path); put("title", e.title)
                    // Time is stored as text and parsed back with toLongOrNull in query. A
                    // malformed value reads as 0.
                    put("doctype", e.docType); put("time", e.time.toString())
                    put("facts", e.facts); put("body", e.text)
                })
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    /** Store locally and queue the cloud object. Returns only once that object is durably on disk, so a process
     *  kill an instant after scanning can't lose it - it drains next time. */
    fun putAndSync(ctx: Context, e: IndexEntry) {
        put(ctx, e)
        val file = File(File(ctx.filesDir, "index").apply { mkdirs() }, "${e.id}.json")
        // The fsync is what makes the return durable. Without it the queued file could be empty
        // after a crash.
        FileOutputStream(file).use { it.write(e.toJson().toByteArray()); it.fd.sync() }
        // The local copy is removed once uploaded, so the filesDir "index" folder holds only
        // pending objects.
        UploadQueue.add(ctx, listOf(
            UploadItem(file.path, "$REMOTE_DIR/${e.id}.json", true, overwrite = true),
        ))
    }

    fun get(ctx: Context, id: String): IndexEntry? =
        query(ctx, "SELECT $COLUMNS FROM docs WHERE id = ?", arrayOf(id)).firstOrNull()

    /** Keep an entry's [path] in step with a rename/move. Persisted to *both* caches - this sqlite cache and
     *  the `.fenrilin/index/` object - so neither reverts to the old path and the rename
     *  survives a rebuild. */
    fun setPath(ctx: Context, id: String, path: String) {
        val e = get(ctx, id) ?: return
        // Skipped when unchanged so a no-op rename doesn't queue another upload.
        if (e.path != path) putAndSync(ctx, e.copy(path = path))
    }

    private fun query(ctx: Context, sql: String, args: Array<String>): List<IndexEntry> =
        db(ctx).readableDatabase.rawQuery(sql, args).use { c ->
            buildList {
                while (c.moveToNext()) add(IndexEntry(
                    id = c.getString(0), path = c.getString(1),
                    title = c.getString(2) ?: "", docType = c.getString(3) ?: "",
                    time = c.getString(4)?.toLongOrNull() ?: 0,
                    facts = c.getString(5) ?: "", text = c.getString(6) ?: "",
                ))
            }
        }

    private val STOP = setOf(
        "the", "and", "for", "are", "was", "were", "what", "when", "where", "which", "who", "whom", "how", "does",
        "did", "do", "is", "it", "its", "my", "our", "your", "me", "we", "us", "i", "a", "an", "of", "to", "in",
        "on", "at", "by", "from", "with", "about", "this", "that", "these", "those", "there", "have", "has",
        "had", "can", "could", "should", "would", "will", "be", "been", "any", "all", "show", "find", "tell",
        "give", "list", "much", "many", "last", "next", "get", "got", "or", "if", "so", "than", "then", "out",
        "up", "due",
    )

    /**
     * Only letter/digit runs survive, so punctuation, and FTS operators typed by the user, never
     * reach the MATCH string. At most 12 distinct terms are kept.
     */
    fun terms(question: String): List<String> =
        "[\\p{L}\\p{N}]+".toRegex().findAll(question.lowercase())
            .map { it.value }
            .filter { it.length >= 2 && it !in STOP }
            .distinct().take(12).toList()

    /** Ranked search. The full-text match picks candidates; each is scored by word-start hits of the terms in
     *  title, facts and text, boosted by how many terms it covers and nudged by recency. */
    fun search(ctx: Context, question: String, limit: Int = 30): List<IndexEntry> {
        val terms = terms(question)
        // A question made only of stop words or one-letter tokens falls back to the newest entries
        // rather than returning nothing.
        if (terms.isEmpty()) return recent(ctx, limit)
        // Terms are OR'd rather than AND'd, so a row matching any one term becomes a candidate and
        // coverage is rewarded in scoring instead.
        val match = terms.joinToString(" OR ") { "$it*" } // prefix match, OR'd
        val rows = query(ctx,
            "SELECT $COLUMNS FROM docs WHERE docs MATCH ? LIMIT 300", arrayOf(match))
        if (rows.isEmpty()) return emptyList()

        // Floored at 1 so the recency division is safe when every candidate has time 0, which
        // happens for entries whose capture time was unknowable.
        val maxTime = rows.maxOf { it.time }.coerceAtLeast(1)
        return rows.map { e ->
            val t = e.title.lowercase(); val f = e.facts.lowercase(); val body = e.text.lowercase()
            var raw = 0.0; var hitAll = 0
            for (term in terms) {
                // The pattern anchors at a word start but not a word end, matching the prefix
                // semantics of the FTS query: "inv" counts inside "invoice".
                val tm = Regex("\\b" + Regex.escape(term)).findAll(t).count()
                val fm = Regex("\\b" + Regex.escape(term)).findAll(f).count()
                // Body hits are capped at 10 per term so a long document that repeats a word
                // cannot swamp title and facts matches.
                val bm = Regex("\\b" + Regex.escape(term)).findAll(body).count().coerceAtMost(10)
                if (tm + fm + bm > 0) hitAll++
                raw += tm * 6 + fm * 3 + bm
            }
            // Title hits weigh 6, facts hits 3 and body hits 1 each, so one title hit outranks
            // five body hits. The raw sum is then scaled by the share of terms covered: two of two
            // terms doubles it, one of two multiplies it by 1.5. Recency adds at most 2.0 on top,
            // so it only breaks near-ties.
            val textScore = raw * (1 + hitAll.toDouble() / terms.size) + 2.0 * e.time / maxTime // recency nudge
            e to textScore
        }
            .sortedByDescending { it.second }
            .take(limit)
            .map { it.first }
    }

    fun recent(ctx: Context, limit: Int): List<IndexEntry> =
        query(ctx, "SELECT $COLUMNS FROM docs", emptyArray())
            .sortedByDescending { it.time }
            .take(limit)

    /** A scan's reading flattened into the index's facts field: dates, payment details and contact details. */
    fun factsFor(reading: ClaudeReader.Reading): String {
        val lines = mutableListOf<String>()
        for (k in reading.keyDates) {
            val kind = k.kind.replaceFirstChar { it.uppercase() }
            val time = k.time?.let { " $it" } ?: ""
            lines += "$kind ${k.date}$time: ${k.description}"
        }
        reading.payment?.let { p ->
            if (p.payee.isNotEmpty()) lines += "Payee: ${p.payee}"
            if (p.amountDue.isNotEmpty()) lines += "Amount due: ${p.amountDue}"
            for ((label, code) in p.codes) lines += "$label: $code"
            if (p.onlineUrl.isNotEmpty()) lines += "Pay online: ${p.onlineUrl}"
            if (p.phone.isNotEmpty()) lines += "Phone: ${p.phone}"
            if (p.mailTo.isNotEmpty()) lines += "Mail payments to: ${p.mailTo}"
        }
        reading.contact?.let { c ->
            val who = listOf(c.name, c.jobTitle, c.organization).filter { it.isNotEmpty() }.joinToString(", ")
            if (who.isNotEmpty()) lines += "Contact: $who"
            for (ph in c.phones) lines += "Phone: $ph"
            for (em in c.emails) lines += "Email: $em"
            if (c.website.isNotEmpty()) lines += "Website: ${c.website}"
            if (c.address.isNotEmpty()) lines += "Address: ${c.address}"
        }
        return lines.joinToString("\n")
    }

    /** Top up the local index with any cloud-stored readings not yet present, then rebuild it from the scan
     *  PDFs themselves: every `Scans/` PDF not yet indexed or checked is read for its embedded extracted-text
     *  metadata, so the index is recoverable without re-analysing pages. Returns how many entries were added. */
    fun rebuild(ctx: Context, storage: Storage, onProgress: (String) -> Unit = {}): Int {
        val cloud = storage.listFiles()
        var pulled = 0
        val have = ids(ctx)

        val work = File(ctx.cacheDir, "index-work").apply { mkdirs() }

        // Fast path: the per-entry JSON under .fenrilin/index/.
        val entryKeys = cloud.keys.filter { it.startsWith("$REMOTE_DIR/") && it.endsWith(".json") }
        for (key in entryKeys) {
            // The object's file name is the entry id, so entries already cached are not downloaded
            // again.
            if (key.substringAfterLast('/').removeSuffix(".json") in have) continue
            // Every download reuses one scratch file, so each entry must be parsed before the next
            // is fetched.
            val dest = File(work, "entry.json")
            runCatching { storage.downloadFile(key, dest) }.onSuccess {
                IndexEntry.fromJson(dest.readText())?.let { put(ctx, it); pulled++ }
                onProgress("Indexed $pulled")
            }
        }

        // Bootstrap: each scan PDF embeds its own extracted text, so rebuild straight from the scan PDFs.
        val checked = File(ctx.filesDir, "index-checked.txt")
        // Keys are "path@content id", so a PDF whose content changes in the cloud is looked at again even
        // if seen before.
        val seen = if (checked.exists()) checked.readLines().toMutableSet() else mutableSetOf()
        val inIndex = paths(ctx)
        val candidates = cloud.filter { (p, sha) ->
            p.startsWith("Scans/") && p.endsWith(".pdf", true) &&
                p !in inIndex && "$p@$sha" !in seen
        }
        PDFBoxResourceLoader.init(ctx.applicationContext)
        for ((path, sha) in candidates) {
            val dest = File(work, "scan.pdf")
            // A failed download is not marked seen, so it is retried on the next rebuild.
            if (runCatching { storage.downloadFile(path, dest) }.isFailure) continue
            seen += "$path@$sha"
            // The whole set is rewritten after each PDF so an interrupted rebuild doesn't repeat
            // work already done.
            checked.writeText(seen.joinToString("\n"))  // one small line per scan we've looked at
            val entry = runCatching {
                PDDocument.load(dest).use { doc ->
                    val ci = doc.documentInformation
                    val text = ci.getCustomMetadataValue("FenriLinExtractedText")
                        ?: ci.getCustomMetadataValue("FenriLinTranscript")
                        ?: return@use null
                    val record = Store(ctx).scans().find { it.path == path }
                    IndexEntry(
                        id = record?.id ?: "pdf-${sha1(path)}",
                        path = path,
                        title = ci.title?.takeIf { it.isNotBlank() } ?: path.substringAfterLast('/').removeSuffix(".pdf"),
                        docType = record?.docType ?: "",
                        time = record?.time ?: timeFromName(path),
                        facts = "",
                        text = text,
                    )
                }
            }.getOrNull()
            if (entry != null) {
                // PDFs already indexed by path are skipped by the candidate filter, so this runs
                // only for new ones.
                putAndSync(ctx, entry)   // re-creates the per-entry object too
                pulled++
                onProgress("Indexed $pulled")
            }
        }
        // Only the scratch downloads go. The checked list in filesDir persists across rebuilds.
        work.deleteRecursively()
        return pulled
    }

    /** The scan's capture time, parsed from a `YYYY-MM-DD HH.MM` (or `YYYY-MM-DD_HH.MM`) filename, so a
     *  bootstrap-rebuilt entry sorts by when the photo was taken rather than when the rebuild ran. Zero when
     *  unknowable. */
    private fun timeFromName(path: String): Long = runCatching {
        // A path without a parseable timestamp yields 0, which sorts it after every dated entry in
        // recent.
        val m = Regex("""(\d{4}-\d{2}-\d{2})[ _](\d{2})\.(\d{2})""").find(path) ?: return 0L
        val (d, h, mi) = m.destructured
        // Interpreted in the device's current zone, so the same file can rebuild to a different
        // instant on a device set to another zone.
        LocalDateTime.parse("${d}T$h:$mi")
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }.getOrDefault(0L)

    private fun sha1(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(16)

    private class Db(ctx: Context) : SQLiteOpenHelper(ctx, "search.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // id, path and time are stored but kept out of the full-text index.
            db.execSQL("CREATE VIRTUAL TABLE docs USING fts4(" +
                "id, path, title, doctype, time, facts, body, " +
                "notindexed=id, notindexed=path, notindexed=time)")
        }
        // Version 1 is the only schema, so there is nothing to migrate yet.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
}
