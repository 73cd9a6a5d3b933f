package xstream.data

import org.apache.arrow.memory.BufferAllocator
import org.apache.arrow.vector._
import org.apache.arrow.vector.dictionary.DictionaryProvider
import org.apache.arrow.vector.ipc.message.IpcOption

import scala.jdk.CollectionConverters._

/**
  * A consumer of Arrow-style batches.
  *
  * A producer calls [[start]] with a reusable vector root, then fills the vectors
  * for the current batch and calls [[putNext]]. The root's row count describes the
  * number of valid rows in the root at the moment [[putNext]] is called.
  */
trait BatchReceiver {
  def start(root: VectorSchemaRoot, dictionaries: DictionaryProvider, option: IpcOption): Unit
  final def start(root: VectorSchemaRoot): Unit =
    // Starts with no dictionaries and the default IPC options.
    start(root, null, IpcOption.DEFAULT)

  def putNext(): Unit

  def completed(): Unit = {}

  def error(t: Throwable): Unit = throw t
}

/**
  * A dataset access whose record and byte views are produced by batch readers.
  */
trait BatchDatasetAccess extends DatasetAccess {
  protected def read(path: String, view: String, allocator: BufferAllocator, out: BatchReceiver, check: () => Unit): Unit

  protected def readScan(path: String, scan: Scan, allocator: BufferAllocator, out: BatchReceiver, check: () => Unit): Unit =
    ScanStreams.stream(scan, allocator, out)(filtered => read(path, "records", allocator, filtered, check))

  protected def batchViews(path: String): Option[Seq[String]] = describe(path).views

  override def view[S](path: String, kind: DataViewType[S]): Option[DataView[S]] = {
    // Only the record and byte views are offered.
    if ((kind ne DataViews.Records) && (kind ne DataViews.Bytes)) None
    // Declared views that don't list the requested kind hide it
    else if (batchViews(path).exists(v => !v.contains(kind.name))) None
    else if (kind eq DataViews.Records)
      Some(DataViews[Scan] { (s, c, o) =>
        // An empty Scan goes straight to the record reader without the filtering wrapper.
        if (s == Scan()) read(path, "records", c.allocator, BatchStreams.arrow(o, "records", c.check), c.check)
        else readScan(path, s, c.allocator, BatchStreams.arrow(o, "records", c.check), c.check)
      }.asInstanceOf[DataView[S]])
    else if (kind eq DataViews.Bytes)
      Some(DataViews[AllBytes.type] { (_, c, o) =>
        read(path, "bytes", c.allocator, BatchStreams.arrow(o, "bytes", c.check), c.check)
      }.asInstanceOf[DataView[S]])
    else None
  }
}

/**
  * Helpers for exposing existing Arrow-style batch producers as xstream data sets.
  *
  * The producer fills a [[org.apache.arrow.vector.VectorSchemaRoot]] and
  * signals batch boundaries via [[BatchReceiver.putNext]], and the result is
  * forwarded as records, bytes, or an Arrow-compatible stream.
  */
object BatchStreams {
  /**
    * Adapts a [[BatchReceiver]] to the xstream record output model.
    */
  def records(out: DataConsumer[RecordBatch], check: () => Unit): BatchReceiver =
    new BatchReceiver {
      private var root: VectorSchemaRoot = null
      private var dict: DictionaryProvider = null

      override def start(r: VectorSchemaRoot, d: DictionaryProvider, o: IpcOption): Unit = {
        check()

        root = r
        dict = d
        out.start(RecordsDescriptor(r.getSchema(), d))
      }

      override def putNext(): Unit = {
        check()
        out.accept(RecordBatch(root, dict))
      }
    }

  /**
    * Adapts a single-column varbinary batch stream to the xstream byte output model.
    */
  def bytes(out: DataConsumer[ByteChunk], check: () => Unit): BatchReceiver =
    new BatchReceiver {
      private var root: VectorSchemaRoot = null

      override def start(r: VectorSchemaRoot, d: DictionaryProvider, o: IpcOption): Unit = {
        check()

        root = r
        out.start(BytesDescriptor())
      }

      override def putNext(): Unit = {
        check()

        // Only the first column is read, and it must be a VarBinaryVector or the cast throws.
        val v = root.getVector(0).asInstanceOf[VarBinaryVector]

        // Each row becomes one chunk covering its whole array; a batch with zero rows emits
        // nothing.
        for (i <- 0 until root.getRowCount) {
          check()

          val b = v.get(i)
          out.accept(ByteChunk(b, 0, b.length))
        }
      }
    }

  /**
    * Adapts a reusable Arrow batch stream to the xstream Arrow consumption model.
    *
    * The view name selects whether the schema is derived from a records or a
    * bytes descriptor; the source root's fields must match that schema. Every
    * emitted batch wraps the source vectors under the derived schema.
    */
  def arrow(out: ArrowConsumer, view: String, check: () => Unit): BatchReceiver =
    new BatchReceiver {
      private var source: VectorSchemaRoot = null
      private var schema: org.apache.arrow.vector.types.pojo.Schema = null
      private var dictionaries: DictionaryProvider = null

      override def start(r: VectorSchemaRoot, d: DictionaryProvider, o: IpcOption): Unit = {
        check()

        source = r
        dictionaries = d
        schema = ArrowRepresentations.schema(
          if (view == "records") RecordsDescriptor(r.getSchema(), d) else BytesDescriptor()
        )

        // Throws IllegalArgumentException before out.start if the source fields differ from the
        // schema derived for the view.
        require(schema.getFields() == r.getSchema().getFields(), "view field mismatch")
        out.start(schema, d)
      }

      override def putNext(): Unit = {
        check()
        // Each batch gets a new wrapper over the same source vectors, using the source's row count
        // at this moment.
        out.accept(ArrowBatch(new VectorSchemaRoot(schema, source.getFieldVectors, source.getRowCount), dictionaries))
      }
    }

  /**
    * Reads an existing xstream view and delivers it to the supplied batch receiver.
    */
  def read(access: DatasetAccess, path: String, view: String, a: BufferAllocator, out: BatchReceiver,
      check: () => Unit
  ): Unit = {
    if (view == "records") scan(access, path, Scan(), a, out, check)
    else {
      require(view == "bytes", "unsupported stream view")

      consume(access.requireView(path, DataViews.Bytes).open(AllBytes, StreamContext(a, check)), a, out, check)
    }
  }

  /**
    * Executes a record scan and delivers the result to the supplied batch receiver.
    */
  def scan(access: DatasetAccess, path: String, selection: Scan, a: BufferAllocator, out: BatchReceiver,
      check: () => Unit
  ): Unit = consume(access.requireView(path, DataViews.Records).open(selection, StreamContext(a, check)), a, out, check)

  /**
    * Drains an [[ArrowDataStream]] into the supplied batch receiver.
    *
    * The delivered root is backed by the caller's allocator and reused across
    * batches. Buffers from a stream whose vectors share the caller allocator's
    * root are loaded directly; otherwise they are copied into the caller's
    * allocator first.
    */
  def consume(stream: ArrowDataStream, a: BufferAllocator, out: BatchReceiver,
      check: () => Unit
  ): Unit = {
    var root: VectorSchemaRoot = null

    try {
      stream.consume(new ArrowConsumer {
        override def start(schema: org.apache.arrow.vector.types.pojo.Schema, d: DictionaryProvider): Unit = {
          check()

          // The root is allocated once from the caller's allocator and refilled for every later
          // batch.
          root = VectorSchemaRoot.create(schema, a)
          out.start(root, d, IpcOption.DEFAULT)
        }

        override def accept(b: ArrowBatch): Unit = {
          check()

          val batch = new VectorUnloader(b.root).getRecordBatch()

          try {
            val loader = new VectorLoader(root)

            // Buffers whose allocator shares the caller allocator's root are loaded in place;
            // anything else is first copied into the caller's allocator so the delivered root
            // never depends on a foreign allocator tree.
            if (b.root.getFieldVectors.asScala.forall(_.getAllocator.getRoot == a.getRoot)) {
              loader.load(batch)
            } else {
              val copies = scala.collection.mutable.ArrayBuffer.empty[org.apache.arrow.memory.ArrowBuf]

              try {
                batch.getBuffers.asScala.foreach { buffer =>
                  // Only the readable range is copied, starting at the source reader index, and
                  // the writer index is set to that length so the loader sees the bytes as filled.
                  val copy = a.buffer(buffer.readableBytes())
                  copies += copy
                  copy.setBytes(0, buffer, buffer.readerIndex(), buffer.readableBytes())
                  copy.writerIndex(buffer.readableBytes())
                }

                val local = new org.apache.arrow.vector.ipc.message.ArrowRecordBatch(
                  batch.getLength,
                  batch.getNodes,
                  copies.asJava,
                  batch.getBodyCompression,
                  batch.getVariadicBufferCounts,
                  true
                )

                // The local batch is closed before the copies and the unloaded batch last, each in
                // a finally, so every buffer opened in this method is closed even if loading
                // throws.
                try loader.load(local)
                finally local.close()
              } finally copies.reverseIterator.foreach(_.close())
            }
          } finally batch.close()

          // The receiver sees the same reused root every time, so it must finish with the rows
          // before returning; the next batch overwrites them.
          out.putNext()
        }
      })

      // Reached only if the stream finishes without throwing; on an exception the receiver gets
      // neither this call nor error().
      out.completed()
    } finally {
      stream.close()
      // The root is still null if the stream failed or ended before start().
      if (root != null) root.close()
    }
  }
}
