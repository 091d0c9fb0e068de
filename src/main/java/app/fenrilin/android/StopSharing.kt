/*
 * Stops sharing one entry by passing its id to StayPuller.stopSharing.
 */
package app.fenrilin.android

fun stopShared(server: String, token: String, s: StayPuller.Shared) {
    StayPuller.stopSharing(server, token, s.id)
}
