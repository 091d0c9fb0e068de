/* Stand-in for the StayPuller server: the share endpoints (see StayPullerStub.kt). */
package stubs

internal fun StayPullerStub.shareRoutes() {
}
