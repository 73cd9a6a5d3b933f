/*
 * Connects operator implementations to a host that drives them either by command-line arguments or
 * through callbacks. For a given input set and params, inference is asked for the output
 * descriptors and, optionally, preview samples; processing reads Arrow IPC inputs listed in a
 * manifest and writes start, data and end frames for each declared output. Three abstract bases
 * adapt per-chunk byte transforms, per-batch record transforms and whole-stream byte transforms to
 * that contract. OperatorContext holds the shared state: inputs must be drained in lexical port
 * order, every output must be declared before any data is written, and finish must succeed before
 * close.
 */
package xstream.operator

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.fasterxml.jackson.databind.node.ObjectNode
import xstream.data.{ArrowBatch, ArrowConsumer, ArrowDataStream, BytesDescriptor, ItemReference, ItemReferences, ArrowIpc, ArrowRepresentations, ArrowStreamMetadata, PluginSchemas}
import xstream.execution.{InferenceRequest, InferenceResult, ItemReadProtocol, OperatorFrame, OperatorFrames, OutputSample, OutputSamples, PreviewLimits, StreamDescriptor, StructureInference}
import org.apache.arrow.memory.RootAllocator
import org.apache.arrow.vector.{VarBinaryVector, VectorSchemaRoot}
import org.apache.arrow.vector.dictionary.DictionaryProvider
import org.apache.arrow.vector.ipc.{ArrowStreamReader, ArrowStreamWriter}
import org.apache.arrow.vector.types.pojo.Schema
import java.io._
import java.net.URI
import java.nio.file.{Files, Path}
import java.util.Base64
import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

trait Operator {
  def inferOutputs(inputs: Map[String, StreamDescriptor], params: JsonNode): InferenceResult
  def previewOutputs(inputs: Map[String, StreamDescriptor], params: JsonNode, limits: PreviewLimits): Map[String, OutputSample]
  def process(context: OperatorContext): Unit

  /**
   * The first argument selects the mode: "infer" or "infer-worker" runs inference with this
   * operator's preview, a SinkOperator goes to SinkRunner, and anything else runs process through
   * OperatorRunner.run.
   */
  final def main(args: Array[String]): Unit =
    // The Set is used as a predicate, so only an exact match of the first argument selects
    // inference; an empty argument array falls through to processing.
    if (args.headOption.exists(Set("infer","infer-worker")))
      OperatorRunner.infer(args, preview = previewOutputs)(inferOutputs)
    else this match {
      case sink: SinkOperator => SinkRunner.run(sink, args)
      case _ => OperatorRunner.run(args)(process)
    }
}

/** Marker for source operators. */
trait SourceOperator extends Operator

trait TransformOperator extends Operator

/** Operator that also receives completion and discard callbacks. */
trait SinkOperator extends Operator {
  def onComplete(context: OperatorContext): Unit
  def onDiscard(context: OperatorContext, cause: Throwable): Unit
}

/** Base for byte-preserving and byte-changing operators. */
abstract class BytesOperator extends TransformOperator {
  /**
   * Called once per input chunk in process and once on the bounded sample in preview. The returned
   * bytes are split again into 64 KiB data chunks by Output.write.
   */
  def transform(chunk: Array[Byte], params: JsonNode): Array[Byte]
  /** Format of emitted chunks. */
  def outputFormat: String = "binary"

  final def inferOutputs(inputs: Map[String, StreamDescriptor], params: JsonNode): InferenceResult = {
    require(inputs.keySet == Set("source"), "expected source input")
    // An empty representation set means upstream has not declared its representation, so it is
    // accepted; otherwise "bytes" must be among the declared representations.
    require(inputs("source").representations.isEmpty || inputs("source").representations("bytes"), "bytes input required")
    InferenceResult(Map("result" -> StreamDescriptor(Set("bytes"), Set(outputFormat), None, "known")))
  }
  override def previewOutputs(
      inputs: Map[String, StreamDescriptor],
      params: JsonNode,
      limits: PreviewLimits
  ): Map[String, OutputSample] = {
    // A missing input or sample throws here; OperatorRunner.evaluate turns that failure into a
    // "sample_unavailable" warning instead of failing the inference.
    val sample = inputs.get("source").flatMap(_.sample)
      .getOrElse(throw new IllegalArgumentException("Upstream sample unavailable: source"))
    require(sample.representation == "bytes", "bytes sample required")
    // The sample is bounded before the transform and the result is bounded again, so a transform
    // that expands its input still fits the preview limits.
    val result = transform(sample.bounded(limits).data.toArray, params).toVector
    Map("result" -> OutputSample(
      "bytes",
      outputFormat,
      data = result,
      truncated = sample.truncated
    ).bounded(limits))
  }

  final def process(ctx: OperatorContext): Unit = {
    val out = ctx.bytesOutput("result", outputFormat)
    // Each input row is transformed and written on its own; chunk boundaries follow the input
    // rows, not the content.
    ctx.input("source").foreachBytes(chunk => out.write(transform(chunk, ctx.params)))
  }
}

/** Emits Arrow records and propagates explicit schema transformations. */
abstract class RecordsOperator extends TransformOperator {
  /**
   * Override this when transform changes columns; process declares the output with this schema,
   * and Output.write rejects any batch whose schema differs from it.
   */
  def outputSchema(input: Schema, params: JsonNode): Schema = input
  final def inferOutputs(inputs: Map[String, StreamDescriptor], params: JsonNode): InferenceResult = {
    require(inputs.keySet == Set("source"), "expected source input")
    val input = inputs("source"); require(input.representations.isEmpty || input.representations("records"), "records input required")
    val schema = input.schema.map(s => outputSchema(s, params))
    // When upstream has no schema, the output schema cannot be derived either, so the status is
    // "unknown" rather than "known".
    InferenceResult(Map("result" -> StreamDescriptor(Set("records"), Set("arrow"), schema, if (schema.nonEmpty) "known" else "unknown")))
  }
  /** Returning None only filters the current batch. */
  def transform(batch: VectorSchemaRoot, params: JsonNode): Option[VectorSchemaRoot]
  final def process(ctx: OperatorContext): Unit = {
    val in = ctx.input("source")
    // Reading in.schema opens the reader but does not consume it, so the output can be declared
    // before iteration starts. Upstream dictionaries are passed on so dictionary-encoded columns
    // remain readable downstream.
    val out = ctx.recordsOutput("result", outputSchema(in.schema, ctx.params), dictionaries = in.dictionaries)
    // The root handed to transform belongs to the reader and is reloaded for the next batch.
    // Batches for which transform returns None are dropped.
    in.foreachRecords(root => transform(root, ctx.params).foreach(out.write))
  }
}

/** Transforms the source bytes as one stream. */
abstract class ByteStreamOperator extends TransformOperator {
  /**
   * Receives the whole source as one stream and writes to a buffered output; the output is flushed
   * by finish and needs no closing here.
   */
  def transform(input: InputStream, output: OutputStream, params: JsonNode): Unit
  def outputFormat: String = "binary"
  final def inferOutputs(inputs: Map[String, StreamDescriptor], params: JsonNode) = {
    require(inputs.keySet == Set("source"), "expected source input")
    require(inputs("source").representations.isEmpty || inputs("source").representations("bytes"), "bytes input required")
    InferenceResult(Map("result" -> StreamDescriptor(Set("bytes"), Set(outputFormat), None, "known")))
  }
  override def previewOutputs(
      inputs: Map[String, StreamDescriptor],
      params: JsonNode,
      limits: PreviewLimits
  ): Map[String, OutputSample] = {
    val sample = inputs.get("source").flatMap(_.sample)
      .getOrElse(throw new IllegalArgumentException("Upstream sample unavailable: source"))
    require(sample.representation == "bytes", "bytes sample required")
    // A local exception used only to stop the transform once the preview has enough output; other
    // exceptions still propagate.
    object Full extends RuntimeException
    val data = new ByteArrayOutputStream()
    var truncated = sample.truncated
    val output = new OutputStream {
      def write(byte: Int): Unit = {
        // The check comes before the write, so data holds at most maxBytes bytes. With maxBytes =
        // 4, the fifth byte marks the sample truncated and aborts. Array writes go through this
        // method too, because OutputStream's default array write calls write(int) once per byte.
        if (data.size >= limits.maxBytes) { truncated = true; throw Full }
        data.write(byte)
      }
    }
    try transform(
      new ByteArrayInputStream(sample.bounded(limits).data.toArray),
      output,
      params
    ) catch { case Full => () }
    Map("result" -> OutputSample(
      "bytes",
      outputFormat,
      data = data.toByteArray.toVector,
      truncated = truncated
    ).bounded(limits))
  }

  final def process(ctx: OperatorContext): Unit = {
    // If transform returns without reading the input to its end, the input is closed without being
    // counted as consumed, and finish later fails its "all inputs must be consumed" check.
    val output = ctx.bytesOutput("result", outputFormat).byteStream()
    val input = ctx.input("source").byteStream()
    try transform(input, output, ctx.params)
    finally input.close()
  }
}

/** Adapts the standalone infer and operator protocol to an implementation. */
object OperatorRunner {
  type PreviewMethod = (Map[String, StreamDescriptor], JsonNode, PreviewLimits) => Map[String, OutputSample]

  /**
   * Inference failures propagate unchanged; only failures inside the preview are caught and turned
   * into a warning diagnostic appended to the result, using a fixed message when the error has
   * none.
   */
  private def evaluate(
      request: InferenceRequest,
      method: (Map[String, StreamDescriptor], JsonNode) => InferenceResult,
      preview: PreviewMethod
  ) = {
    val result = method(request.inputs, request.params)
    request.preview.map { limits =>
      try OutputSamples.attach(result, preview(request.inputs, request.params, limits), limits)
      catch {
        case NonFatal(error) =>
          result.copy(diagnostics = result.diagnostics :+
            xstream.execution.InferenceDiagnostic(
              "warning",
              "sample_unavailable",
              Option(error.getMessage).getOrElse("Sample unavailable")
            ))
      }
    }.getOrElse(result)
  }
  def infer(
      args: Array[String],
      out: OutputStream = System.out,
      preview: PreviewMethod
  )(method: (Map[String, StreamDescriptor], JsonNode) => InferenceResult): Unit = {
    // Worker mode takes a request FIFO and a response FIFO and serves many requests. Opening a
    // named pipe blocks until the peer opens it, so the peer must open the two pipes in this same
    // order: request first, then response.
    if (args.headOption.contains("infer-worker")) {
      require(args.length == 3, "expected infer-worker REQUEST_FIFO RESPONSE_FIFO")
      val input = new DataInputStream(Files.newInputStream(Path.of(args(1))))
      try {
        val output = new DataOutputStream(Files.newOutputStream(Path.of(args(2))))
        try inferWorker(input, output, preview)(method) finally output.close()
      } finally input.close()
    } else {
      require(args.length == 2 && args(0) == "infer", "expected infer REQUEST_JSON")
      val path = Path.of(args(1))
      // The file size is checked before the file is read, so an oversized request is never loaded
      // into memory.
      require(Files.size(path) <= StructureInference.MaxBytes, "inference request too large")
      val request = StructureInference.request(
        StructureInference.mapper.readTree(Files.readAllBytes(path))
      )
      // Console.withOut sends anything the implementation prints through scala.Console to stderr,
      // so out carries only the JSON result.
      val result = scala.Console.withOut(System.err)(evaluate(request, method, preview))
      val bytes = StructureInference.mapper.writeValueAsBytes(StructureInference.json(result))
      require(bytes.length <= StructureInference.MaxBytes, "inference result too large")
      out.write(bytes)
      out.flush()
    }
  }

  /**
   * Length-prefixed framing: a four-byte zero is written first as a ready signal. Each request is
   * then a big-endian Int length followed by that many JSON bytes, and each response uses the same
   * framing.
   */
  def inferWorker(
      in: DataInputStream,
      out: DataOutputStream,
      preview: PreviewMethod
  )(method: (Map[String, StreamDescriptor], JsonNode) => InferenceResult): Unit = {
    out.writeInt(0)
    out.flush()
    // End of stream is checked only on the first byte of a length prefix, so a clean EOF between
    // requests ends the loop. An EOF anywhere else throws from readUnsignedByte or readFully.
    var first = in.read()
    while (first >= 0) {
      // The bytes are assembled big-endian: 00 00 01 2C gives 300. A first byte of 0x80 or above
      // makes the value negative, which the following require rejects along with zero.
      val length = first << 24 | in.readUnsignedByte() << 16 |
        in.readUnsignedByte() << 8 | in.readUnsignedByte()
      // A failing require throws out of the loop and ends the worker; there is no per-request
      // error response.
      require(length > 0 && length <= StructureInference.MaxBytes, "inference request exceeds limits")
      val raw = new Array[Byte](length)
      in.readFully(raw)
      val request = StructureInference.request(StructureInference.mapper.readTree(raw))
      val result = scala.Console.withOut(System.err)(evaluate(request, method, preview))
      val response = StructureInference.mapper.writeValueAsBytes(StructureInference.json(result))
      require(response.length <= StructureInference.MaxBytes, "inference result too large")
      out.writeInt(response.length)
      out.write(response)
      out.flush()
      first = in.read()
    }
  }

  def runStreams(
      directory: Path,
      params: Path,
      inputs: Map[String, InputStream],
      emit: OperatorFrame => Unit
  )(process: OperatorContext => Unit): Unit = {
    // Frames go to emit, so the null OutputStream only receives flushes from byte streams.
    val ctx = new OperatorContext(
      directory,
      params,
      OutputStream.nullOutputStream(),
      inputs,
      Some(emit)
    )
    // finish runs only when process returns normally, so end frames are never sent after a
    // failure; close always runs to release readers and memory.
    try { scala.Console.withOut(System.err)(process(ctx)); ctx.finish() }
    finally ctx.close()
  }

  /** Streams Arrow-native inputs and outputs through external batch handoffs. */
  def runBatches(
      directory: Path,
      params: Path,
      inputs: Map[String, OperatorBatchInput],
      streams: Map[String, InputStream],
      emit: OperatorFrame => Unit,
      batches: (String, ArrowBatch) => Unit
  )(process: OperatorContext => Unit): Unit = {
    // Named batch inputs bypass IPC decoding, other inputs are read from streams, and output data
    // goes to the batches callback instead of data frames; start and end frames still go through
    // emit.
    val ctx = new OperatorContext(
      directory,
      params,
      OutputStream.nullOutputStream(),
      streams,
      Some(emit),
      inputs,
      Some(batches)
    )
    try { scala.Console.withOut(System.err)(process(ctx)); ctx.finish() }
    finally ctx.close()
  }

  /**
   * Standalone mode writes all frames to out, which is stdout by default; the operator's own
   * console output goes to stderr so it cannot corrupt the frame stream.
   */
  def run(args: Array[String], out: OutputStream = System.out)(process: OperatorContext => Unit): Unit = {
    require(args.length == 3 && args(0) == "operator", "expected operator INPUT PARAMS")
    val ctx = new OperatorContext(Path.of(args(1)), Path.of(args(2)), out)
    try { scala.Console.withOut(System.err) { process(ctx) }; ctx.finish() } finally ctx.close()
  }
}

/**
 * Common reader interface shared by ArrowStreamReader-backed inputs and inputs supplied as
 * external batches. The root it returns is reused and reloaded by each loadNextBatch call.
 */
trait OperatorBatchInput extends AutoCloseable {
  def getVectorSchemaRoot: VectorSchemaRoot
  def loadNextBatch(): Boolean
  def dictionaries: DictionaryProvider
}

/**
 * Construction reads and checks params and manifest.json in directory and throws if either is
 * malformed. Frames go to emit when it is given and to out otherwise; batchInputs and batchOutput
 * replace IPC decoding and data frames for the ports and outputs they cover.
 */
final class OperatorContext(
    directory: Path,
    paramsFile: Path,
    out: OutputStream,
    inputStreams: Map[String, InputStream] = Map.empty,
    emit: Option[OperatorFrame => Unit] = None,
    batchInputs: Map[String, OperatorBatchInput] = Map.empty,
    batchOutput: Option[(String, ArrowBatch) => Unit] = None
) extends AutoCloseable {
  private val mapper = new ObjectMapper()
  val params: JsonNode = mapper.readTree(Files.readAllBytes(paramsFile))
  // Anything other than a JSON object is rejected, including an empty file.
  require(params != null && params.isObject, "params must be a JSON object")
  private val manifest = mapper.readTree(Files.readAllBytes(directory.resolve("manifest.json")))
  require(manifest != null && manifest.isArray, "manifest must be an array")
  private val entries = manifest.elements.asScala.toVector
  // A manifest entry without a "port" field yields an empty name, which validName rejects.
  require(
    entries.forall(e => validName(e.path("port").asText())) &&
      entries.map(_.path("port").asText()).distinct.size == entries.size,
    "invalid or duplicate input port"
  )
  /**
   * Every Arrow buffer this context creates comes from this allocator, which close releases last.
   */
  private val allocator = new RootAllocator()
  /**
   * The sorted port names fix the order in which inputs must be consumed; index points at the next
   * port in this order.
   */
  private val names = entries.map(_.path("port").asText()).sorted
  def inputNames: Vector[String] = names

  def attemptId: String =
    // Read from the environment on every call; a missing variable throws only when the value is
    // asked for.
    sys.env.getOrElse("XSTREAM_ATTEMPT_ID", throw new IllegalStateException("missing attempt identity"))

  def jobId: String =
    sys.env.getOrElse("XSTREAM_JOB_ID", throw new IllegalStateException("missing Job identity"))

  /** Scratch directory for sinks, created on first use and private to this context. */
  lazy val sinkWorkspace: Path = Files.createTempDirectory("xstream-sink-")

  // Inputs are consumed one at a time in lexical port order.
  private var index = 0
  /**
   * Set on the first data write; after that no new output can be declared.
   */
  private var writing = false
  private var finished = false
  private var closed = false
  private val opened = scala.collection.mutable.Map[String, Input]()
  /**
   * Insertion order is kept, so end frames follow the order in which outputs were declared.
   */
  private val outputs = scala.collection.mutable.LinkedHashMap[String, Output]()

  /**
   * One leading letter or underscore, then up to 127 letters, digits, underscores or hyphens:
   * "out-1" passes, "1out" and "" fail.
   */
  private def validName(s: String) = s.matches("[A-Za-z_][A-Za-z0-9_-]{0,127}")
  /**
   * Called by every public operation, so a thread interrupt surfaces as a CancellationException at
   * the next call. isInterrupted leaves the interrupt flag set.
   */
  private def active(): Unit = {
    require(!closed && !finished, "operator context ended")
    if (Thread.currentThread.isInterrupted)
      throw new java.util.concurrent.CancellationException
  }
  /**
   * Builds a JSON header with type and port. A start frame also carries representation, format and
   * the Base64 Arrow schema, plus a structure descriptor for views other than bytes and records.
   */
  private def frame(
      kind: String,
      port: String,
      data: Array[Byte] = Array.emptyByteArray,
      repr: String = "",
      format: String = "",
      schema: Option[Schema] = None,
      dictionaries: DictionaryProvider = null
  ): Unit = {
    active()
    val h = mapper.createObjectNode().put("type", kind).put("port", port)
    if (kind == "start") {
      h.put("representation", repr).put("format", format)
      schema.foreach { s =>
        h.put("schema", Base64.getEncoder.encodeToString(s.serializeAsMessage))
        if (!Set("bytes","records")(repr))
          h.set[JsonNode](
            "structure",
            ArrowStreamMetadata.descriptor(s).deepCopy[ObjectNode]()
              .put("view", repr)
              .put("version", 1)
          )
      }
    }
    // A start frame with dictionaries carries an Arrow IPC header instead of the given data.
    val payload =
      // Records outputs with dictionaries need the dictionary batches before any data, so their
      // start frame payload becomes an IPC header built from schema and dictionaries.
      if (kind == "start" && dictionaries != null && !dictionaries.getDictionaryIds.isEmpty)
        ArrowIpc.header(schema.get, dictionaries, allocator)
      else data
    val event = OperatorFrame(mapper.writeValueAsBytes(h), payload)
    emit match {
      case Some(send) => send(event)
      case None => OperatorFrames.write(out, event)
    }
  }
  def input(name: String): Input = {
    active()
    require(names.contains(name), "unknown input port")
    // Repeated calls return the same Input, so its consumed and iterating state persists across
    // calls; find cannot fail because the name was checked against names.
    opened.getOrElseUpdate(name, new Input(name, entries.find(_.path("port").asText() == name).get))
  }
  private def output(
      name: String,
      repr: String,
      format: String,
      schema: Option[Schema],
      dictionaries: DictionaryProvider = null
  ) = {
    active()
    // Output names follow the same rules as input port names, and each may be declared only once.
    require(validName(name) && !outputs.contains(name), "invalid or duplicate output port")
    require(!writing, "declare all outputs before writing data")
    // The start frame is sent before the output is registered, so a failed send leaves the name
    // free.
    val value = new Output(name, repr, schema, dictionaries); frame("start", name, repr = repr, format = format, schema = schema, dictionaries = dictionaries)
    outputs(name) = value
    value
  }
  def bytesOutput(name: String, format: String = "binary") = output(name, "bytes", format, None)
  def recordsOutput(name: String, schema: Schema, format: String = "arrow",
      dictionaries: DictionaryProvider = null) =
    output(name, "records", format, Some(schema), dictionaries)
  /**
   * single selects the schema whose metadata Output reads to enforce exactly one reference.
   */
  def itemsOutput(name: String, single: Boolean = false) = output(
    name,
    "items",
    "items",
    Some(if (single) ItemReferences.singleSchema else ItemReferences.schema)
  )
  /**
   * Declares the output only when the stream delivers its schema, using that schema for non-bytes
   * views. Bytes views must match the plugin bytes fields and are written one row at a time; other
   * named views must carry matching view metadata. The format defaults to the view name, and the
   * stream is closed even on failure.
   */
  def forwardView(
      name: String,
      view: String,
      stream: ArrowDataStream,
      format: String = ""
  ): Unit = {
    var target: Output = null
    try stream.consume(new ArrowConsumer {
      def start(schema: Schema, dictionaries: DictionaryProvider): Unit = {
        if (view == "bytes")
          require(schema.getFields == PluginSchemas.bytes.getFields, "invalid bytes view")
        else if (view != "records")
          require(ArrowStreamMetadata.view(schema) == view, "view metadata mismatch")
        val actualFormat = if (format.nonEmpty) format else view
        target = output(
          name,
          view,
          actualFormat,
          if (view == "bytes") None else Some(schema),
          dictionaries
        )
      }
      def accept(batch: ArrowBatch): Unit = {
        active()
        if (view == "bytes") {
          val vector = batch.root.getVector(0).asInstanceOf[VarBinaryVector]
          // Each row goes through Output.write, so rows longer than 64 KiB are split again.
          for (row <- 0 until batch.root.getRowCount) target.write(vector.get(row))
        } else target.write(batch.root)
      }
    }) finally stream.close()
  }
  def openItem[A](item: ItemReference, view: String, selection: JsonNode = null)(
      f: ArrowDataStream => A
  ): A = {
    active()
    // XSTREAM_ITEM_SOCKET overrides the default socket inside directory.
    val socket = Option(System.getenv("XSTREAM_ITEM_SOCKET")).map(Path.of(_)).getOrElse(directory.resolve(ItemReadProtocol.SocketName))
    val stream = ItemReadProtocol.open(socket, item.uri, view, selection, allocator)
    // The stream is closed as soon as f returns, so f must finish using it and must not return it.
    try f(stream) finally stream.close()
  }

  def openItem[A](uri: String, view: String, selection: JsonNode)(
      f: ArrowDataStream => A
  ): A = openItem(ItemReference(uri, URI.create(uri).getPath.split('/').last), view, selection)(f)

  private[operator] def finish(): Unit = {
    // Only after every input has reached end of stream can outputs be completed.
    active(); require(index == names.size, "all inputs must be consumed to Arrow EOS")
    // Buffered byte streams are flushed before validation and end frames, so their remaining data
    // precedes each end frame.
    outputs.values.foreach(_.flushStream())
    outputs.values.foreach(_.validateComplete())
    // finished is set only after the end frames, because frame calls active(), which would fail
    // once finished is true.
    outputs.keys.foreach(p => frame("end", p)); finished = true
  }

  /**
   * Idempotent. Reader failures are collected: the first is kept, later ones are attached as
   * suppressed, and the first is rethrown once the allocator has been closed.
   */
  def close(): Unit = if (!closed) {
    closed = true; var failure: Throwable = null
    outputs.values.foreach(_.closeBuffers())
    opened.values.foreach { i =>
      try i.closeReader() catch { case NonFatal(e) =>
        if (failure == null) failure = e else failure.addSuppressed(e) }
    }
    // The allocator is closed last, after output buffers and input readers have released the
    // memory they took from it.
    try allocator.close() catch { case NonFatal(e) =>
      if (failure == null) failure = e else failure.addSuppressed(e) }
    if (failure != null) throw failure
  }

  /**
   * Construction fails for any representation other than bytes, records or items, so input()
   * rejects such ports immediately.
   */
  final class Input private[OperatorContext](val name: String, entry: JsonNode) {
    val representation = entry.path("representation").asText()
    val format = entry.path("format").asText()
    require(Set("bytes","records","items")(representation), "unsupported input representation")
    private var reader: OperatorBatchInput = null
    private var consumed = false
    /**
     * Set when iteration starts and never cleared, so a failed pass cannot be retried on the same
     * input.
     */
    private var iterating = false

    private def open(): OperatorBatchInput = {
      active(); require(!consumed && !iterating, "input already consumed or being read")
      if (reader == null) {
        // A batch input registered for this port is used as is; otherwise the IPC stream comes
        // from inputStreams or from the manifest's file in directory.
        reader = batchInputs.getOrElse(name, {
        val relative = Path.of(entry.path("file").asText())
        // The file name must be one plain component other than "." or "..", so the resolved path
        // stays directly inside directory.
        require(!relative.isAbsolute && relative.getNameCount == 1 && relative.toString != ".." && relative.toString != ".", "invalid input filename")
        val raw = new FilterInputStream(
          inputStreams.getOrElse(name, Files.newInputStream(directory.resolve(relative)))
        ) { override def available() = 0 }
        val ipc = new ArrowStreamReader(raw, allocator)
        try {
          // Reading the schema here makes a bad IPC header fail immediately, and the catch then
          // closes the reader.
          ipc.getVectorSchemaRoot
          new OperatorBatchInput {
            def getVectorSchemaRoot = ipc.getVectorSchemaRoot
            def loadNextBatch() = ipc.loadNextBatch()
            // ArrowStreamReader is itself a DictionaryProvider, so the reader serves as its own
            // dictionary source.
            def dictionaries = ipc
            def close() = ipc.close()
          }
        } catch { case t: Throwable => ipc.close(); throw t }
      })
        // These schema checks apply to external batch inputs as well as decoded IPC inputs.
        if (representation == "bytes")
          require(reader.getVectorSchemaRoot.getSchema.getFields == PluginSchemas.bytes.getFields, "invalid bytes schema")
        if (representation == "items") ItemReferences.validateSchema(reader.getVectorSchemaRoot.getSchema)
      }
      reader
    }
    /**
     * schema and dictionaries open the reader without consuming it, so they work before iteration
     * but throw once the input has been consumed.
     */
    def schema = open().getVectorSchemaRoot.getSchema
    def dictionaries = open().dictionaries

    /**
     * consumed is set and index advanced only when the loop reaches end of stream without an
     * exception. The reader is closed in every case, so a failure leaves the port unconsumed and
     * finish then rejects the run.
     */
    private def foreachBatch(f: VectorSchemaRoot => Unit): Unit = {
      require(index < names.size && names(index) == name,
        "consume inputs once in lexical port order")
      val r = open()
      iterating = true
      try {
        // The interruption check runs before each batch load, so cancellation takes effect between
        // batches.
        while ({ active(); r.loadNextBatch() }) f(r.getVectorSchemaRoot)
        consumed = true
        index += 1
      } finally {
        r.close()
        reader = null
      }
    }

    /**
     * Flattens the rows of the bytes vector into one pull-based stream. Reaching end of stream
     * counts the input as consumed and advances index; closing the stream earlier does not.
     */
    def byteStream(): InputStream = {
      require(representation == "bytes", "bytes input required")
      require(index < names.size && names(index) == name,
        "consume inputs once in lexical port order")
      val r = open()
      iterating = true
      new InputStream {
        private var chunk = Array.emptyByteArray
        private var position = 0
        private var row = 0
        private var eof = false
        private var closed = false

        private def readable(): Unit = {
          if (closed) throw new IOException("input stream closed")
          active()
        }
        private def advance(): Boolean = {
          readable()
          // The loop skips zero-length rows and empty batches. Rows "" and "ab" yield 'a', then
          // 'b', then end of stream once no batch remains.
          while (!eof && position == chunk.length) {
            val root = r.getVectorSchemaRoot
            if (row < root.getRowCount) {
              val vector = root.getVector(0).asInstanceOf[VarBinaryVector]
              require(!vector.isNull(row), "null bytes chunk")
              chunk = vector.get(row); row += 1; position = 0
            } else if (r.loadNextBatch()) row = 0
            else {
              eof = true
              consumed = true
              index += 1
              closeReader()
            }
          }
          !eof
        }
        override def read(): Int =
          // Masking maps the signed byte into 0..255, keeping -1 free for end of stream.
          if (!advance()) -1 else { val value = chunk(position) & 0xff; position += 1; value }
        override def read(bytes: Array[Byte], offset: Int, length: Int): Int = {
          java.util.Objects.checkFromIndexSize(offset, length, bytes.length)
          readable()
          // A zero-length read returns 0 even at end of stream; otherwise at most the rest of the
          // current chunk is copied, so one call never spans two rows.
          if (length == 0) 0
          else if (!advance()) -1
          else {
            val count = math.min(length, chunk.length - position)
            System.arraycopy(chunk, position, bytes, offset, count)
            position += count
            count
          }
        }
        // Closing is idempotent; later reads throw IOException.
        override def close(): Unit = if (!closed) { closed = true; closeReader() }
      }
    }

    def foreachRecords(f: VectorSchemaRoot => Unit) = {
      require(representation == "records", "records input required")
      foreachBatch(f)
    }
    def foreachBytes(f: Array[Byte] => Unit) = {
      require(representation == "bytes", "bytes input required")
      foreachBatch { r =>
        val v = r.getVector(0).asInstanceOf[VarBinaryVector]
        // Null rows are rejected rather than passed to f.
        for (i <- 0 until r.getRowCount) { require(!v.isNull(i), "null bytes chunk"); f(v.get(i)) }
      }
    }
    def foreachItem(f: ItemReference => Unit) = {
      require(representation == "items", "items input required")
      foreachBatch { root =>
        // ItemReferences.read decodes each row as the loop visits it.
        for (i <- 0 until root.getRowCount) f(ItemReferences.read(root, i))
      }
    }

    /** Closes the open reader, if any. */
    private[OperatorContext] def closeReader(): Unit =
      if (reader != null) { reader.close(); reader = null }
  }

  final class Output private[OperatorContext](
      val name: String,
      repr: String,
      schema: Option[Schema],
      dictionaries: DictionaryProvider
  ) {
    /**
     * Single-row root reused for every bytes chunk in batch mode, created on first use and
     * released by closeBuffers.
     */
    private var byteRoot: VectorSchemaRoot = null
    private var itemRows = 0L
    /**
     * An items output is single when its schema descriptor has cardinality "one"; validateComplete
     * and write(root) then require exactly one row overall.
     */
    private val singleItem = repr == "items" &&
      schema.exists(s => ArrowStreamMetadata.descriptor(s).path("cardinality").asText() == "one")

    private[OperatorContext] def validateComplete(): Unit =
      if (singleItem) require(itemRows == 1L, "single Item output requires exactly one reference")

    /**
     * Without a batch callback each chunk becomes a data frame. With one, the shared root is
     * cleared and refilled for every chunk, so its contents after send belong to the next chunk.
     */
    private def emitBytes(bytes: Array[Byte]): Unit = batchOutput match {
      case None => frame("data", name, bytes)
      case Some(send) =>
        if (byteRoot == null)
          byteRoot = VectorSchemaRoot.create(ArrowRepresentations.schema(BytesDescriptor()), allocator)
        byteRoot.clear()
        byteRoot.allocateNew()
        byteRoot.getVector(0).asInstanceOf[VarBinaryVector].setSafe(0, bytes)
        byteRoot.setRowCount(1)
        send(name, ArrowBatch(byteRoot))
    }

    private[OperatorContext] def closeBuffers(): Unit =
      if (byteRoot != null) { byteRoot.close(); byteRoot = null }

    def write(item: ItemReference): Unit = {
      active(); require(repr == "items", "items output required")
      val root = VectorSchemaRoot.create(schema.get, allocator)
      // Builds a one-row root per reference and sends it through write(root), so the single-item
      // count applies; the root is closed after the write.
      try { root.allocateNew(); ItemReferences.write(root, 0, item); root.setRowCount(1); write(root) } finally root.close()
    }
    def write(bytes: Array[Byte]): Unit = {
      active(); require(repr == "bytes", "bytes output required")
      writing = true
      // Splits into 64 KiB chunks: 150000 bytes become 65536, 65536 and 18928. An empty array
      // emits nothing but still sets writing.
      bytes.grouped(64 * 1024).foreach(emitBytes)
    }
    private var stream: OutputStream = null
    private var streamClosed = false

    /** Streams bounded bytes chunks; close finishes only this logical stream. */
    def byteStream(): OutputStream = {
      active(); require(repr == "bytes", "bytes output required")
      // One stream per output; later calls return the same instance, even after it has been
      // closed.
      if (stream == null) {
        // Unbuffered sink under the buffer. Single-byte writes go through Output.write, and array
        // writes are copied into chunks of at most 64 KiB.
        val sink = new OutputStream {
          private var closed = false
          private def open(): Unit = {
            if (closed) throw new IOException("output stream closed")
            active()
          }
          def write(value: Int): Unit = { open(); Output.this.write(Array(value.toByte)) }
          override def write(bytes: Array[Byte], offset: Int, length: Int): Unit = {
            open()
            java.util.Objects.checkFromIndexSize(offset, length, bytes.length)
            var start = offset
            while (start < offset + length) {
              val end = start + math.min(64 * 1024, offset + length - start)
              emitBytes(java.util.Arrays.copyOfRange(bytes, start, end))
              writing = true
              start = end
            }
          }
          // In callback modes out is a null stream, so flush only checks that the stream is still
          // open.
          override def flush(): Unit = { open(); out.flush() }
          // Closing ends only this stream and sends no end frame; end frames come from finish.
          override def close(): Unit = closed = true
        }
        // A 64 KiB buffer collects small writes; BufferedOutputStream passes writes of at least
        // its buffer size straight to the sink. writing is set as soon as bytes are buffered,
        // which blocks later output declarations even before anything is emitted.
        stream = new BufferedOutputStream(sink, 64 * 1024) {
          override def write(value: Int): Unit = {
            if (streamClosed) throw new IOException("output stream closed")
            active(); writing = true; super.write(value)
          }
          override def write(bytes: Array[Byte], offset: Int, length: Int): Unit = {
            if (streamClosed) throw new IOException("output stream closed")
            active(); writing = true; super.write(bytes, offset, length)
          }
          override def close(): Unit = if (!streamClosed) {
            // super.close flushes the buffer into the sink; streamClosed is set even when that
            // flush fails.
            try super.close() finally streamClosed = true
          }
        }
      }
      stream
    }

    private[OperatorContext] def flushStream(): Unit =
      // Closed streams are skipped because closing already flushed their buffer.
      if (stream != null && !streamClosed) stream.flush()

    def write(root: VectorSchemaRoot): Unit = {
      // The batch schema must equal the declared schema exactly; bytes outputs never accept roots.
      active(); require(repr != "bytes" && schema.contains(root.getSchema), "output schema mismatch")
      if (repr == "items") {
        // Rows are counted before sending, so a second reference on a single-item output fails
        // before it is written.
        itemRows += root.getRowCount
        if (singleItem) require(itemRows <= 1L, "single Item output cannot contain multiple references")
      }
      writing = true
      batchOutput match {
        // In batch mode the caller's root is passed directly together with the output's
        // dictionaries.
        case Some(send) => send(name, new ArrowBatch(root, dictionaries))
        case None =>
          val bytes = new ByteArrayOutputStream()
          val writer = new ArrowStreamWriter(root, dictionaries, bytes)
          // In frame mode each batch becomes a complete IPC stream with schema, dictionaries, one
          // batch and end marker, carried in a single data frame.
          try { writer.start(); writer.writeBatch(); writer.end(); frame("data", name, bytes.toByteArray) } finally writer.close()
      }
    }
  }
}
