/* Stand-in for the StayPuller server: the pod endpoints (see StayPullerStub.kt). */
package stubs

internal fun StayPullerStub.podRoutes() {
}
