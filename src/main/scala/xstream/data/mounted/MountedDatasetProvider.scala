/*
 * Builds a dataset that joins other datasets, each mounted under a path prefix and optionally
 * rooted at a sub-path of that child. create validates the mount table, creates the children in
 * sorted prefix order, and closes any already created if a later one fails. An opened access makes
 * up folders for mount ancestors, opens each child lazily, and routes calls to the child owning a
 * path, mapping paths between the child's root and the mount prefix. Closing gathers failures as
 * suppressed exceptions.
 */
package xstream.data
package mounted

import scala.collection.mutable
import scala.jdk.CollectionConverters.*
import scala.util.control.NonFatal

class MountedDatasetProvider extends DatasetProvider:
  val id = "mounted"
  override val itemSettingsKey = "mounts"

  def create(definition: DatasetDefinition, context: DatasetContext) =
    require(definition.source.isEmpty, "mounted source must be empty")
    // Sorting fixes the creation order, which the cleanup and close paths walk in reverse.
    val paths = definition.items.keys.toVector.sorted
    paths.foreach(p => require(LogicalPath.validate(p) != "/", "cannot mount at root"))
    // Only whole segments overlap: "/a" with "/a/b" is rejected, but "/a" with "/ab" is allowed.
    require(!paths.exists(a => paths.exists(b => a != b && b.startsWith(s"$a/"))), "overlapping mounts")
    val children = mutable.ArrayBuffer.empty[(String, String, PublishedDataset)]
    try
      paths.foreach: prefix =>
        val settings = definition.items(prefix)
        // A mount's settings must hold "dataset" and may hold only "root" besides it.
        require(settings.keySet.subsetOf(Set("dataset", "root")) && settings.contains("dataset"), "mount requires dataset and optional root")
        val raw = settings("dataset").asInstanceOf[java.util.Map[String, AnyRef]].asScala.toMap
        val root = LogicalPath.validate(settings.get("root").map(_.toString).getOrElse("/"))
        children += ((prefix, root, context.createDataset(context.plugins.datasetDefinition(raw))))
    catch
      case NonFatal(error) =>
        // Children created so far close newest first, and their close failures are attached to the
        // original error.
        children.reverseIterator.foreach: child =>
          try child._3.close()
          catch case NonFatal(next) => error.addSuppressed(next)
        throw error

    new PublishedDataset:
      def open(check: () => Unit) = new DatasetAccess:
        private val opened = mutable.Map.empty[String, DatasetAccess]
        private val folders =
          // Gives every strict ancestor except "/", so "/a/b/c" yields "/a/b" and "/a".
          def ancestors(p: String): Vector[String] = Iterator.iterate(LogicalPath.parent(p))(LogicalPath.parent).takeWhile(_ != "/").toVector
          (Set("/") ++ paths.flatMap(ancestors)).toVector.sorted

        private def access(prefix: String, published: PublishedDataset) =
          // check runs only when a child is first opened here, and the open access is then reused
          // for that prefix.
          opened.getOrElseUpdate(prefix, { check(); published.open(check) })
        private def folder(p: String) = Item(p, "", None, "folder", None, None, None, Some(Seq.empty), None)
        private def route(path: String) =
          LogicalPath.validate(path)
          check()
          // Mounts never overlap, so at most one child matches; a path outside every mount raises
          // FileNotFoundException.
          val (prefix, root, published) = children
            .find(c => path == c._1 || path.startsWith(s"${c._1}/"))
            .getOrElse(throw java.io.FileNotFoundException("logical resource unavailable"))
          val suffix = path.substring(prefix.length)
          val a = access(prefix, published)
          (a, (if root == "/" then suffix else s"$root$suffix") match { case "" => "/"; case value => value }, prefix, root)
        private def translate(item: Item, prefix: String, root: String) =
          LogicalPath.validate(item.path)
          require(root == "/" || item.path == root || item.path.startsWith(s"$root/"), "plugin returned item outside mounted root")
          // Reverses route: with root "/r", item "/r/x" becomes "/m/x", and the child's "/"
          // becomes "/m" when the root is "/".
          val suffix = if root == "/" then (if item.path == "/" then "" else item.path) else item.path.substring(root.length)
          item.copy(path = s"$prefix$suffix")

        def describe(path: String) =
          // Synthetic folders are answered without opening a child or calling check.
          if folders.contains(path) then folder(path)
          else
            val (a, p, prefix, root) = route(path)
            translate(a.describe(p), prefix, root)

        def list() =
          check()
          val result = folders.filterNot(_ == "/").map(folder) ++ children.toVector.flatMap: (prefix, root, published) =>
            val a = access(prefix, published)
            val parent = a.describe(root)
            // Each mount adds its root item under the prefix, plus every item below that root when
            // the root is a folder.
            List(translate(parent, prefix, root)) ++ (if parent.kind == "folder" then a.list().filter(i => i.path != root && (root == "/" || i.path.startsWith(s"$root/"))).map(i => translate(i, prefix, root)) else Seq.empty)
          require(result.map(_.path).distinct.size == result.size, "duplicate mounted item")
          result.sortBy(_.path)

        def list(path: String) =
          require(describe(path).kind == "folder", "listing requires a folder")
          // Builds the whole listing, then keeps only the direct children of path.
          list().filter(item => LogicalPath.parent(item.path) == path)

        def count(path: String) =
          val (a, p, _, _) = route(path)
          a.count(p)

        def view[S](path: String, kind: DataViewType[S]) =
          // A folder's item references are listed through this access, so they carry mounted paths.
          if kind == ItemReferences.View && describe(path).kind == "folder" then
            Some(DataViews((selection: ItemsSelection, stream: StreamContext, out: ArrowConsumer) =>
              files.FolderItems.consume(this, path, selection, stream, out, context.plugins)).asInstanceOf[DataView[S]])
          else
            // Other view kinds and non-folders go to the owning child with the translated path.
            val (a, p, _, _) = route(path)
            a.view(p, kind)

        override def close() =
          var error: Throwable = null
          // The first failure is kept, later ones are added as suppressed, and the cache is
          // cleared before rethrowing.
          opened.values.toVector.reverse.foreach: a =>
            try a.close()
            catch case e if NonFatal(e) => if error == null then error = e else error.addSuppressed(e)
          opened.clear()
          if error != null then throw error

      override def close() =
        var error: Throwable = null
        // Children close newest first, failures are gathered as in the access close, and the list
        // is emptied even on failure.
        children.reverseIterator.foreach: (_, _, published) =>
          try published.close()
          catch case e if NonFatal(e) => if error == null then error = e else error.addSuppressed(e)
        children.clear()
        if error != null then throw error
