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
