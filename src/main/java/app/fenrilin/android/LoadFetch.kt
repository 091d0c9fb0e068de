/*
 * Calls fetch with server and token and returns its result unchanged.
 */
package app.fenrilin.android

private suspend fun loadFetch(fetch: (server: String, token: String) -> String, server: String, token: String): String {
    return fetch(server, token)
}
