package app.fenrilin.android

/** A timestamped activity-log line. */
data class LogEntry(val time: Long, val text: String)
