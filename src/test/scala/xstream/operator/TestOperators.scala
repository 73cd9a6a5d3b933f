package xstream.operator

import com.fasterxml.jackson.databind.JsonNode
import java.io.{InputStream, OutputStream}
import java.nio.charset.StandardCharsets.UTF_8
import org.apache.arrow.vector.{BigIntVector, VectorSchemaRoot}

/** Operators the tests pack into a jar and run in the runtime image. */
object Upper extends BytesOperator:
  def transform(chunk: Array[Byte], params: JsonNode): Array[Byte] = String(chunk, UTF_8).toUpperCase.getBytes(UTF_8)

object Reverse extends ByteStreamOperator:
  def transform(input: InputStream, output: OutputStream, params: JsonNode): Unit =
    output.write(input.readAllBytes().reverse)

/** Keeps the rows whose `population` is at least the `min` parameter (300000 without it). */
object Populous extends RecordsOperator:
  def previewOutputs(inputs: Map[String, xstream.execution.StreamDescriptor], params: JsonNode, limits: xstream.execution.PreviewLimits) = Map.empty
  def transform(batch: VectorSchemaRoot, params: JsonNode): Option[VectorSchemaRoot] =
    val population = batch.getVector("population").asInstanceOf[BigIntVector]
    val keep = (0 until batch.getRowCount).filter(i => population.get(i) >= params.path("min").asLong(300000))
    // Kept rows move up in place, so no new buffers outlive the batch.
    keep.zipWithIndex.foreach((from, to) => batch.getFieldVectors.forEach(v => v.copyFromSafe(from, to, v)))
    batch.setRowCount(keep.size)
    Option.when(keep.nonEmpty)(batch)

/** Two outputs: the input upper-cased and lower-cased. */
object Split extends TransformOperator:
  def inferOutputs(inputs: Map[String, xstream.execution.StreamDescriptor], params: JsonNode) = ???
  def previewOutputs(inputs: Map[String, xstream.execution.StreamDescriptor], params: JsonNode, limits: xstream.execution.PreviewLimits) = ???
  def process(ctx: OperatorContext): Unit =
    val (upper, lower) = (ctx.bytesOutput("upper", "csv"), ctx.bytesOutput("lower", "csv"))
    ctx.input("source").foreachBytes: chunk =>
      upper.write(String(chunk, UTF_8).toUpperCase.getBytes(UTF_8))
      lower.write(String(chunk, UTF_8).toLowerCase.getBytes(UTF_8))

/** Lists the input's lines as items of the `data` dataset. */
object Listing extends TransformOperator:
  def inferOutputs(inputs: Map[String, xstream.execution.StreamDescriptor], params: JsonNode) = ???
  def previewOutputs(inputs: Map[String, xstream.execution.StreamDescriptor], params: JsonNode, limits: xstream.execution.PreviewLimits) = ???
  def process(ctx: OperatorContext): Unit =
    val out = ctx.itemsOutput("result")
    val text = String(ctx.input("source").byteStream().readAllBytes(), UTF_8)
    text.linesIterator.filter(_.nonEmpty).foreach(name => out.write(xstream.data.ItemReference(s"context:/data/$name", name)))

/** Forwards the bytes of the item named by its first input item, read through the item socket. */
object Fetch extends TransformOperator:
  def inferOutputs(inputs: Map[String, xstream.execution.StreamDescriptor], params: JsonNode) = ???
  def previewOutputs(inputs: Map[String, xstream.execution.StreamDescriptor], params: JsonNode, limits: xstream.execution.PreviewLimits) = ???
  def process(ctx: OperatorContext): Unit =
    var items = Vector.empty[xstream.data.ItemReference]
    ctx.input("source").foreachItem(items :+= _)
    ctx.openItem(items.head, "bytes")(stream => ctx.forwardView("result", "bytes", stream, "csv"))

/** Stages its input in the sink workspace; publishes it on completion and removes it on discard. */
object Store extends SinkOperator:
  def inferOutputs(inputs: Map[String, xstream.execution.StreamDescriptor], params: JsonNode) = ???
  def previewOutputs(inputs: Map[String, xstream.execution.StreamDescriptor], params: JsonNode, limits: xstream.execution.PreviewLimits) = ???
  private def staged(ctx: OperatorContext) = ctx.sinkWorkspace.resolve(ctx.attemptId)
  def process(ctx: OperatorContext): Unit =
    java.nio.file.Files.write(staged(ctx), ctx.input("source").byteStream().readAllBytes())
  def onComplete(ctx: OperatorContext): Unit =
    java.nio.file.Files.move(staged(ctx), ctx.sinkWorkspace.resolve("published"))
  def onDiscard(ctx: OperatorContext, cause: Throwable): Unit =
    java.nio.file.Files.deleteIfExists(staged(ctx))

/** Breaks the frame protocol as its `mode` parameter says, or fails after a pause. */
object Faulty:
  def main(args: Array[String]): Unit =
    val out = System.out
    def frame(kind: String, port: String = "result") =
      val header = s"""{"type":"$kind","port":"$port","representation":"bytes","format":"binary"}""".getBytes(UTF_8)
      xstream.execution.OperatorFrames.write(out, xstream.execution.OperatorFrame(header, if kind == "data" then Array[Byte](1) else Array.emptyByteArray))
    String(java.nio.file.Files.readAllBytes(java.nio.file.Path.of(args(2))), UTF_8) match
      case m if m.contains("undeclared") => frame("start", "other"); frame("end", "other")
      case m if m.contains("early") => frame("data")
      case m if m.contains("unended") => frame("start")
      case m if m.contains("unread") => frame("start"); frame("end")
      case _ => Thread.sleep(3000); System.err.println("faulty operator gave up"); System.exit(1)

/** Fails while `context:/data/flag.txt` says "fail": it sends the first line, then waits until the flag changes. */
object Flaky extends TransformOperator:
  def inferOutputs(inputs: Map[String, xstream.execution.StreamDescriptor], params: JsonNode) = ???
  def previewOutputs(inputs: Map[String, xstream.execution.StreamDescriptor], params: JsonNode, limits: xstream.execution.PreviewLimits) = ???
  private def flag(ctx: OperatorContext) =
    var text = ""
    ctx.openItem("context:/data/flag.txt", "bytes", null)(_.consume(new xstream.data.ArrowConsumer:
      def start(schema: org.apache.arrow.vector.types.pojo.Schema, dictionaries: org.apache.arrow.vector.dictionary.DictionaryProvider) = ()
      def accept(batch: xstream.data.ArrowBatch) =
        text += String(batch.root.getVector(0).asInstanceOf[org.apache.arrow.vector.VarBinaryVector].get(0), UTF_8)))
    text.trim
  def process(ctx: OperatorContext): Unit =
    val text = ctx.input("source").byteStream().readAllBytes()
    val out = ctx.bytesOutput("result", "csv").byteStream()
    if flag(ctx) == "fail" then
      out.write(text.takeWhile(_ != '\n') :+ '\n'.toByte); out.flush()
      while flag(ctx) == "fail" do Thread.sleep(100)
      sys.error("flaky operator failed")
    out.write(text)

/** Reports the size of /tmp and the container's memory limit, in bytes. */
object Limits extends BytesOperator:
  def transform(chunk: Array[Byte], params: JsonNode): Array[Byte] =
    val memory = Seq("/sys/fs/cgroup/memory.max", "/sys/fs/cgroup/memory/memory.limit_in_bytes").map(java.nio.file.Path.of(_))
      .find(java.nio.file.Files.exists(_)).map(java.nio.file.Files.readString(_).trim).getOrElse("?")
    s"${java.io.File("/tmp").getTotalSpace} $memory\n".getBytes(UTF_8)
