/*
 * Builds, encodes and decodes the frames that carry port data between stream operators, and hands
 * them between threads. A start frame carries a JSON header with port, representation, format, an
 * optional structure and an optional Base64 Arrow schema, plus any dictionary bytes; `batch` turns
 * an Arrow root into stream bytes, and `receive` unwraps a one-row binary envelope. `FrameQueue`
 * passes frames from a producer, often started with `thread`, to a consumer, and both sides call
 * `StreamCancel.active()` between short waits.
 */
package xstream.execution

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.nio.channels.Channels
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.concurrent.{ArrayBlockingQueue, TimeUnit}
import org.apache.arrow.vector.dictionary.DictionaryProvider
import org.apache.arrow.vector.ipc.{ArrowStreamWriter, ReadChannel}
import org.apache.arrow.vector.ipc.message.MessageSerializer
import org.apache.arrow.vector.types.pojo.Schema
import org.apache.arrow.vector.{VarBinaryVector, VectorSchemaRoot}
import scala.jdk.CollectionConverters._
import xstream.data.{ArrowIpc, Data, PluginSchemas}

/** Bounded frame handoff; `None` marks the end. Waits in short polls so cancellation is checked. */
final class FrameQueue(cancel: StreamCancel) extends FrameSource {
  /**
   * Capacity two, so a producer blocks once two items wait unread; the `None` end marker also
   * takes a slot.
   */
  private val queue = new ArrayBlockingQueue[Option[OperatorFrame]](2)
  def put(f: OperatorFrame): Unit = offer(Some(f))
  def end(): Unit = offer(None)
  /**
   * Retries 100 ms offers until a slot frees, calling `cancel.active()` before each attempt.
   */
  private def offer(v: Option[OperatorFrame]): Unit = { cancel.active(); while (!queue.offer(v, 100L, TimeUnit.MILLISECONDS)) cancel.active() }
  /**
   * Polls every 100 ms with `cancel.active()` between polls; yields `Some(frame)`, or `None` once
   * `end()` has been queued.
   */
  @throws[InterruptedException]
  def next(): Option[OperatorFrame] = { cancel.active(); var v = queue.poll(100L, TimeUnit.MILLISECONDS); while (v == null) { cancel.active(); v = queue.poll(100L, TimeUnit.MILLISECONDS) }; v }
  def close(): Unit = {}
}

object StreamProtocol {
  /** Build the start frame of a port */
  def start(
    port: String,
    repr: String,
    format: String,
    s: Option[Schema] = None,
    structure: Option[JsonNode] = None,
    dictionaries: DictionaryProvider = null
  ) ={
    val h = Data.mapper.createObjectNode
      .put("type", "start")
      .put("port", port)
      .put("representation", repr)
      .put("format", format)
    structure.foreach(h.set[JsonNode]("structure", _))
    s.foreach { s =>
      h.put("schema", Base64.getEncoder().encodeToString(s.serializeAsMessage()))
    }
    val data =
      // Dictionary bytes are written only when a provider with at least one id is given; the
      // allocator comes from the first id's vector.
      if (dictionaries != null && !dictionaries.getDictionaryIds.isEmpty) {
        val allocator = dictionaries.lookup(dictionaries.getDictionaryIds.asScala.head)
          .getVector.getAllocator
        ArrowIpc.header(s.get, dictionaries, allocator)
      } else {
        Array.emptyByteArray
      }
    new OperatorFrame(
      Data.mapper.writeValueAsBytes(h),
      data)
  }

  /**
   * Reverses the schema part of `start` by Base64-decoding the header's "schema" field into an
   * Arrow schema message.
   */
  def schema(h: JsonNode): Schema = {
    MessageSerializer.deserializeSchema(new ReadChannel(Channels.newChannel(
      new ByteArrayInputStream(Base64.getDecoder().decode(h.path("schema").asText())))))
  }

  /** Serialize an Arrow batch as an Arrow stream */
  def batch(root: VectorSchemaRoot, dictionaries: DictionaryProvider = null): Array[Byte] = {
    val out = new ByteArrayOutputStream()
    val w = new ArrowStreamWriter(root, dictionaries, out)
    // start, writeBatch and end give a complete stream (schema, one batch, end marker), and the
    // bytes are copied out before the writer closes.
    try {
      w.start()
      w.writeBatch()
      w.end()
      out.toByteArray()
    } finally {
      w.close()
    }
  }

  /** Decode a frame from a one-row envelope batch */
  def receive(root: VectorSchemaRoot): OperatorFrame = {
    // The envelope must have exactly the fields of `PluginSchemas.bytes` and one row, whose first
    // cell holds the encoded frame.
    require(root.getSchema.getFields == PluginSchemas.bytes.getFields && root.getRowCount == 1,
      "invalid stream envelope")
    return OperatorFrames.decode(root.getVector(0).asInstanceOf[VarBinaryVector].get(0))
  }

  /**
   * Header holds only type and port; the port defaults to empty.
   */
  def frame(kind: String, port: String = "", data: Array[Byte] = Array.emptyByteArray) =
    new OperatorFrame(
      Data.mapper.createObjectNode
        .put("type", kind)
        .put("port", port).toString().getBytes(StandardCharsets.UTF_8),
      data)

  /** Get the header from the frame */
  def header(f: OperatorFrame) = Data.mapper.readTree(f.metadata)

  def rename(f: OperatorFrame, port: String, task: String = "") = {
    // Works on a deep copy so the source frame's header stays unchanged; the data array is reused
    // as is.
    val h = header(f).deepCopy[ObjectNode]()
    h.put("port", port)
    if (task.nonEmpty) {
      h.put("task", task)
    }
    new OperatorFrame(Data.mapper.writeValueAsBytes(h), f.data)
  }

  /** Run f on a daemon thread; failures go to cancel, and closing cancel interrupts the thread. */
  def thread(cancel: StreamCancel)(f: => Unit) = {
    val t = new Thread(() => {
      try {
        f
      } catch {
        case e: Throwable => {
          cancel.fail(e)
        }
      }
    }, "dacp-stream")
    // As a daemon the thread does not keep the JVM alive, and the closer added to `cancel`
    // interrupts it.
    t.setDaemon(true)
    cancel.add(new AutoCloseable {
      override def close(): Unit = {
        t.interrupt()
      }
    })
    t.start()
    t
  }
}

/**
 * `next` yields `None` at the end of the stream.
 */
trait FrameSource extends AutoCloseable {
  @throws[InterruptedException]
  def next(): Option[OperatorFrame]
}
