package app.fenrilin.android

/** Reads the plan, keeping the activity's current plan if that fails. */
internal fun planOrFallback(activity: MainActivity, server: String, token: String): String =
    runCatching { StayPuller.plan(server, token) }.getOrDefault(activity.plan)
