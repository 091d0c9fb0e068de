/*
 * Turns a per-folder content-type function into an index-based one, reading the folder at
 * items[index] on each call.
 */
package app.fenrilin.android

internal class FolderItemsContentType(
  private val contentType: (@ParameterName(
      name = "item"
  ) WatchedFolder) -> Any?,
  private val items: List<WatchedFolder>,
) : (@ParameterName(name = "index") Int) -> Any? {
  public override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
