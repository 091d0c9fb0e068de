/*
 * Looks up the pod connected for the given server and token.
 */
package app.fenrilin.android

internal fun connectedPodInfo(server: String, token: String): StayPuller.PodInfo? =
    StayPuller.connectedPod(server, token)
