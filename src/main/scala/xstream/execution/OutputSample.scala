/*
 * Builds, trims, serializes and parses preview samples for output ports, which hold JSON object
 * rows or, for representation "bytes", raw bytes. Trimming re-measures the serialized JSON through
 * size, which serializes json's output, so limits apply to the encoded form rather than to raw
 * content. Read parses that form back and rejects anything over 64 KiB. Attach bounds samples port
 * by port against a shared 65536-byte budget.
 */
package xstream.execution

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.util.Base64

import xstream.execution.StructureInference.mapper

final case class PreviewLimits(maxRows: Int = 10, maxBytes: Int = 16384) {
  require(maxRows >= 1 && maxRows <= 100, "preview max_rows must be between 1 and 100")
  require(maxBytes >= 256 && maxBytes <= 65536, "preview max_bytes must be between 256 and 65536")
}

final case class OutputSample(representation: String, format: String,
  rows: Vector[JsonNode] = Vector.empty, data: Vector[Byte] = Vector.empty, truncated: Boolean = false) {
  require(representation.matches("[a-z][a-z0-9_-]*"), "invalid sample representation")
  require(format.nonEmpty && format.length <= 128, "invalid sample format")
  // Rows must be JSON objects and data must be empty unless the representation is "bytes", which
  // may carry only data.
  require(if (representation != "bytes") data.isEmpty && rows.forall(_.isObject) else rows.isEmpty,
    "invalid sample content")

  def bounded(limits: PreviewLimits): OutputSample = {
    var result = copy(rows = rows.take(limits.maxRows), data = data.take(limits.maxBytes),
      truncated = truncated || rows.size > limits.maxRows || data.size > limits.maxBytes)
    // shrink rows or bytes until the serialized sample fits the byte budget
    while (OutputSamples.size(result) > limits.maxBytes && (result.rows.nonEmpty || result.data.nonEmpty))
      result = if (result.representation != "bytes") result.copy(rows = result.rows.dropRight(1), truncated = true)
        else result.copy(data = result.data.take(math.max(0, result.data.size - (OutputSamples.size(result) -
          limits.maxBytes))), truncated = true)
    // Throws when even a sample with no rows or data is too large.
    require(OutputSamples.size(result) <= limits.maxBytes, "sample metadata exceeds byte budget")
    result
  }
}

object OutputSamples {
  import scala.jdk.CollectionConverters._
  def limits(n: JsonNode): PreviewLimits = {
    // Extra or missing keys are rejected. The ranges are then enforced by the PreviewLimits
    // constructor.
    require(n.isObject && n.fieldNames.asScala.toSet == Set("max_rows", "max_bytes"), "invalid preview limits")
    require(n.path("max_rows").isIntegralNumber && n.path("max_bytes").isIntegralNumber,
      "preview limits must be integers")
    PreviewLimits(n.path("max_rows").asInt, n.path("max_bytes").asInt)
  }
  def json(limits: PreviewLimits): JsonNode = mapper.createObjectNode()
    .put("max_rows", limits.maxRows).put("max_bytes", limits.maxBytes)
  def json(sample: OutputSample): JsonNode = {
    val out: ObjectNode = mapper.createObjectNode().put("representation", sample.representation)
      .put("format", sample.format).put("truncated", sample.truncated)
    if (sample.representation != "bytes") {
      val rows = out.putArray("rows")
      sample.rows.foreach(rows.add)
    } else out.put("data_base64", Base64.getEncoder.encodeToString(sample.data.toArray))
    out
  }
  def size(sample: OutputSample): Int = mapper.writeValueAsBytes(json(sample)).length
  def read(n: JsonNode): OutputSample = {
    val representation = n.path("representation").asText; val content = if (representation != "bytes") "rows" else "data_base64"
    // The content field is "data_base64" for "bytes" and "rows" for any other representation.
    require(n.isObject && n.fieldNames.asScala.toSet == Set("representation", "format", "truncated", content), "invalid output sample fields")
    require(n.path("truncated").isBoolean && n.path("format").isTextual, "invalid output sample")
    val sample =
      if (representation != "bytes") {
        // 100 matches the largest allowed maxRows.
        require(n.path("rows").isArray && n.path("rows").size <= 100, "too many sample rows")
        OutputSample(representation, n.path("format").asText, n.path("rows").elements.asScala.toVector,
          truncated = n.path("truncated").asBoolean)
      } else {
        require(n.path("data_base64").isTextual, "invalid byte sample")
        OutputSample(representation, n.path("format").asText,
          data = Base64.getDecoder.decode(n.path("data_base64").asText).toVector,
          truncated = n.path("truncated").asBoolean)
      }
    require(size(sample) <= 65536, "output sample exceeds 64 KiB"); sample
  }
  def attach(result: InferenceResult, samples: Map[String, OutputSample], limits: PreviewLimits): InferenceResult = {
    require(samples.keySet.subsetOf(result.outputs.keySet), "sample refers to an undeclared output port")
    // byte budget shared by all samples, handed out in port-name order
    var budget = 65536
    // Sorting by port name gives earlier ports first claim on the budget.
    val outputs = result.outputs.toVector.sortBy(_._1).map { case (port, d) =>
      // Once under 256 bytes remain, the smallest legal maxBytes, each later sample is dropped
      // rather than letting PreviewLimits throw.
      val sample = samples.get(port).filter(_ => budget >= 256).map(s => s.bounded(limits.copy(maxBytes = math.min(limits.maxBytes, budget))))
      // Deducts the serialized size, not the limit, so unused allowance passes to later ports.
      sample.foreach(s => budget -= size(s))
      port -> d.copy(sample = sample)
    }.toMap
    result.copy(outputs = outputs)
  }
}
