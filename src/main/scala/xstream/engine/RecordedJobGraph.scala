/*
 * Converts a YAML recorded-Job script into a JSON job graph. Each step becomes a task with id,
 * operator, optional title and description, params, and an inputs array. Input and output
 * references are split by Jobs.reference into a task and a port.
 */
package xstream.engine
import com.fasterxml.jackson.databind.JsonNode
import scala.jdk.CollectionConverters.*
import xstream.util.{Json, YamlDocument}

object RecordedJobGraph:
  def apply(script: String): JsonNode =
    val document = YamlDocument.parse(script); require(document.isObject && document.path("steps").isArray, "Invalid recorded Job")
    val graph = Json.obj(); val steps = graph.putArray("steps")
    for source <- document.path("steps").elements.asScala do
      val task = steps.addObject.put("id", source.path("id").asText).put("operator", source.path("operator").asText)
      if source.has("title") then task.set[JsonNode]("title", source.path("title"))
      if source.has("description") then task.set[JsonNode]("description", source.path("description"))
      task.set[JsonNode]("params", source.path("params")); val inputs = task.putArray("inputs")
      for e <- source.path("inputs").fields.asScala do
        // Each inputs entry is keyed by the consuming port. For key x it yields {port: x, task:
        // producer, output_port: port}.
        val (producer, port) = Jobs.reference(e.getValue.asText)
        inputs.addObject.put("port", e.getKey).put("task", producer).put("output_port", port)
    val outputs = graph.putObject("outputs")
    // A document without outputs yields an empty outputs object.
    for e <- document.path("outputs").fields.asScala do
      val (task, port) = Jobs.reference(e.getValue.asText)
      outputs.putObject(e.getKey).put("task", task).put("port", port)
    graph
