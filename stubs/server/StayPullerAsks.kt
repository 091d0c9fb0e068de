/* Stand-in for the StayPuller server: the ask endpoints (see StayPullerStub.kt). */
package stubs

internal fun StayPullerStub.askRoutes() {
}
