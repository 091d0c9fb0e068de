/* Stand-in for the StayPuller server: the scan endpoints (see StayPullerStub.kt). */
package stubs

internal fun StayPullerStub.scanRoutes() {
}
