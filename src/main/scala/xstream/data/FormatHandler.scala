/*
 * Sets out what a file format plugin provides: matching by extension or header bytes and, when
 * records is true, a row view from which the schema, row count and batched Arrow output are
 * derived. With the defaults, a handler has no row view, reports the bytes schema and gives no
 * count. stream reuses one VectorSchemaRoot: it calls start once before reading, then refills the
 * root and calls emit for each chunk. scan runs stream inside ScanStreams, so each batch goes
 * through the filtered receiver.
 */
package xstream.data

import org.apache.arrow.memory.BufferAllocator
import org.apache.arrow.vector.VectorSchemaRoot
import org.apache.arrow.vector.types.pojo.Schema

import xstream.data.Records.Rows

trait FormatHandler extends Plugin {
  def id: String
  def extensions: Set[String]
  def records: Boolean = false
  def validateOptions(options: FileOptions): Unit = require(options.parameters.isEmpty,
    "this format does not accept reader parameters")
  def signatureMatches(header: Array[Byte]): Boolean = false
  /**
   * By default the header is ignored, so a handler matches only when the extension is in its set.
   */
  def matches(header: Array[Byte], extension: String): Boolean = extensions(extension)
  def rows(path: ByteSource, options: FileOptions): Rows =
    throw new IllegalArgumentException("unsupported stream view")
  def cheapSchema(path: ByteSource, options: FileOptions): Option[Schema] = None
  def cheapCount(path: ByteSource, options: FileOptions): Option[Long] = None

  def schema(path: ByteSource, options: FileOptions, batch: Int, sample: Int): Schema =
    if (records) Records.inferSchema(rows(path, options), batch, sample, options.columns)
    else PluginSchemas.bytes

  def count(path: ByteSource, options: FileOptions): Option[Long] =
    if (!records) None
    else {
      val reader = rows(path, options)
      // Reads every row to count them; addExact throws on Long overflow rather than wrapping, and
      // the reader is closed even when iteration fails.
      try Some(reader.iterator.foldLeft(0L) { case (n, _) => Math.addExact(n, 1L) })
      finally reader.close()
    }

  /** Streams record batches through the receiver provided by the scan. */
  def scan(path: ByteSource, options: FileOptions, request: Scan, allocator: BufferAllocator, batch: Int,
    sample: Int, listener: BatchReceiver, demand: () => Unit): Unit = {
    require(records, "scan options require records view")
    ScanStreams.stream(request, allocator, listener)(filtered =>
      stream(path, options, allocator, batch, sample)(root => filtered.start(root), _ => filtered.putNext(), demand))
  }

  def stream(path: ByteSource, options: FileOptions, allocator: BufferAllocator, batch: Int,
    sample: Int)(start: VectorSchemaRoot => Unit, emit: VectorSchemaRoot => Unit, demand: () => Unit): Unit = {
    val source = ByteSource.withCheck(path, demand)
    val root = VectorSchemaRoot.create(schema(source, options, batch, sample), allocator)
    try {
      val reader = rows(source, options)
      try {
        start(root)
        val values = reader.iterator
        var done = false
        while (!done) {
          demand()
          // take consumes rows from the same iterator, so each pass gets the next rows, up to
          // batch of them. With batch 3 and 7 rows, the chunks are 3, 3, 1 and then empty, which
          // ends the loop. A batch of 0 ends it at once.
          val chunk = values.take(batch).toVector
          if (chunk.isEmpty) done = true
          else { Records.fill(root, chunk); emit(root) }
        }
      } finally reader.close()
    } finally root.close()
  }
}

trait StructuredFileHandler extends FormatHandler {
  def openStructure(path: ByteSource, options: FileOptions, context: DatasetContext,
    check: () => Unit): DatasetAccess
}
