/*
 * Lists the app's screens as a fixed set of named constants.
 */
package app.fenrilin.android

/**
 * Declaration order sets each constant's ordinal and values() order.
 */
enum class Screen { Home, Ask, Shared, Account, Settings, Files, Collections, Reminders, Tidbits, AllScans }
