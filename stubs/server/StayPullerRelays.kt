/* Stand-in for the StayPuller server: the relay endpoints (see StayPullerStub.kt). */
package stubs

internal fun StayPullerStub.relayRoutes() {
}
