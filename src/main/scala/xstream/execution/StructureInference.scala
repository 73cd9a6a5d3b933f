/*
 * Converts stream-inference metadata between Jackson JSON trees and Scala case classes, checking
 * shape on both sides. Reading runs request or result, then ports, then descriptor. At each step
 * fields checks the allowed and required keys. The case class constructors then enforce the
 * remaining invariants with require. Writing mirrors reading and sorts port names and string sets,
 * so their output order is deterministic.
 */
package xstream.execution

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import java.io.ByteArrayInputStream
import java.util.Base64
import org.apache.arrow.vector.ipc.message.MessageSerializer
import org.apache.arrow.vector.types.pojo.Schema

import scala.jdk.CollectionConverters.*

/**
  * Structure of an Engine block's stream, known before input data is available.
  */
final case class StreamDescriptor(
    representations: Set[String],
    formats: Set[String] = Set.empty,
    schema: Option[Schema] = None,
    certainty: String = "unknown",
    structure: Option[JsonNode] = None,
    sample: Option[OutputSample] = None,
) {
  // Certainty takes only these two values; any other text rejects the descriptor.
  require(Set("known", "unknown")(certainty), "invalid inference certainty")
  require(
    representations.forall(_.matches("[a-z][a-z0-9_-]*")),
    "invalid representation",
  )
  // A known descriptor must name at least one representation, while an unknown one may be entirely
  // empty.
  require(
    certainty != "known" || representations.nonEmpty,
    "known descriptor needs a representation",
  )
  // A schema is allowed only when records is the sole representation, so Set("records", "text")
  // with a schema fails.
  require(
    schema.isEmpty || representations == Set("records"),
    "Arrow schema requires records representation",
  )
  // Known plus exactly Set("records") demands a schema; unknown records may omit it.
  require(
    certainty != "known" || representations != Set("records") || schema.nonEmpty,
    "known records need a schema",
  )
  require(structure.forall(_.isObject), "structure must be an object")
  // The sample's representation must be one of the declared representations.
  require(
    sample.forall(s => representations(s.representation)),
    "sample representation must match output",
  )
}

final case class InferenceDiagnostic(severity: String, code: String, message: String) {
  require(
    Set("error", "warning")(severity) && code.nonEmpty && message.nonEmpty,
    "invalid inference diagnostic",
  )
}

/** Self-contained JSON request for output inference. */
final case class InferenceRequest(
    inputs: Map[String, StreamDescriptor],
    params: JsonNode,
    preview: Option[PreviewLimits] = None,
) {
  require(params != null && params.isObject, "inference params must be an object")
}

final case class InferenceResult(
    outputs: Map[String, StreamDescriptor],
    diagnostics: Vector[InferenceDiagnostic] = Vector.empty,
) {
  /**
   * Warnings alone pass. With two error diagnostics whose messages are "a" and "b", this throws
   * IllegalArgumentException with "requirement failed: a; b".
   */
  def requireValid(): Unit = require(
    !diagnostics.exists(_.severity == "error"),
    diagnostics.filter(_.severity == "error").map(_.message).mkString("; "),
  )
}

/** JSON wire codecs for inference metadata; malformed input fails with an IllegalArgumentException. */
object StructureInference {
  val mapper = ObjectMapper()
  val MaxBytes = 1 << 20

  /**
   * Allows a letter or underscore followed by up to 127 letters, digits, underscores or hyphens,
   * so names are 1 to 128 characters; "9x" is rejected.
   */
  def port(name: String): Unit =
    require(name.matches("[A-Za-z_][A-Za-z0-9_-]{0,127}"), "invalid inference port")

  /**
   * Rejects unknown keys and missing required keys; a key present with a JSON null value still
   * counts as present.
   */
  private def fields(
      n: JsonNode,
      allowed: Set[String],
      required: Set[String],
  ): Unit = {
    require(n != null && n.isObject, "inference value must be an object")
    val keys = n.fieldNames.asScala.toSet
    require(
      keys.subsetOf(allowed) && required.subsetOf(keys),
      "invalid inference fields",
    )
  }

  def descriptor(n: JsonNode): StreamDescriptor = {
    fields(
      n,
      Set(
        "representations",
        "formats",
        "schema",
        "certainty",
        "structure",
        "sample",
      ),
      Set("representations", "formats", "certainty"),
    )
    // Duplicates are checked on the vector before conversion, because the Set would silently drop
    // them; ["a","a"] fails.
    def strings(key: String): Set[String] = {
      val v = n.path(key)
      require(
        v.isArray && v.elements.asScala.forall(_.isTextual),
        s"$key must be a string array",
      )
      val xs = v.elements.asScala.map(_.asText()).toVector
      require(xs.distinct.size == xs.size, s"duplicate $key")
      xs.toSet
    }
    // A JSON null schema or structure is treated as absent. A schema string is base64 of an Arrow
    // IPC schema message, and bad base64 throws IllegalArgumentException from the decoder.
    StreamDescriptor(
      strings("representations"),
      strings("formats"),
      Option(n.get("schema")).filterNot(_.isNull).map { v =>
        require(v.isTextual, "schema must be base64 Arrow IPC")
        val bytes = Base64.getDecoder.decode(v.asText())
        MessageSerializer.deserializeSchema(
          org.apache.arrow.vector.ipc
            .ReadChannel(java.nio.channels.Channels.newChannel(ByteArrayInputStream(bytes)))
        )
      },
      n.path("certainty").asText(),
      Option(n.get("structure")).filterNot(_.isNull),
      Option(n.get("sample")).map(OutputSamples.read),
    )
  }

  /**
   * Formats are written even when empty, so the output always carries the three keys that
   * descriptor requires and round-trips.
   */
  def json(d: StreamDescriptor): JsonNode = {
    val n = mapper.createObjectNode().put("certainty", d.certainty)
    val r = n.putArray("representations")
    d.representations.toVector.sorted.foreach(r.add)
    val f = n.putArray("formats")
    d.formats.toVector.sorted.foreach(f.add)
    d.schema.foreach(s => n.put("schema", Base64.getEncoder.encodeToString(s.serializeAsMessage())))
    d.structure.foreach(n.set[JsonNode]("structure", _))
    d.sample.foreach(s => n.set[JsonNode]("sample", OutputSamples.json(s)))
    n
  }

  /**
   * Caps input at 128 entries and validates each name before parsing its descriptor; the first bad
   * entry aborts the whole map.
   */
  def ports(n: JsonNode): Map[String, StreamDescriptor] = {
    require(
      n != null && n.isObject && n.size <= 128,
      "inference ports must be a mapping of at most 128 ports",
    )
    n.fields.asScala
      .map { e =>
        port(e.getKey)
        e.getKey -> descriptor(e.getValue)
      }
      .toMap
  }

  def portsJson(ps: Map[String, StreamDescriptor]): JsonNode = {
    val n = mapper.createObjectNode()
    require(ps.size <= 128, "too many inference ports")
    // Each name is validated as it is written, so an invalid key fails here rather than producing
    // unreadable JSON.
    ps.toVector.sortBy(_._1).foreach { case (p, d) => port(p); n.set[JsonNode](p, json(d)) }
    n
  }

  def request(n: JsonNode): InferenceRequest = {
    // Params are passed through as given; the InferenceRequest constructor rejects anything that
    // is not an object.
    fields(n, Set("inputs", "params", "preview"), Set("inputs", "params"))
    InferenceRequest(
      ports(n.path("inputs")),
      n.path("params"),
      Option(n.get("preview")).map(OutputSamples.limits),
    )
  }

  def json(r: InferenceRequest): JsonNode = {
    val n = mapper.createObjectNode()
    n.set[JsonNode]("inputs", portsJson(r.inputs))
    n.set[JsonNode]("params", r.params)
    r.preview.foreach(p => n.set("preview", OutputSamples.json(p)))
    n
  }

  def result(n: JsonNode): InferenceResult = {
    // Both keys are mandatory, and diagnostics must be an array of at most 128 entries.
    fields(n, Set("outputs", "diagnostics"), Set("outputs", "diagnostics"))
    require(
      n.path("diagnostics").isArray && n.path("diagnostics").size <= 128,
      "invalid inference diagnostics",
    )
    val diagnostics = n.path("diagnostics")
      .elements
      .asScala
      .map { d =>
        fields(
          d,
          Set("severity", "code", "message"),
          Set("severity", "code", "message"),
        )
        InferenceDiagnostic(
          d.path("severity").asText(),
          d.path("code").asText(),
          d.path("message").asText(),
        )
      }
      .toVector
    InferenceResult(
      ports(n.path("outputs")),
      diagnostics,
    )
  }

  /**
   * The diagnostics array is written even when empty, because result requires the key.
   */
  def json(r: InferenceResult): JsonNode = {
    val n  = mapper.createObjectNode()
    n.set("outputs", portsJson(r.outputs))
    val ds = n.putArray("diagnostics")
    r.diagnostics.foreach(d =>
      ds.addObject().put("severity", d.severity).put("code", d.code).put("message", d.message)
    )
    n
  }
}
