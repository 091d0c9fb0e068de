/*
 * Fetches the connected Pod's profile using the stored server and token; either being unset
 * throws.
 */
package app.fenrilin.android

/** The connected Pod's profile. */
internal suspend fun MainActivity.fetchPodInfo(): StayPuller.PodInfo? {
    val server = store.stayPullerServer!!
    val token = store.stayPullerToken()!!
    return StayPuller.connectedPod(server, token)
}
