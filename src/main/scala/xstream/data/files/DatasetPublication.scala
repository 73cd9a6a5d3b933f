/*
 * Turns dataset definitions into published datasets for three providers: mixed, sqldb and
 * directory. Each provider checks its settings with require, builds PublishedItem values and hands
 * them to NamespaceAdapter, which serves list, describe, count and view. File record counts are
 * captured once, at creation, only when countFileRecordsOnStartup is set. Directory datasets walk
 * the live tree under their root again on each access and call the caller's check callback at each
 * visited entry.
 */
package xstream.data.files

import java.io.FileNotFoundException
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.FileVisitResult
import java.nio.file.NoSuchFileException
import java.nio.file.attribute.BasicFileAttributes
import scala.jdk.CollectionConverters.*
import scala.util.Try
import org.apache.arrow.vector.types.pojo.Schema
import xstream.data.*

object DatasetPublication:
  /**
   * Absent keys give None or an empty option map. The schema entry is a list of maps, and each
   * map's name and type become one field via Records.field, all wrapped in an Arrow Schema.
   */
  def fileOptions(v: Map[String, Object]) = FileOptions(
    v.get("format").map(_.toString),
    v.get("schema").map(_.asInstanceOf[java.util.List[java.util.Map[String, Object]]].asScala.map(c =>
      Records.field(c.get("name").asInstanceOf[String], c.get("type").asInstanceOf[String]))).map(fields => Schema(fields.asJava)),
    v.get("options").map(_.asInstanceOf[java.util.Map[String, String]].asScala.toMap).getOrElse(Map.empty))

  /**
   * A bindings list in the source takes precedence over items, and each of its elements must
   * already be a PublishedItem. Without it, each item entry is converted, and kind defaults to
   * "data".
   */
  def mixedBindings(d: DatasetDefinition): Seq[PublishedItem] =
    d.source.get("bindings").map:
      case bindings: java.util.List[?] =>
        bindings.asScala.map {
          case published: PublishedItem => published
          case _ => throw IllegalArgumentException("invalid published binding")
        }.toVector
      case _ => throw IllegalArgumentException("bindings must be a list")
    .getOrElse:
      d.items.toVector.map: (logical, v) =>
        // Any key outside this set fails; an item carrying a "path" key, for example, is rejected.
        require(v.keySet.subsetOf(Set("file", "sql", "table", "kind", "format", "options", "schema")), "unknown mixed item option")
        PublishedItem(
          logical,
          v.get("file").map(_.toString).map(Path.of(_)),
          v.get("sql").map(_.toString),
          v.get("table").map(_.toString),
          v.get("kind").map(_.toString).getOrElse("data"),
          fileOptions(v))

  /**
   * When counting is on, only bindings with a file get a recordCount from
   * FileRecordCounts.capture; the others pass through unchanged.
   */
  def publish(bindings: Seq[PublishedItem], config: DatasetContext): PublishedDataset =
    val items =
      if config.countFileRecordsOnStartup
      then bindings.map(b => b.file.map(file =>
        b.copy(recordCount = FileRecordCounts.capture(file, b.options, config.plugins))).getOrElse(b))
      else bindings
    // constructed eagerly over the bindings; the instance itself is discarded
    NamespaceAdapter(items, config)
    // Each open builds a new adapter over the same items, so counts are never refreshed after
    // creation.
    new PublishedDataset:
      def open(check: () => Unit) = NamespaceAdapter(items, config, check)

class MixedDatasetProvider extends DatasetProvider:
  val id = "mixed"
  def create(d: DatasetDefinition, config: DatasetContext) =
    // The source may be empty or hold only bindings.
    require(d.source.keySet.subsetOf(Set("bindings")), "unknown mixed source settings")
    DatasetPublication.publish(DatasetPublication.mixedBindings(d), config)

class SqlDatasetProvider extends DatasetProvider:
  val id = "sqldb"
  override val itemSettingsKey = "tables"
  def create(d: DatasetDefinition, config: DatasetContext) =
    // The source must hold exactly the connection key, and that name must refer to a configured
    // source whose provider is "jdbc".
    require(d.source.keySet == Set("connection"), "sqldb requires source.connection")
    val connection = d.source("connection").toString
    require(config.sources.get(connection).exists(_.provider == "jdbc"), "unknown private SQL source")
    val items = d.items.toVector.map: (alias, v) =>
      require(v.keySet == Set("table"), "sqldb items require only a private table mapping")
      // sql carries the connection name and table carries the private table name, both published
      // under the alias.
      PublishedItem(alias, sql = Some(connection), table = Some(v("table").toString))
    DatasetPublication.publish(items, config)

class DirectoryDatasetProvider extends DatasetProvider:
  val id = "directory"
  override val itemSettingsKey = "reader_overrides"

  def create(d: DatasetDefinition, config: DatasetContext) =
    require(d.source.keySet == Set("root"), "directory requires source.root")
    // toRealPath resolves links in the root once and fails if the root does not exist.
    val root = Path.of(d.source("root").toString).toRealPath()
    require(Files.isDirectory(root), "dataset root must be a directory")
    // Overrides are keyed by logical path, cannot target "/", and must have at least one reader
    // key; a named format is validated by its plugin at creation.
    val overrides = d.items.map: (path, v) =>
      LogicalPath.validate(path)
      require(path != "/", "root cannot have reader options")
      require(v.nonEmpty && v.keySet.subsetOf(Set("format", "options", "schema")), "directory items accept reader options only")
      val options = DatasetPublication.fileOptions(v)
      options.format.foreach(id => config.plugins.formats.byId(id).validateOptions(options))
      path -> options

    new PublishedDataset:
      // Computed once by a full discovery with a no-op check, so files added later have no count.
      private val initialCounts =
        if config.countFileRecordsOnStartup then
          discover(() => ()).flatMap: binding =>
            binding.file.flatMap(file => FileRecordCounts.capture(file, binding.options, config.plugins))
              .map(binding.path -> _)
          .toMap
        else Map.empty[String, FileRecordCount]

      // resolves a logical path below the root, refusing symbolic links on the way
      private def physical(logical: String) =
        LogicalPath.validate(logical)
        // Re-resolving the root on every call makes the require fail if the root, or a link above
        // it, now points elsewhere.
        val path = root.toRealPath()
        require(path == root, "dataset root changed")
        // For "/a/b", root/a and then root/a/b are checked. Segments that do not exist pass, so
        // the returned path may not exist.
        logical.stripPrefix("/").split("/").filter(_.nonEmpty).foldLeft(root): (path, part) =>
          val next = path.resolve(part)
          if Files.isSymbolicLink(next) then throw FileNotFoundException("logical item not found") else next

      // The root itself and links give None. root/x/y.csv maps to "/x/y.csv". Names that fail
      // validation are silently skipped, and regular files must still resolve inside the root.
      private def binding(path: Path): Option[PublishedItem] =
        if path == root || Files.isSymbolicLink(path) then None else
          val logical = "/" + root.relativize(path).iterator.asScala.mkString("/")
          if Try(LogicalPath.validate(logical)).isFailure then None
          else if Files.isDirectory(path, NOFOLLOW_LINKS) then Some(PublishedItem(logical, kind = "folder"))
          else if Files.isRegularFile(path, NOFOLLOW_LINKS) && path.toRealPath().startsWith(root) then
            Some(PublishedItem(logical, Some(path), options = overrides.getOrElse(logical, FileOptions()), fileRoot = Some(root)))
          else None

      // Checks the root first, then walks the tree without following links. Entries deleted during
      // the walk are skipped, and other errors are rethrown.
      private def discover(check: () => Unit) =
        physical("/")
        val result = Vector.newBuilder[PublishedItem]
        Files.walkFileTree(root, new SimpleFileVisitor[Path]:
          override def preVisitDirectory(path: Path, attributes: BasicFileAttributes) =
            check()
            binding(path).foreach(result += _)
            FileVisitResult.CONTINUE
          override def visitFile(path: Path, attributes: BasicFileAttributes) =
            check()
            binding(path).foreach(result += _)
            FileVisitResult.CONTINUE
          override def visitFileFailed(path: Path, error: java.io.IOException) = error match
            case _: NoSuchFileException => FileVisitResult.CONTINUE
            case _ => throw error)
        result.result()

      // Attaches the startup count for the same logical path, or None.
      private def counted(binding: PublishedItem) =
        binding.copy(recordCount = initialCounts.get(binding.path))

      def open(check: () => Unit) =
        def namespace(items: Seq[PublishedItem]) =
          NamespaceAdapter(items.map(counted(_)), config, check)
        // walks the logical path until it reaches a file or its last segment
        def selected(path: String) =
          check()
          LogicalPath.validate(path)
          // The root selects an empty namespace.
          if path == "/" then namespace(Nil)
          else
            var logical = ""
            var selected: Option[PublishedItem] = None
            val parts = path.drop(1).split("/")
            var i = 0
            // For "/a/b.csv/c", "/a" is a directory, so the walk continues. "/a/b.csv" is a
            // regular file, so it is selected and the loop stops, leaving "c" for the adapter to
            // resolve. A missing middle segment throws with the prefix reached.
            while i < parts.length && selected.isEmpty do
              logical += "/" + parts(i)
              val target = physical(logical)
              if Files.isRegularFile(target, NOFOLLOW_LINKS) || i == parts.length - 1 then selected = binding(target)
              if selected.isEmpty && !Files.isDirectory(target, NOFOLLOW_LINKS) then throw FileNotFoundException(s"logical item not found: $logical")
              i += 1
            // Throws when the last segment produced no binding, for example a name that fails
            // validation.
            namespace(List(selected.getOrElse(throw FileNotFoundException("logical item not found"))))
        // The access is closed even when f throws.
        def use[A](access: DatasetAccess)(f: DatasetAccess => A) =
          try f(access) finally access.close()
        // folders get their creation and modification times from the file system
        def times(item: Item) =
          val target = physical(item.path)
          // Only folder items that are still directories get times.
          if item.kind == "folder" && Files.isDirectory(target, NOFOLLOW_LINKS) then
            val attributes = Files.readAttributes(target, classOf[BasicFileAttributes], NOFOLLOW_LINKS)
            item.copy(lastModifiedTimeMs = Some(attributes.lastModifiedTime.toMillis), creationTimeMs = Some(attributes.creationTime.toMillis))
          else item
        new DatasetAccess:
          // Lists the whole tree, discovered afresh on each call.
          def list() = use(namespace(discover(check)))(_.list()).map(times)
          def list(path: String) =
            val target = physical(path)
            // Only direct children are read, plus a folder item for the path itself unless it is
            // the root.
            if Files.isDirectory(target, NOFOLLOW_LINKS) then
              check()
              val in = Files.newDirectoryStream(target)
              val children =
                try
                  in.iterator.asScala.flatMap { child =>
                    check()
                    binding(child)
                  }.toVector
                finally in.close()
              val folder = if path == "/" then Nil else Seq(PublishedItem(path, kind = "folder"))
              use(namespace(folder ++ children))(_.list(path)).map(times)
            else use(selected(path))(_.list(path))
          def describe(path: String) = times(use(selected(path))(_.describe(path)))
          def count(path: String) = use(selected(path))(_.count(path))
          def view[S](path: String, kind: DataViewType[S]): Option[DataView[S]] = Some:
            // Folder reference views are built by FolderItems over this access. Any other view
            // delegates to a single-item namespace, closing the stream after consume and then the
            // access.
            if kind == ItemReferences.View && Files.isDirectory(physical(path), NOFOLLOW_LINKS) then
              DataViews((selection: ItemsSelection, context: StreamContext, consumer: ArrowConsumer) =>
                FolderItems.consume(this, path, selection, context, consumer, config.plugins)).asInstanceOf[DataView[S]]
            else DataViews: (selection, context, consumer) =>
              use(selected(path)): access =>
                val stream = access.requireView(path, kind).open(selection, context)
                try stream.consume(consumer)
                finally stream.close()
