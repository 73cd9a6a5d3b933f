/*
 * Reads an operator definition's role and implementation type and checks its ports against the
 * role. read maps the textual role field to one of three case objects. validateInputs and
 * validateOutputs then apply per-role port rules: sources take no inputs, sinks take no outputs,
 * and every other inputs or outputs mapping must be non-empty. Each check throws
 * IllegalArgumentException on failure.
 */
package xstream.operator

import com.fasterxml.jackson.databind.JsonNode

sealed trait OperatorRole { def id: String }

object OperatorRole:
  case object Source extends OperatorRole { val id = "source" }
  case object Transform extends OperatorRole { val id = "transform" }
  case object Sink extends OperatorRole { val id = "sink" }

  def read(definition: JsonNode): OperatorRole =
    require(definition != null && definition.isObject && definition.path("role").isTextual, "operator role is required")
    definition.path("role").asText match
      case "source" => Source
      case "transform" => Transform
      case "sink" => Sink
      case _ => throw IllegalArgumentException("operator role must be source, transform or sink")

  def validateInputs(role: OperatorRole, inputs: JsonNode): Unit =
    require(inputs != null && inputs.isObject, "operator inputs must be a mapping")
    role match
      case Source => require(inputs.size == 0, "Source operators cannot have input ports")
      // For example, a transform with an empty inputs object fails with "transform operators
      // require an input port".
      case _ => require(inputs.size > 0, s"${role.id} operators require an input port")

  def validateOutputs(role: OperatorRole, outputs: JsonNode): Unit =
    require(outputs != null && outputs.isObject, "operator outputs must be a mapping")
    role match
      case Sink => require(outputs.size == 0, "Sink operators cannot have output ports")
      case _ => require(outputs.size > 0, s"${role.id} operators require an output port")

object OperatorImplementation:
  val Supported: Set[String] = Set("sdk", "command", "script")

  def read(definition: JsonNode): String =
    // The type must be textual and match a Supported entry exactly, so "SDK" is rejected.
    require(definition != null && definition.isObject && definition.path("type").isTextual && Supported(definition.path("type").asText), "operator type must be sdk, command or script")
    definition.path("type").asText
