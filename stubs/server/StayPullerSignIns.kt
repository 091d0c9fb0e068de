/* Stand-in for the StayPuller server: the signIn endpoints (see StayPullerStub.kt). */
package stubs

internal fun StayPullerStub.signInRoutes() {
}
