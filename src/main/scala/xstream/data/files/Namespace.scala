/*
 * Maps a set of published bindings, each a local file or an SQL table, onto one logical path tree
 * and answers listing, describing, counting and view requests over it. The constructor records
 * every binding and adds folder entries for its missing ancestors. Files whose format is a
 * supported container are expanded from their index into virtual entries. Files with a structured
 * handler expose their inner items beneath their own path. A request resolves its path to a
 * published entry, an enclosing structure or an archive entry, and opens an access that is closed
 * once the callback returns.
 */
package xstream.data.files

import java.net.URI
import java.io.FileNotFoundException
import java.nio.file.*
import java.nio.file.attribute.BasicFileAttributes
import scala.jdk.CollectionConverters.*
import scala.util.chaining.*
import xstream.data.*
import com.fasterxml.jackson.databind.JsonNode
import org.apache.arrow.vector.VectorSchemaRoot
import org.apache.arrow.vector.dictionary.DictionaryProvider
import org.apache.arrow.vector.types.pojo.Schema

/**
 * Returns a record count snapshot for a local file, or None when the detected handler is
 * structured, reports no records or produces no count.
 */
object FileRecordCounts:
  def capture(
    path: Path,
    options: FileOptions,
    plugins: PluginEnvironment,
  ): Option[FileRecordCount] =
    plugins.formats.detect(ByteSource.local(path), options) match
      case _: StructuredFileHandler => None
      case handler if handler.records =>
        // Size and modification time are read before counting, so a write made during the count
        // shows up as a mismatch with the second read below.
        val before = Files.readAttributes(path, classOf[BasicFileAttributes])
        handler.count(ByteSource.local(path), options).flatMap: value =>
          val snapshot = FileRecordCount(value, before.size, before.lastModifiedTime)
          // The count is only kept when the file did not change while it was counted.
          val after = Files.readAttributes(path, classOf[BasicFileAttributes])
          Option.when(snapshot.matches(after))(snapshot)
      case _ => None

/**
 * Serves DatasetAccess calls for a tree of logical paths. metadataDemand is called before metadata
 * work, such as opening a structure or emitting each structured child, and is the default check
 * for structured access.
 */
class NamespaceAdapter(
  bindings: Seq[PublishedItem],
  config: DatasetContext,
  metadataDemand: () => Unit = () => (),
) extends DatasetAccess:
  private val formats = config.plugins.formats
  private val containers = config.plugins.containers
  /**
   * Pairs a published file with its detected structured handler. use runs the check, opens the
   * structure over a byte source wrapped with that check, and closes the structure whether f
   * returns or throws.
   */
  private case class StructureSource(binding: PublishedItem, handler: StructuredFileHandler):
    def use[A](check: () => Unit)(f: DatasetAccess => A): A =
      check()
      val (adapter, internal) = resolve(binding.path)
      val file = adapter.asInstanceOf[DirectoryAdapter].resolve(internal)
      val access = handler.openStructure(
        ByteSource.withCheck(ByteSource.local(file), check),
        binding.options,
        config, check,
      )
      try f(access) finally access.close()

  /**
   * Keeps published files with a structured handler whose path equals parent or is an ancestor of
   * it, and None keeps every file. For example, parent /db/t1 keeps binding /db because /db/t1
   * starts with /db/. Detection runs on every call.
   */
  private def structures(parent: Option[String]) =
    bindings.filter: binding =>
        binding.file.nonEmpty && parent.forall: path =>
          path == binding.path || path.startsWith(s"${binding.path}/")
      .flatMap: binding =>
        val (adapter, internal) = resolve(binding.path)
        val path = adapter.asInstanceOf[DirectoryAdapter].resolve(internal)
        formats.detect(ByteSource.local(path), binding.options) match
          case handler: StructuredFileHandler => Some(binding.path -> StructureSource(binding, handler))
          case _ => None
      .toMap
  /**
   * Maps a structure-relative item to its public path, so /t1 under root /db becomes /db/t1.
   * Folders lose size and count, and any kind other than folder or data is rejected.
   */
  private def publicChild(root: String, item: Item) =
      LogicalPath.validate(item.path)
      require(item.path != "/", "structured listing must not contain its root")
      val result = item.copy(path = root + item.path)
      if item.kind == "folder" then result.copy(totalSizeBytes = None, recordCount = None)
      else
        require(item.kind == "data", "invalid structured item kind")
        result
  /**
   * When parent lies inside a structure, only that sub-path is listed, and the root itself is
   * listed as /. Otherwise the whole structure is listed. A path repeated across structures, or
   * already published, fails.
   */
  private def structuredListing(parent: Option[String]): Map[String, Item] =
    val result = collection.mutable.Map.empty[String, Item]
    structures(parent).foreach: (root, source) =>
      source.use(metadataDemand): access =>
          (parent match
            case Some(value) if value == root || value.startsWith(s"$root/") =>
              access.list(value.substring(root.length).pipe(path => if path.isEmpty then "/" else path))
            case _ => access.list()
          ).foreach: child =>
              metadataDemand()
              val item = publicChild(root, child)
              require(!result.contains(item.path) && !entries.contains(item.path), "structured item path conflict")
              result(item.path) = item
      // Fill in the intermediate folders between the structure root and each listed item.
      result.keys.toVector.filter(_.startsWith(s"$root/")).foreach: path =>
        // The upward walk stops at the structure root, so /r/x/y/z under root /r adds /r/x/y and
        // /r/x. A data item found on that walk would have children, so it fails.
        var parent = LogicalPath.parent(path)
        while parent != root do
          require(!entries.contains(parent), "structured folder path conflict")
          require(result.get(parent).forall(_.kind == "folder"), "structured data item has children")
          result.getOrElseUpdate(parent, ItemProperties.folder(parent))
          parent = LogicalPath.parent(parent)
    result.toMap
  /**
   * Runs f inside the structure strictly above path and passes the remainder with its leading
   * slash, so /db/t1 under root /db gives /t1. Returns None when no structure encloses the path,
   * including for the structure root itself.
   */
  private def withStructure[A](path: String, check: () => Unit = metadataDemand)(f: (DatasetAccess, String) => A): Option[A] =
    structures(Some(path)).find((root, _) => path.startsWith(s"$root/")).map: (root, source) =>
      source.use(check)(access => f(access, path.substring(root.length)))

  /**
   * The index is read once per source and then kept. Because archives is lazy, the same sources
   * and their indexes persist for the adapter's lifetime.
   */
  private case class ContainerSource(file: java.nio.file.Path, reader: ContainerReader, publicName: String):
    lazy val index = reader.index(file, publicName, metadataDemand)
  private case class Archived(source: ContainerSource, entry: ContainerEntry)

  /**
   * Collects published files whose explicit format, or otherwise their extension's format, is a
   * supported container, keyed by their logical path, which then acts as the archive alias.
   */
  private lazy val archives: Map[String, ContainerSource] =
    bindings.flatMap: binding =>
        binding.file.flatMap: path =>
          val id = binding.options.format.getOrElse(formats.extensionFormat(path.getFileName.toString).id)
          Option.when(containers.supports(id))(binding.path -> ContainerSource(path, containers.byId(id), binding.path))
      .toMap

  /**
   * Flattens container indexes into public paths, so alias /a.zip with entry dir/x.csv yields
   * /a.zip/dir/x.csv.
   */
  private def archived(roots: Map[String, ContainerSource] = archives): Map[String, Archived] =
    roots.toSeq.flatMap: (alias, source) =>
        source.index.map(entry => s"$alias/${entry.name}" -> Archived(source, entry))
      .toMap
  /**
   * Indexes only archives whose alias equals parent or is an ancestor of it, or every archive when
   * parent is None. An entry whose path is already published is rejected rather than shadowed.
   */
  private def virtual(parent: Option[String] = None): Map[String, Item] =
      val result = collection.mutable.Map.empty[String, Item]
      val roots = archives.filter: (alias, _) =>
        parent.forall(path => path == alias || path.startsWith(alias + "/"))
      archived(roots).foreach: (path, archived) =>
          require(!entries.contains(path), "archive entry conflicts with published alias")
          result(path) =
            if archived.entry.directory then
              ItemProperties.folder(path).copy(
                lastModifiedTimeMs = archived.entry.modified,
                creationTimeMs = archived.entry.created,
                views = Some(List("items")),
              )
            else
              // A container nested inside an archive is reported as bin, matching the raw-byte
              // options that withResolved uses when it opens such a file.
              val id = formats.extensionFormat(archived.entry.name).id
              val format = if containers.supports(id) then "bin" else id
              xstream.data.Item(path, format,
                schema = None,
                lastModifiedTimeMs = archived.entry.modified,
                totalSizeBytes = archived.entry.size,
                creationTimeMs = archived.entry.created)
          // Folders absent from the index are added up to the alias or the tree root, so
          // /a.zip/d1/d2/f yields /a.zip/d1/d2 and /a.zip/d1 even when the index lists only the
          // file.
          var parent = LogicalPath.parent(path)
          while parent != "/" && !archives.contains(parent) do
            require(!entries.contains(parent), "archive folder conflicts with published alias")
            result.getOrElseUpdate(parent, ItemProperties.folder(parent).copy(views = Some(List("items"))))
            parent = LogicalPath.parent(parent)
      // Archive and structured items must not share paths, because the map union would otherwise
      // let one silently replace the other.
      val structured = structuredListing(parent)
      require(result.keySet.intersect(structured.keySet).isEmpty, "structured item path conflict")
      result.toMap ++ structured

  /**
   * Published entries resolve directly. Any other path must lie under an archive alias and is read
   * through the container reader, with name set to the text after the alias and its slash, such as
   * dir/x.csv for /a.zip/dir/x.csv. f receives an access over the file's directory and the bare
   * file name. A path matching neither raises FileNotFoundException.
   */
  def withResolved[A](
    path: String,
    demand: () => Unit = () => (),
  )(f: (DatasetAccess, String) => A): A =
    LogicalPath.validate(path)
    if entries.contains(path) then
      val (access, internal) = resolve(path)
      try f(access, internal)
      finally access.close()
    else
      val (alias, source) = archives.find((alias, _) => path.startsWith(alias + "/")).getOrElse(
        throw FileNotFoundException("logical item not found")
      )
      val name = path.substring(alias.length + 1)
      source.reader.withFile(source.file, source.publicName, name, demand): file =>
        // Nested containers are exposed as raw bytes.
        val options = if containers.supports(formats.detect(ByteSource.local(file)).id)
          then FileOptions(format = Some("bin")) else FileOptions()
        val access = DirectoryAdapter(
          file.getParent, config.batchSize, config.inferSample,
          options = options, byteChunk = config.byteChunk, plugins = config.plugins,
        )
        try f(access, file.getFileName.toString)
        finally access.close()

  /**
   * Holds published entries plus synthesized ancestor folders. It is filled by the constructor
   * statements that follow its declaration.
   */
  private val entries = collection.mutable.Map.empty[String, PublishedItem]
  require(bindings.map(_.path).distinct.size == bindings.size, "duplicate logical path")
  // Every binding is stored before any ancestors are walked, so a data item that is another
  // binding's parent is caught in whichever order the bindings come.
  bindings.foreach(binding => entries(binding.path) = binding)
  bindings.foreach: binding =>
    // Missing ancestors become folder entries, so /a/b/c.csv adds /a/b and /a unless they are
    // already published as folders.
    var parent = LogicalPath.parent(binding.path)
    while parent != "/" do
      entries.get(parent) match
        case Some(value) => require(value.kind == "folder", "data item cannot have children")
        case None => entries(parent) = PublishedItem(parent, kind = "folder")
      parent = LogicalPath.parent(parent)
    // Format options apply only to file bindings, and an SQL binding must name a configured source
    // whose provider is jdbc.
    require(binding.file.isDefined || binding.options == FileOptions(), "format options require a file source")
    binding.options.format.foreach(formats.byId(_).validateOptions(binding.options))
    binding.sql.foreach { source =>
      require(config.sources.get(source).exists(_.provider == "jdbc"), "unknown private SQL source")
    }

  private def entry(path: String) =
    LogicalPath.validate(path)
    entries.getOrElse(path, throw FileNotFoundException("logical item not found"))

  def isFolder(path: String) =
    path == "/" || describe(path).kind == "folder"

  /**
   * Returns a new access and the name inside it, and callers such as withResolved close the
   * access. With fileRoot, the file's real path, with links followed, must stay under that root,
   * so root /data and file /data/sub/x.csv give sub/x.csv. Without fileRoot, the access covers the
   * file's own directory. Backslashes become forward slashes in the internal name.
   */
  def resolve(path: String): (DatasetAccess, String) =
    require(path != "/", "folder has no content stream")
    val binding = entry(path)
    require(binding.kind == "data", "folder has no content stream")
    binding.file match
      case Some(file) =>
        val absolute = file.toAbsolutePath.normalize
        val base = binding.fileRoot.getOrElse(absolute.getParent)
        binding.fileRoot.foreach: root =>
          require(absolute.toRealPath().startsWith(root), "file escapes dataset root")
        DirectoryAdapter(
          base, config.batchSize, config.inferSample,
          options = binding.options, byteChunk = config.byteChunk, plugins = config.plugins,
        ) -> base.relativize(absolute).toString.replace('\\', '/')
      case None =>
        SqlDatasetAccess(
          SqlAdapter(SqlConfig.read(config.sources(binding.sql.get), config.batchSize), config.batchSize),
          config.byteChunk,
        ) -> binding.table.get

  /**
   * With infer false, a directory file gets only the handler's cheap schema, which keeps listings
   * light. Otherwise the access fully describes the item. Directory-backed items then gain file
   * attributes and the stored count, when it still matches.
   */
  private def metadata(binding: PublishedItem, infer: Boolean) =
    if binding.kind == "folder" then Item(binding.path, "", None, "folder", views = Some(List("items")))
    else
      val (adapter, internal) = resolve(binding.path)
      val description = adapter match
        case directory: DirectoryAdapter if !infer =>
          val file = directory.resolve(internal)
          val handler = formats.detect(ByteSource.local(file), directory.options)
          Item(binding.path, handler.id, schema = handler.cheapSchema(ByteSource.local(file), directory.options))
        case _ => adapter.describe(internal).copy(path = binding.path)
      val item = adapter match
        case directory: DirectoryAdapter =>
          ItemProperties.file(
            description, directory.resolve(internal),
            directory.options, binding.recordCount, config.plugins,
          )
        case _ => description
      // Containers and structured files are browsed as folders with a raw byte view.
      if containers.supports(description.format) || description.format != "sql" && formats.byId(description.format).isInstanceOf[StructuredFileHandler] then
        // The format != sql test comes first, so SQL tables are never looked up among file
        // formats. Containers also get an items view because virtual lists their entries.
        item.copy(
          schema = Some(PluginSchemas.bytes), kind = "folder", totalSizeBytes = None, recordCount = None,
          views = Some(if containers.supports(description.format) then List("bytes", "items") else List("bytes")),
        )
      else item.copy(path = binding.path, views = Some(config.plugins.views(item)))

  private def snapshot(selected: Seq[PublishedItem], infer: Boolean): Seq[Item] =
    selected.map(binding => metadata(binding, infer))

  /**
   * Structured children are counted inside their structure. Folders of every origin return None
   * instead of counting their bytes, including archive aliases and structure roots that are
   * published as data.
   */
  def count(path: String) =
    LogicalPath.validate(path)
    withStructure(path)((access, child) => access.count(child)).getOrElse:
        val folder =
          path == "/" || entries.get(path).exists(_.kind == "folder") || archives.contains(path) ||
            structures(Some(path)).contains(path) ||
            !entries.contains(path) && virtual(Some(path)).get(path).exists(_.kind == "folder")
        if folder then None
        else withResolved(path)((access, child) => access.count(child))

  /**
   * Lookup order is the tree root, then a published entry, then a structured child, then an
   * archive entry.
   */
  private def describeRaw(path: String) =
    LogicalPath.validate(path)
    if path == "/" then ItemProperties.folder("/").copy(views = Some(List("items")))
    else if entries.contains(path) then metadata(entry(path), infer = true)
    else
      withStructure(path): (access, child) =>
          // The structure must report the path it was asked for. The root prefix is recovered by
          // cutting the child off, so /db/t1 with child /t1 gives /db.
          access.describe(child).tap(item => require(item.path == child, "structured describe returned a different path")).pipe(publicChild(path.substring(0, path.length - child.length), _))
        .getOrElse:
          val item = virtual(Some(path)).getOrElse(path, throw FileNotFoundException("logical item not found"))
          // An archive file is described from the file the reader provides, but its path, times
          // and size come from the archive index.
          if item.kind == "folder" then item else withResolved(path): (access, child) =>
              val described = access.describe(child)
              described.copy(
                path = path, lastModifiedTimeMs = item.lastModifiedTimeMs,
                totalSizeBytes = item.totalSizeBytes, creationTimeMs = item.creationTimeMs,
              )

  def describe(path: String) = itemCapabilities(describeRaw(path))

  /**
   * CSV data items gain the items view so their rows can be read as item references. distinct
   * avoids a duplicate when a plugin already offers that view.
   */
  private def itemCapabilities(item: Item) =
    if item.kind == "data" && item.format == "csv" then
      item.copy(views = Some((config.plugins.views(item) :+ "items").distinct))
    else item

  /**
   * Published entries use cheap schemas, and archive and structured items from the whole tree are
   * added, all sorted by path.
   */
  def list() =
    (snapshot(entries.values.toVector, infer = false) ++ virtual().values).map(itemCapabilities).sortBy(_.path)

  /**
   * Returns only the direct children of path, drawn from published entries and from virtual items
   * inside it.
   */
  def list(path: String) =
    LogicalPath.validate(path)
    require(isFolder(path), "listing requires a folder")
    (snapshot(entries.values.toVector.filter(binding => LogicalPath.parent(binding.path) == path), infer = false) ++ virtual(Some(path)).values.filter(item => LogicalPath.parent(item.path) == path)).map(itemCapabilities).sortBy(_.path)

  /**
   * Builds the item-reference view for folders and CSV data items itself. Every other view kind is
   * delegated to the structure above path or to the resolved access.
   */
  def view[S](path: String, kind: DataViewType[S]): Option[DataView[S]] =
    LogicalPath.validate(path)
    // The view kind is compared by identity, which is why the final cast to DataView[S] holds: S
    // is then ItemsSelection.
    if kind eq ItemReferences.View then
      val item = describe(path)
      // selection.mode auto fits both item kinds, folder requires a folder, and csv requires CSV
      // data. Each reference is written as a one-row batch into one shared root that is cleared
      // before every row, so each batch must be used before the next arrives. For CSV rows, a
      // relative URI resolves against the CSV's folder, so /lists/a.csv with ../data/x.csv gives
      // /data/x.csv. String columns are stored in metadata as text.
      if item.kind == "folder" || item.format == "csv" then Some(DataViews[ItemsSelection]:
        (selection, context, out) =>
          require(
            selection.mode == "auto" || selection.mode == "folder" && item.kind == "folder" ||
              selection.mode == "csv" && item.kind == "data" && item.format == "csv",
            "items source kind does not match selected resource",
          )
          val root = VectorSchemaRoot.create(ItemReferences.schema, context.allocator)
          def emit(reference: ItemReference): Unit =
            context.check()
            root.clear()
            root.allocateNew()
            ItemReferences.write(root, 0, reference)
            root.setRowCount(1)
            out.accept(ArrowBatch(root))
          try
            out.start(ItemReferences.schema, null)
            if item.kind == "folder" then
              FolderItems.consume(this, path, selection, context, new ArrowConsumer:
                def start(value: Schema, dictionaries: DictionaryProvider): Unit = ()
                def accept(batch: ArrowBatch): Unit = out.accept(batch)
              , config.plugins)
            else
              require(!selection.recursive, "recursive only applies to folders")
              // Each CSV row names one item through its URI column; the other columns become metadata.
              val stream = requireView(path, DataViews.Records).open(Scan(), context)
              try stream.consume(new ArrowConsumer:
                def start(value: Schema, dictionaries: DictionaryProvider): Unit =
                  require(value.getFields.asScala.exists(_.getName == selection.uriColumn), s"CSV URI column not found: ${selection.uriColumn}")
                def accept(referenced: ArrowBatch): Unit =
                  val input = referenced.root
                  val urisVector = input.getVector(selection.uriColumn)
                  require(urisVector.isInstanceOf[org.apache.arrow.vector.VarCharVector], "CSV URI column must contain strings")
                  (0 until input.getRowCount).foreach: row =>
                    context.check()
                    require(!urisVector.isNull(row), "CSV Item URI cannot be null")
                    val raw = urisVector.getObject(row).toString
                    ItemReferences.validate(raw)
                    val value = URI.create(raw)
                    val uri =
                      if value.isAbsolute || raw.startsWith("/") then raw
                      else
                        val parent = LogicalPath.parent(path).stripSuffix("/") + "/"
                        val resolved = URI.create(parent).resolve(value).getPath
                        LogicalPath.validate(resolved)
                        resolved
                    val meta = Data.mapper.createObjectNode()
                    input.getFieldVectors.asScala.filter(_.getName != selection.uriColumn).foreach: vector =>
                      if vector.isNull(row) then meta.putNull(vector.getName) else
                        val value = vector match
                          case _: org.apache.arrow.vector.VarCharVector => vector.getObject(row).toString
                          case _ => vector.getObject(row)
                        meta.set(vector.getName, Data.mapper.valueToTree[JsonNode](value))
                    emit(ItemReference(uri, URI.create(uri).getPath.split('/').last, metadata = meta))
              )
              finally stream.close()
          finally root.close()
        ).asInstanceOf[Option[DataView[S]]]
      else None
    else
      // Opens the requested view on the access and closes the stream once consuming ends, even on
      // failure.
      def consume(access: DatasetAccess, child: String, selection: S, context: StreamContext, out: ArrowConsumer) =
        val stream = access.requireView(child, kind).open(selection, context); try stream.consume(out) finally stream.close()
      // context.check serves as the demand, so reads through structures and archive readers call
      // the stream's own check.
      Some(DataViews[S]: (selection, context, out) =>
          withStructure(path, context.check): (access, child) =>
            consume(access, child, selection, context, out)
          .getOrElse:
            withResolved(path, demand = context.check): (access, child) =>
              consume(access, child, selection, context, out))

/**
 * Fills in file-derived properties for items backed by local files, and builds bare folder items.
 */
object ItemProperties:
  /**
   * Adds modification time, creation time, size and a record count from the local file. Format
   * detection runs only when no stored count matches the current attributes.
   */
  def file(
    item: Item,
    path: Path,
    options: FileOptions = FileOptions(),
    knownCount: Option[FileRecordCount] = None,
    plugins: PluginEnvironment,
  ): Item =
      val attributes = Files.readAttributes(path, classOf[BasicFileAttributes])
      // A stored count is reused only while the file is unchanged.
      val count = knownCount
        .filter(_.matches(attributes))
        .map(_.value)
        .orElse(
          plugins.formats.detect(
          ByteSource.local(path), options,
        ).cheapCount(ByteSource.local(path), options))
      item.copy(
        lastModifiedTimeMs = Some(attributes.lastModifiedTime.toMillis),
        totalSizeBytes = Some(attributes.size), recordCount = count,
        creationTimeMs = Some(attributes.creationTime.toMillis)
      )

  /**
   * Builds a folder item with an empty format and no views, so callers add views where they need
   * them.
   */
  def folder(path: String) =
    Item(path, "", None, "folder")
