package app.fenrilin.android

import java.time.LocalDate
import java.time.LocalTime

/** A dated item: a date, an optional time of day, its kind and a description. */
data class KeyDate(val date: LocalDate, val time: LocalTime?, val kind: String, val description: String)
