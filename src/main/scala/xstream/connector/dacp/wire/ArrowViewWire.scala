/*
 * Moves dataset views across the Arrow Flight boundary in both directions. `json` parses
 * size-capped view metadata into a JSON object. `schema` opens a view with an empty selection and
 * aborts the stream as soon as the schema arrives. `send` pipes a selected view through
 * `BatchStreams` into a Flight server listener, running `check` before every put and on
 * completion. `consume` reads a client `FlightStream`, confirms the view tag carried in the schema
 * matches the expected one, then forwards every batch.
 */
package xstream.connector.dacp.wire

import com.fasterxml.jackson.databind.{DeserializationFeature, JsonNode}
import org.apache.arrow.flight.{FlightStream, FlightProducer}
import org.apache.arrow.memory.BufferAllocator
import org.apache.arrow.vector.VectorSchemaRoot
import org.apache.arrow.vector.dictionary.DictionaryProvider
import org.apache.arrow.vector.ipc.message.IpcOption
import org.apache.arrow.vector.types.pojo.Schema
import scala.util.control.ControlThrowable
import xstream.data._

/** Arrow Flight translation for the shared dataset-view boundary. */
object ArrowViewWire:
  def json(bytes: Array[Byte]): JsonNode =
    // The size cap is checked before any parsing, so oversized input is rejected without building
    // a tree.
    require(bytes.length <= DataViewSupports.MaxMetadataBytes, "view metadata too large")
    val n =
      // Trailing-token failure makes input such as `{} {}` an error instead of silently reading
      // only the first object.
      Data.mapper.reader().`with`(DeserializationFeature.FAIL_ON_TRAILING_TOKENS).readTree(bytes)
    // Empty input can yield null and arrays or scalars are non-objects; both are rejected here.
    require(n != null && n.isObject, "invalid view metadata")
    n

  def schema(
      support: DataViewSupport,
      access: DatasetAccess,
      path: String,
      a: BufferAllocator
  ): Schema =
    // Thrown from the consumer to stop the stream once the schema is known.
    object Complete extends ControlThrowable
    // Stays null if the stream ends without calling `start`, which the `require` below then
    // reports.
    var result: Schema = null
    val stream = access
      .requireView(path, support.kind)
      .open(support.selection(Data.mapper.createObjectNode()), StreamContext(a))
    try
      stream.consume(
        new ArrowConsumer:
          def start(s: Schema, d: DictionaryProvider): Unit =
            result = s
            throw Complete
          def accept(b: ArrowBatch): Unit = throw new IllegalStateException("missing schema")
      )
    catch case Complete => ()
    finally stream.close()
    require(result != null, "missing schema")
    result

  def send(
      support: DataViewSupport,
      access: DatasetAccess,
      path: String,
      selection: JsonNode,
      a: BufferAllocator,
      out: FlightProducer.ServerStreamListener,
      check: () => Unit
  ): Unit =
    // `check` goes into the `StreamContext` too, so the producing side can abort, not only the
    // listener callbacks.
    val stream = access.requireView(path, support.kind).open(support.selection(selection), StreamContext(a, check))
    BatchStreams.consume(
      stream,
      a,
      new BatchReceiver:
        def start(root: VectorSchemaRoot, d: DictionaryProvider, option: IpcOption): Unit =
          out.start(root, d, option)
        def putNext(): Unit =
          check()
          out.putNext()
        override def completed(): Unit =
          check()
          out.completed()
      ,
      check
    )

  def consume(
      reader: FlightStream,
      view: String,
      out: ArrowConsumer,
      check: () => Unit
  ): Unit =
    check()
    val schema = reader.getSchema
    val s = ArrowStreamMetadata.view(schema)
    // A stream with no view tag is accepted only when `view` is null; otherwise the tags must be
    // equal.
    require(if s == null then view == null else s == view, "unexpected stream view")
    out.start(schema, reader.getDictionaryProvider)
    while
      // Running before every `next()` lets cancellation stop the loop between batches; the loop
      // ends when `next()` returns false.
      check()
      reader.next()
    do out.accept(ArrowBatch(reader.getRoot, reader.getDictionaryProvider))
