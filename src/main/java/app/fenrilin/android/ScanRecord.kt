package app.fenrilin.android

/**
 * One scanned document record.
 */
data class ScanRecord(
    val id: String,
    val name: String,
    val time: Long,
    val pages: Int,
    val thumb: String,
    val file: String,
    val path: String? = null,
    val claude: String = "",
    val docType: String = "",
    val contact: String? = null,
    val contactHandled: Boolean = false,
    val autoNamed: Boolean = false,      // still carries the generated "Scan <date>" name
    val title: String = "",
    val payment: String? = null,
) {
    companion object {
        /**
         * Matches only the whole name, e.g. "Scan 2024-01-05 at 09.30.15.pdf"; any extra text,
         * another extension or a different separator makes it a user name.
         */
        private val AUTOMATIC_NAME =
            Regex("""^Scan \d{4}-\d{2}-\d{2} at \d{2}\.\d{2}\.\d{2}\.pdf$""")

        /** Still carrying the generated "Scan <date> at <time>.pdf" name? */
        fun isAutomaticName(name: String) = AUTOMATIC_NAME.matches(name)
    }
}
