package xstream.runner

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.{ArrayNode, ObjectNode}
import org.apache.arrow.memory.BufferAllocator
import org.apache.arrow.vector.ipc.ArrowStreamReader
import org.apache.arrow.vector.UInt1Vector
import org.apache.arrow.vector.util.Text
import xstream.execution.{OperatorFrame, ResultSink, StreamProtocol}
import xstream.util.Json

import java.io.{ByteArrayInputStream, OutputStream, PrintStream}
import java.nio.charset.StandardCharsets
import java.time.temporal.TemporalAccessor
import java.util.Base64
import scala.jdk.CollectionConverters._
import scala.util.Using

/** Streams sink frames straight to an output stream.
  *
  * Data frames flow through in arrival order with no accumulation or reordering.
  * Frames of a "records" port arrive as Arrow IPC stream bytes, so they are decoded
  * here and emitted as one JSON object per record; every other representation is
  * emitted verbatim.
  *
  * When the attempt is discarded, the discard callback is invoked (see [[onDiscard]]).
  */
private[runner] final class StreamingOutputSink(
    allocator: BufferAllocator,
    output: OutputStream,
    discardOutput: Throwable => Unit
) extends ResultSink {

  /**
   * Keyed by port; a repeated "start" on the same port replaces the earlier representation.
   */
  private val representations = scala.collection.mutable.Map.empty[String, String]

  /**
   * Converts recursively, so nested maps and lists keep their shape; bytes become Base64 text and
   * temporals their toString form.
   */
  private def jsonValue(value: Any): JsonNode =
    value match {
      case null => Json.mapper.nullNode()
      case text: Text => Json.mapper.getNodeFactory.textNode(text.toString)
      case m: java.util.Map[_, _] =>
        val n = Json.obj()
        m.asScala.foreach { case (k, x) => n.set[JsonNode](k.toString, jsonValue(x)) }
        n
      case list: java.util.List[_] =>
        val n: ArrayNode = Json.mapper.createArrayNode()
        list.asScala.foreach(x => n.add(jsonValue(x)))
        n
      case temporal: TemporalAccessor => Json.mapper.getNodeFactory.textNode(temporal.toString)
      case bytes: Array[Byte] =>
        Json.mapper.getNodeFactory.textNode(Base64.getEncoder.encodeToString(bytes))
      case other => Json.mapper.valueToTree[JsonNode](other)
    }

  override def accept(frame: OperatorFrame): Unit = {
    val h = StreamProtocol.header(frame)
    val port = h.path("port").asText()
    h.path("type").asText() match {
      case "start" =>
        representations.update(port, h.path("representation").asText())
      case "data" =>
        // A data frame for a port with no recorded "start" (or any representation other than
        // "records") falls through to verbatim output.
        if (representations.get(port).contains("records")) {
          // Using.resource closes the reader even if decoding or writing throws, returning its
          // Arrow buffers to the allocator.
          Using.resource(new ArrowStreamReader(new ByteArrayInputStream(frame.data), allocator)) { reader =>
            while (reader.loadNextBatch()) {
              val root = reader.getVectorSchemaRoot
              var i = 0
              while (i < root.getRowCount) {
                val row = Json.obj()
                // A record is a JSON object keyed by vector name; if two vectors share a name, the
                // later one overwrites the earlier.
                root.getFieldVectors.asScala.foreach(v => row.set[JsonNode](v.getName, jsonValue(v match {
                  // getObject gives an unsigned byte back as a signed Byte.
                  case u: UInt1Vector => u.getObjectNoOverflow(i)
                  case _ => v.getObject(i)
                })))
                output.write(s"$row\n".getBytes(StandardCharsets.UTF_8))
                i += 1
              }
            }
          }
        } else {
          output.write(frame.data)
        }
        // Flushing per data frame makes each frame's output visible before the next arrives.
        output.flush()
      case _ => // Other frame types are ignored.
    }
  }

  // Frames already written belong to the discarded attempt; forget the port
  // representations and let the callback report the discard.
  override def onDiscard(cause: Throwable): Unit = {
    // Cleared so a retried attempt must send fresh "start" frames.
    representations.clear()
    discardOutput(cause)
  }

  override def onComplete(): Unit = output.flush()

  def close(): Unit = output.flush()
}

private[runner] object StreamingOutputSink {

  /** Streams output to `output`; on discard, a marker is written to `output` and
    * the cause is reported on `errors`.
    */
  def stdout(allocator: BufferAllocator, output: OutputStream, errors: PrintStream): StreamingOutputSink =
    new StreamingOutputSink(
      allocator,
      output,
      cause => {
        // Marker on its own line after any partial output.
        output.write("\n**** XSTREAM: ATTEMPT DISCARDED ****\n".getBytes(StandardCharsets.UTF_8))
        output.flush()
        // getMessage may be null, so a fixed fallback text is printed.
        errors.println(
          "Job attempt discarded; previously streamed stdout belongs to the failed attempt: " +
            Option(cause.getMessage).getOrElse("execution failed")
        )
      }
    )

}
