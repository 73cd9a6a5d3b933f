package xstream.data

import java.io.{ByteArrayOutputStream, InputStream, OutputStream}
import java.nio.ByteBuffer
import java.nio.channels.{Channels, SeekableByteChannel, WritableByteChannel}
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import org.apache.arrow.vector.{VectorLoader, VectorSchemaRoot, VectorUnloader}
import org.apache.arrow.vector.dictionary.{Dictionary, DictionaryProvider}
import org.apache.arrow.vector.ipc._
import org.apache.arrow.vector.types.pojo.{Field, Schema}
import scala.jdk.CollectionConverters._

object ArrowIpc {

  /** Returns all dictionary ids under a schema. */
  private def dictionaryIds(schema: Schema): java.util.Set[java.lang.Long] = {
    val ids = new java.util.HashSet[java.lang.Long]()

    def visit(f: Field): Unit = {
      // Child fields are visited too, so dictionaries on nested fields are found.
      if (f.getDictionary ne null) ids.add(f.getDictionary.getId)
      f.getChildren.asScala.foreach(visit)
    }

    schema.getFields.asScala.foreach(visit)
    ids
  }

  /** Stream writer that can write the schema and the schema's dictionaries
    * before any batch.
    */
  private class StreamWriter(root: VectorSchemaRoot, provider: DictionaryProvider, output: WritableByteChannel)
    extends ArrowStreamWriter(root, provider, output) {

    def initialize(): Unit = {
      start()
      ensureDictionariesWritten(provider, dictionaryIds(root.getSchema))
    }
  }

  /** File writer that can write the schema and dictionaries up front, like StreamWriter. */
  private class FileWriter(root: VectorSchemaRoot, provider: DictionaryProvider, output: WritableByteChannel)
    extends ArrowFileWriter(root, provider, output) {

    def initialize(): Unit = {
      start()
      ensureDictionariesWritten(provider, dictionaryIds(root.getSchema))
    }
  }

  /** Produces the encapsulated IPC header for a schema and its dictionaries. */
  def header(
      schema: Schema,
      dictionaries: DictionaryProvider,
      allocator: org.apache.arrow.memory.BufferAllocator
  ): Array[Byte] = {
    val root = VectorSchemaRoot.create(schema, allocator)
    val output = new ByteArrayOutputStream()
    val writer = new StreamWriter(root, dictionaries, Channels.newChannel(output))

    try {
      writer.initialize()
      // The result holds the schema message, then its dictionary batches, then the end-of-stream
      // marker.
      writer.end()
      output.toByteArray
    } finally {
      try writer.close()
      finally root.close()
    }
  }

  /** Reads the Arrow IPC streaming format. */
  def readStream(input: InputStream, context: StreamContext): ArrowDataStream =
    read(() => new ArrowStreamReader(input, context.allocator), context, () => input.close())

  /** Reads the seekable Arrow IPC file format. */
  def readFile(input: SeekableByteChannel, context: StreamContext): ArrowDataStream =
    read(() => new ArrowFileReader(input, context.allocator), context, () => input.close())

  private def read(open: () => ArrowReader, context: StreamContext, closeInput: () => Unit): ArrowDataStream =
    new ArrowDataStream {
      private val closed = new AtomicBoolean(false)
      private val used = new AtomicBoolean(false)
      @volatile private var reader: ArrowReader = _

      // Order of checks: the consumer's activity, then the context, then this stream's own closed
      // flag.
      private def check(active: () => Unit): Unit = {
        active()
        context.check()
        if (closed.get) throw new CancellationException("stream closed")
      }

      override def consume(out: ArrowConsumer): Unit = {
        // The compareAndSet lets only one call consume the stream, even across threads.
        require(!closed.get && used.compareAndSet(false, true), "stream closed or already consumed")

        val stream = ArrowDataStream.scoped { (consumer, active) =>
          check(active)
          reader = open()
          val root = reader.getVectorSchemaRoot
          // With dictionaries in the schema, the first batch is loaded before start
          // so the reader's dictionaries are filled in.
          val first =
            if (dictionaryIds(root.getSchema).isEmpty) None
            else {
              check(active)
              Some(reader.loadNextBatch())
            }

          consumer.start(root.getSchema, reader)
          // The batch read ahead is passed on only if one existed, and always after start.
          if (first.contains(true)) consumer.accept(ArrowBatch(root, reader))

          // Some(false) means the stream has no batches, so the loop is skipped; None means no
          // batch was read ahead and the loop reads them all.
          if (!first.contains(false)) {
            var more = true
            while (more) {
              check(active)
              more = reader.loadNextBatch()
              if (more) consumer.accept(ArrowBatch(root, reader))
            }
          }
        }

        try stream.consume(out)
        finally {
          stream.close()
          // Closing here releases the reader and input even when the consumer throws. Only the
          // consuming thread releases the reader, so its buffers are never freed while in use.
          try close()
          finally if (reader ne null) reader.close()
        }
      }

      override def close(): Unit =
        if (closed.compareAndSet(false, true)) {
          // Only the input is closed here, which also ends a read blocked on it; a reader, which
          // owns the input too, is released by consume when it ends.
          closeInput()
        }
    }

  /** Writes the Arrow IPC streaming format. */
  def writeStream(stream: ArrowDataStream, output: OutputStream, context: StreamContext): Unit =
    write(stream, Channels.newChannel(output), context, file = false)

  /** Writes the seekable Arrow IPC file format. */
  def writeFile(stream: ArrowDataStream, output: WritableByteChannel, context: StreamContext): Unit =
    write(stream, output, context, file = true)

  private def write(
      stream: ArrowDataStream,
      output: WritableByteChannel,
      context: StreamContext,
      file: Boolean
  ): Unit = {
    // Arrow writers close the channel they are given; this one leaves the caller's output open.
    val borrowed =
      new WritableByteChannel {
        override def write(buffer: ByteBuffer): Int = output.write(buffer)
        override def isOpen: Boolean = output.isOpen
        override def close(): Unit = ()
      }

    var root: VectorSchemaRoot = null
    var writer: ArrowWriter = null
    var ended = false
    var currentDictionaries: DictionaryProvider = null
    // The writer is built once, in start, but dictionaries can change with each batch. This
    // provider forwards to whichever provider is current. Before any provider is set, it reports
    // none.
    val dictionaries = new DictionaryProvider {
      override def lookup(id: Long): Dictionary =
        if (currentDictionaries eq null) null else currentDictionaries.lookup(id)
      override def getDictionaryIds: java.util.Set[java.lang.Long] =
        if (currentDictionaries eq null) Collections.emptySet()
        else currentDictionaries.getDictionaryIds
    }

    try {
      stream.consume(new ArrowConsumer {
        override def start(schema: Schema, initialDictionaries: DictionaryProvider): Unit = {
          currentDictionaries = initialDictionaries
          context.check()
          root = VectorSchemaRoot.create(schema, context.allocator)

          if (file) {
            val w = new FileWriter(root, dictionaries, borrowed)
            writer = w
            w.initialize()
          } else {
            val w = new StreamWriter(root, dictionaries, borrowed)
            writer = w
            w.initialize()
          }
        }

        override def accept(batch: ArrowBatch): Unit = {
          context.check()
          currentDictionaries = batch.dictionaries

          val copy =
            // Any vector from another allocator tree causes the whole batch to be copied into
            // context.allocator before its buffers are loaded into root.
            if (batch.root.getFieldVectors.asScala.exists(_.getAllocator.getRoot ne context.allocator.getRoot))
              Some(batch.copyTo(context.allocator))
            else None

          val readable = copy.map(_.batch).getOrElse(batch)
          try {
            // When a copy was made, the writer must look up the copy's dictionaries, not the
            // source batch's.
            currentDictionaries = readable.dictionaries
            val record = new VectorUnloader(readable.root).getRecordBatch
            try new VectorLoader(root).load(record)
            finally record.close()

            writer.writeBatch()
            // Clearing releases the loaded buffers before the next batch is loaded into the same
            // root.
            root.clear()
          } finally copy.foreach(_.close())
        }
      })

      context.check()
      writer.end()
      ended = true
    } finally {
      // The nested finally blocks close the writer, then root, then the stream. Each close still
      // runs if an earlier one throws. Closing a writer also ends its output, so the writer is
      // closed only after a complete write: a cut-off output gets no end marker or footer.
      try if ((writer ne null) && ended) writer.close()
      finally {
        try if (root ne null) root.close()
        finally stream.close()
      }
    }
  }
}
