/*
 * Exposes a directory tree as a dataset whose items are the regular files under it, each named by
 * its slash-separated path relative to the real root. Every operation first turns the item name
 * into a checked real path with resolve, then asks the format registry to detect a handler for
 * that file and hands the work to it. Whole files are also offered as raw byte blocks through the
 * bytes view, and record streams go through the handler's stream callbacks.
 */
package xstream.data.files

import java.nio.file.{Files, Path}

import org.apache.arrow.memory.BufferAllocator
import xstream.data._

import scala.jdk.CollectionConverters._

/** Treats a directory tree as a dataset and each supported file as an item. */
class DirectoryAdapter(
  base: Path, batchSize: Int, inferSample: Int, excludeMetadata: Boolean = false, val options: FileOptions = FileOptions(),
  byteChunk: Int = 64 * 1024, plugins: PluginEnvironment) extends BatchDatasetAccess {
  private val formats: Formats = plugins.formats

  /**
   * Symlinks are resolved once here so that later startsWith checks compare real paths with a real
   * root.
   */
  private val root = base.toRealPath()

  def list(): Seq[Item] = {
    val walk = Files.walk(root)
    try
      walk
        .iterator()
        .asScala
        .filter(p => Files.isRegularFile(p) && !(excludeMetadata && p.getFileName.toString == "_schema.json") && p.toRealPath().startsWith(root))
        .map { p =>
          val handler = formats.detect(ByteSource.local(p), options)
          Item(
            root.relativize(p).toString.replace('\\', '/'),
            handler.id,
            handler.cheapSchema(ByteSource.local(p), options))
        }
        .toSeq
        .sortBy(_.path)
    finally
      // Files.walk holds open directory handles, so the stream is closed even when detection
      // throws.
      walk.close()
  }

  def resolve(item: String): Path = {
    // Each slash-separated segment is checked, so "a/../b", "./a" and "a//b" all fail, and a
    // trailing slash yields an empty last segment that fails too.
    require(item.nonEmpty && !Path.of(item).isAbsolute() && !item.split("/", -1).exists(x => x == ".." || x == "."|| x == ""), "invalid item path")
    val p = root.resolve(item).toRealPath()
    require(p.startsWith(root) && Files.isRegularFile(p), "item escapes dataset or is not a file")
    p
  }
  def describe(item: String): Item = {
    val p = resolve(item)
    val handler = formats.detect(ByteSource.local(p), options)
    val schema = handler match {
      // Structured handlers get a fixed bytes schema without inference; other handlers infer one,
      // and an IllegalArgumentException leaves the schema empty.
      case _: StructuredFileHandler => Some(PluginSchemas.bytes)
      case _ =>
        try Some(handler.schema(ByteSource.local(p), options, batchSize, inferSample)) catch { case _: IllegalArgumentException => None }
    }
    Item(item, handler.id, schema)
  }
  def list(path: String): Seq[Item] = {
    require(path == "/", "listing requires root")
    list()
  }
  def count(item: String): Option[Long] = {
    val path = resolve(item)
    formats.detect(ByteSource.local(path), options).count(ByteSource.local(path), options)
  }
  override def readScan(item: String, request: Scan, allocator: BufferAllocator, listener: BatchReceiver, ready: () => Unit): Unit = {
    val path = resolve(item)
    formats.detect(ByteSource.local(path), options).scan(
      ByteSource.local(path), options, request, allocator, batchSize, inferSample, listener, ready)
  }
  override protected def batchViews(item: String): Option[Seq[String]] = {
    val path = resolve(item)
    val h = formats.detect(ByteSource.local(path), options)
    // Record-capable handlers offer "records" in addition to "bytes".
    Some(if (h.records) Seq("records", "bytes") else Seq("bytes"))
  }
  override def view[S](item: String, kind: DataViewType[S]): Option[DataView[S]] =
    if (kind eq DataViews.Bytes) Some(DataViews.blocks[ByteChunk, AllBytes.type]((_, context, out) => {
      val path = resolve(item)
      val in = Files.newInputStream(path)
      try {
        out.start(BytesDescriptor())
        val buffer = new Array[Byte](byteChunk)
        var ended = false
        while (!ended) {
          // context.check() runs once per block, so a read can stop between chunks.
          context.check()
          val n = in.read(buffer)
          // A zero-length read sends nothing, and every chunk uses the same buffer array.
          if (n < 0) ended = true else if (n > 0) out.accept(ByteChunk(buffer, 0, n))
        }
      } finally in.close()
    }).asInstanceOf[DataView[S]])
    else super.view(item, kind)

  protected def read(item: String, view: String, allocator: BufferAllocator, listener: BatchReceiver, ready: () => Unit): Unit = {
    require(view == "records", "unsupported stream view")
    // ready is signalled before the item is resolved.
    ready()
    val path = resolve(item)
    val handler = formats.detect(ByteSource.local(path), options)
    require(handler.records, "unsupported stream view")

    handler.stream(ByteSource.local(path), options, allocator, batchSize, inferSample)(listener.start(_), _ => listener.putNext(), ready)
    // completed is called only after stream returns normally.
    listener.completed()
  }
}
