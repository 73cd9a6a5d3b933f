/*
 * Serves item reads over a Unix-domain socket in the given directory: a background thread accepts
 * connections and hands each to a pool of four threads, turning away callers beyond that with an
 * error reply. Each connection sends one JSON request, which becomes an InputBinding opened as a
 * FrameSource, and the frames it yields are re-encoded as one Arrow IPC stream on the same socket.
 * Replies come in a fixed order: an ok object (or an error if setup fails), then the Arrow stream,
 * then a complete object. Close stops accepting, closes open connections, waits for the threads
 * and removes the socket file.
 */
package xstream.engine

import java.io._
import java.net.{StandardProtocolFamily, UnixDomainSocketAddress}
import java.nio.channels.{Channels, ServerSocketChannel, SocketChannel}
import java.nio.file.{Files, Path}
import java.util
import java.util.concurrent.{RejectedExecutionException, SynchronousQueue, ThreadFactory, ThreadPoolExecutor, TimeUnit}
import org.apache.arrow.memory.BufferAllocator
import org.apache.arrow.vector.dictionary.{Dictionary, DictionaryProvider}
import org.apache.arrow.vector.ipc.{ArrowStreamReader, ArrowStreamWriter}
import org.apache.arrow.vector.types.pojo.Schema
import org.apache.arrow.vector.{VarBinaryVector, VectorLoader, VectorSchemaRoot, VectorUnloader}
import xstream.data.{ArrowStreamMetadata, Data, PluginSchemas}
import xstream.execution.{FrameSource, ItemReadProtocol, ItemSourceParameters, StreamCancel, StreamProtocol}
import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

final class ItemReadService(
  directory: Path,
  allocator: BufferAllocator,
  parent: StreamCancel,
  open: (InputBinding, StreamCancel) => FrameSource
) extends AutoCloseable {
  private val socket = directory.resolve(ItemReadProtocol.SocketName)
  private val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
  /**
   * Open connections are tracked so close can close them and unblock any serve call waiting on a
   * read or write.
   */
  private val connections = util.concurrent.ConcurrentHashMap.newKeySet[SocketChannel]
  @volatile private var closed = false
  server.bind(UnixDomainSocketAddress.of(socket))
  /**
   * With four core and four maximum threads and a SynchronousQueue, nothing is queued: a fifth
   * concurrent connection is rejected at once instead of waiting.
   */
  private val pool = ThreadPoolExecutor(
    4,
    4,
    0L,
    TimeUnit.MILLISECONDS,
    SynchronousQueue[Runnable](),
    new ThreadFactory {
      override def newThread(r: Runnable): Thread =
        val t = Thread(r, "xstream-item-read")
        t.setDaemon(true)
        t
    }
  )
  private val worker = Thread(() => {
    while !closed do
      try
        // Once close has closed the server, accept throws, and because closed is already true the
        // failure is ignored and the loop ends.
        val channel = server.accept()
        connections.add(channel)
        try pool.execute(new Runnable {
          override def run(): Unit =
            try serve(channel)
            catch { case NonFatal(_) => }
            finally
              connections.remove(channel)
              channel.close()
        })
        catch
          // A rejected connection gets an ok=false reply written from the accept thread and is
          // closed there, since no pool thread owns it.
          case _: RejectedExecutionException =>
            try ItemReadProtocol.write(
              DataOutputStream(Channels.newOutputStream(channel)),
              Data.mapper.createObjectNode().put("ok", false).put("error", "concurrent Item read limit reached")
            )
            finally
              connections.remove(channel)
              channel.close()
      catch
        // An accept failure while still open fails the parent stream, and the loop keeps
        // accepting.
        case NonFatal(e) if !closed => parent.fail(e)
        case NonFatal(_)            =>
  }, "xstream-item-access")

  worker.setDaemon(true)
  worker.start()

  private def serve(channel: SocketChannel): Unit =
    // The token's check only consults the parent's state and otherwise reports no cancellation,
    // sharing the parent's remaining time.
    val token = StreamCancel(() => { parent.checkState(); false }, parent.remainingSeconds)
    val out = DataOutputStream(Channels.newOutputStream(channel))
    // Set once the ok reply is sent; after that Arrow bytes may be on the wire, so later errors
    // cannot be reported in-band and the connection is simply closed.
    var started = false
    try
      parent.active()
      val n = ItemReadProtocol.read(DataInputStream(Channels.newInputStream(channel)))
      require(n.isObject, "Item access request must be an object")
      val params = Data.mapper.convertValue(n, classOf[util.LinkedHashMap[String, Object]])
      val uri = ItemSourceParameters.address(params)
      val view = ItemSourceParameters.view(params)
      val query = ItemSourceParameters.query(params)
      val selection = ItemSourceParameters.selection(params)
      val binding = InputBinding(Some(uri), view = view, scan = query, selection = selection)
      val source = token.add(open(binding, token))
      try
        val first = source.next().getOrElse(throw IllegalArgumentException("missing Item stream header"))
        val h = StreamProtocol.header(first)
        require(h.path("type").asText == "start", "invalid Item stream header")
        val repr = h.path("representation").asText
        // The bytes representation uses a fixed plugin schema; the others take their schema from
        // the start header.
        val rawSchema = if repr == "bytes" then PluginSchemas.bytes else StreamProtocol.schema(h)
        val schema = if Set("bytes", "records")(repr) then ArrowStreamMetadata.schema(rawSchema, repr, Data.mapper.createObjectNode()) else rawSchema
        val root = VectorSchemaRoot.create(schema, allocator)
        // A non-empty header payload is read as an Arrow stream meant to carry only dictionaries.
        val header = Option.when(first.data.nonEmpty)(ArrowStreamReader(ByteArrayInputStream(first.data), allocator))
        // Points at the current batch's reader while it is written, otherwise at the header's dictionaries.
        var dictionary: DictionaryProvider = header.orNull
        // The writer is built once, so this provider forwards lookups to whichever reader the
        // dictionary variable points at.
        val dictionaries = new DictionaryProvider:
          override def lookup(id: Long): Dictionary =
            if dictionary == null then null else dictionary.lookup(id)
          override def getDictionaryIds(): util.Set[java.lang.Long] =
            if dictionary == null then util.Collections.emptySet() else dictionary.getDictionaryIds()
        // Closing the writer must not close the socket stream, only flush it.
        val ipcOutput = new FilterOutputStream(out):
          override def write(bytes: Array[Byte], offset: Int, length: Int): Unit =
            this.out.write(bytes, offset, length)
          override def close(): Unit = flush()
        val writer = ArrowStreamWriter(root, dictionaries, ipcOutput)
        try
          // Loading reads the header's dictionary messages; finding a record batch as well is an
          // error.
          header.foreach(r => require(!r.loadNextBatch(), "invalid Item dictionary header"))
          ItemReadProtocol.write(out, Data.mapper.createObjectNode().put("ok", true))
          started = true
          writer.start()
          var ended = false
          while !ended do
            token.active()
            val f = source.next().getOrElse(throw IllegalArgumentException("truncated Item stream"))
            StreamProtocol.header(f).path("type").asText match
              case "end" => ended = true
              case "data" =>
                if repr == "bytes" then
                  root.clear()
                  root.allocateNew()
                  // Each data frame becomes a one-row batch, so a 10-byte frame is written as a
                  // batch of row count 1 holding those 10 bytes.
                  root.getVector(0).asInstanceOf[VarBinaryVector].setSafe(0, f.data)
                  root.setRowCount(1)
                  writer.writeBatch()
                else
                  val reader = ArrowStreamReader(ByteArrayInputStream(f.data), allocator)
                  try
                    // Each batch frame must match the declared logical schema and hold exactly one
                    // batch, the second half checked after writing.
                    require(ArrowStreamMetadata.logical(reader.getVectorSchemaRoot.getSchema) == ArrowStreamMetadata.logical(schema) && reader.loadNextBatch(), "invalid Item batch")
                    val batch = VectorUnloader(reader.getVectorSchemaRoot).getRecordBatch()
                    try VectorLoader(root).load(batch)
                    finally batch.close()
                    // Pointing at this reader before writeBatch lets the writer emit this batch's
                    // dictionaries; the finally restores the header's.
                    dictionary = reader
                    writer.writeBatch()
                    require(!reader.loadNextBatch(), "multiple Item batches")
                  finally
                    dictionary = header.orNull
                    reader.close()
              case _ => throw IllegalArgumentException("unexpected Item stream event")
          writer.end()
          // Cancellation is checked once more before the stream is reported complete, and before
          // the source is closed: closing it interrupts its worker, which is no cancellation.
          token.active()
        finally
          try writer.close()
          finally
            try root.close()
            finally header.foreach(_.close())
      finally source.close()
      // Flushing puts the whole Arrow stream on the socket before the complete marker follows it.
      out.flush()
      ItemReadProtocol.write(out, Data.mapper.createObjectNode().put("complete", true))
    catch
      case NonFatal(e) if !started =>
        // Messages are cut to 4096 characters, and a null message falls back to the exception's
        // class name.
        try ItemReadProtocol.write(out, Data.mapper.createObjectNode().put("ok", false).put("error", Option(e.getMessage).getOrElse(e.getClass.getSimpleName).take(4096)))
        catch { case NonFatal(_) => }
      case NonFatal(_) =>
    finally token.close()

  override def close(): Unit =
    // The closed flag makes close run its steps once and also tells the accept loop to stop.
    if !closed then
      closed = true
      server.close()
      connections.asScala.foreach(_.close())
      pool.shutdownNow()
      worker.interrupt()
      worker.join(5000L)
      pool.awaitTermination(5L, TimeUnit.SECONDS)
      // Removing the socket file lets a later service bind the same path again.
      Files.deleteIfExists(socket)
}
