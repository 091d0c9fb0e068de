/*
 * Shows a lazy list item for the recent pod files, handing the loader's loading and problem values
 * to LoadState.
 */
package app.fenrilin.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Loading and error state of the recent pod files list, with a retry
                 that reloads the recent files. */
                internal class RecentFilesItem(
                    private val recent: MainActivity.Loaded<List<StayPuller.PodEntry>>,
                    private val list: List<StayPuller.PodEntry>?,
                    private val activity: MainActivity,
                ) {

                @Composable
                operator fun LazyItemScope.invoke() {
                    // Passing list == null tells LoadState that no entries are held yet, and the
                    // retry callback is activity.loadRecentFiles.
                    LoadState(recent.loading, recent.problem, list == null, "", activity::loadRecentFiles)
                }
            }
