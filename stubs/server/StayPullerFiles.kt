/* Stand-in for the StayPuller server: the file endpoints (see StayPullerStub.kt). */
package stubs

internal fun StayPullerStub.fileRoutes() {
}
