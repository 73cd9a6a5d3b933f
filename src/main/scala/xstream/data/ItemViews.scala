/*
 * Chooses which view of an item to read. "auto" prefers records, then bytes, then the first listed
 * view. Reading accepts data items, or folders only with bytes or items.
 */
package xstream.data

object ItemViews:
  def selectForRead(requested: String, kind: String, available: Iterable[String]): String =
    val view = select(requested, available)
    // The && binds tighter than ||, so data items pass with any view; "auto" on a folder listing
    // records picks records and then fails here.
    require(
      kind == "data" || kind == "folder" &&
        Set("bytes", "items")(view) && available.exists(_ == view),
      "input must be a data item or a folder with an explicit bytes or items view"
    )
    view

  def selectForRead(requested: String, item: Item, plugins: PluginEnvironment): String =
    selectForRead(
      requested,
      item.kind,
      if (item.kind == "folder") item.views.getOrElse(Seq.empty)
      else plugins.views(item)
    )

  def select(requested: String, available: Iterable[String]): String =
    val views = available.toSet
    val view =
      if requested != "auto" then requested
      else if views("records") then "records"
      else if views("bytes") then "bytes"
      else
        available.headOption
          .getOrElse(throw IllegalArgumentException("Item has no readable view"))
    // An explicit request that the item does not list fails here.
    require(views(view), s"Item does not support requested view: $view")
    view
