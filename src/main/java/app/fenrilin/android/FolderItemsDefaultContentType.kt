/*
 * Returns null for every input, null or not, so the folder is never inspected.
 */
package app.fenrilin.android

// Default content type for the folder list: no item declares one.
internal object FolderItemsDefaultContentType : (@ParameterName(name = "_") WatchedFolder?) -> Nothing? {
  public override fun invoke(item: WatchedFolder?): Nothing? = null
}
