/*
 * Checks a DatasetAccess listing for consistency, throwing IllegalArgumentException at the first
 * broken rule. It validates each item's path, kind and non-negative sizes, and confirms describe
 * keeps the path. It then checks that each parent is a listed folder, and that list(parent) for
 * root and every folder returns exactly the immediate children.
 */
package xstream.data

object PluginChecks {
  def listing(access: DatasetAccess): Unit = {
    val all = access.list()
    require(all.map(_.path).distinct.size == all.size, "duplicate plugin item path")
    all.foreach { item =>
      LogicalPath.validate(item.path)
      require(item.path != "/", "listing includes root")
      require(Set("data", "folder")(item.kind), "invalid item kind")
      require(item.totalSizeBytes.forall(_ >= 0) && item.recordCount.forall(_ >= 0), "negative item properties")
      if (item.kind == "folder") require(item.totalSizeBytes.isEmpty && item.recordCount.isEmpty, "folder size and record count must be unknown")
      require(access.describe(item.path).path == item.path, "describe changed logical path")
    }
    val byPath = all.map(i => i.path -> i).toMap
    all.foreach { item =>
      val parent = LogicalPath.parent(item.path)
      require(parent == "/" || byPath.get(parent).exists(_.kind == "folder"), "missing parent folder")
    }
    (List("/") ++ all.filter(_.kind == "folder").map(_.path)).foreach { parent =>
      val expected = all.filter(i => LogicalPath.parent(i.path) == parent).map(_.path).toSet
      val children = access.list(parent)
      require(children.map(_.path).distinct.size == children.size, "duplicate immediate children")
      require(children.map(_.path).toSet == expected, "list(path) must return immediate children")
    }
  }
}
