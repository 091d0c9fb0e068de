package app.fenrilin.android

import java.time.Instant

/** A note on a scan and the time it was recorded. */
data class ScanNote(val time: Instant, val text: String)
