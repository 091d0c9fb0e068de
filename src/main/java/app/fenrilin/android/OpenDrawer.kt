package app.fenrilin.android

import androidx.compose.material3.DrawerState

// Opens the navigation drawer.

internal suspend fun openDrawer(drawerState: DrawerState) { drawerState.open() }
