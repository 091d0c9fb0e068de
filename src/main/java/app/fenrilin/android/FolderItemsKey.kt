/*
 * Adapts a per-folder key function to an index-based one by reading items[index]; an out-of-range
 * index throws.
 */
package app.fenrilin.android

internal class FolderItemsKey(
  private val key: (@ParameterName(
      name = "item"
  ) WatchedFolder) -> String,
  private val items: List<WatchedFolder>,
) : (@ParameterName(name = "index") Int) -> String {
  public override fun invoke(index: Int): String = key.invoke(items[index])
}
