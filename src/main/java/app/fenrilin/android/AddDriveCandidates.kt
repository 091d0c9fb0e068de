/*
 * Collects the ids of drives the server reports and passes them as the shared set to
 * Drives.candidates.
 */
package app.fenrilin.android

internal fun addDriveCandidates(
    server: String?,
    token: String?,
    activity: MainActivity
): List<Drives.Candidate> {
    // Without both server and token, no call is made.
    val shared = if (server == null || token == null) emptySet<String>() else {
        // A failed drives() call counts as no shared drives.
        runCatching { StayPuller.drives(server, token) }
            .getOrDefault(emptyList())
            .map { it.id }
            .toSet()
    }
    return Drives.candidates(activity, shared)
}
