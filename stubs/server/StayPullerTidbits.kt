/* Stand-in for the StayPuller server: the tidbit endpoints (see StayPullerStub.kt). */
package stubs

internal fun StayPullerStub.tidbitRoutes() {
}
