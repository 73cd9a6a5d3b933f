/*
 * Turns a job's raw execution-policy JSON, checked against its plan, into an ExecutionPolicy that
 * holds both a copy of the submitted JSON and a normalized effective JSON. Parsing bounds the
 * retry count and timeout, and reads resources. It also checks the checkpoints, where each named
 * step lists output ports that some step input or plan output consumes. It then rejects checkpoint
 * choices where consumers of a producer's checkpointed and streamed ports reach a common
 * descendant.
 */
package xstream.engine

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import xstream.util.Json.{fields, number, obj}
import scala.jdk.CollectionConverters._

final case class ExecutionPolicy(
    submitted: JsonNode,
    effective: JsonNode,
    maxRetries: Int,
    timeoutSeconds: Option[Long],
    resources: ExecutionResources,
    checkpoints: Set[(String, String)] = Set.empty
)

object ExecutionPolicy {
  /**
   * Gathers every (step, port) pair that a plan output reads, or that a step input bound to a task
   * reads; inputs with no task add nothing.
   */
  def connected(plan: JobPlan): Set[(String, String)] =
    plan.outputs.values.toSet ++ plan.steps.flatMap(t => t.inputs.values.flatMap(b => b.task.map(_ -> b.port)))

  def parse(raw: JsonNode, plan: JobPlan): ExecutionPolicy = {
    fields(raw, Set.empty, Set("max_retries", "timeout_seconds", "resources", "checkpoints"))
    val resources = ExecutionResources.parse(Option(raw.get("resources")).getOrElse(obj()))
    // Retries default to 0 and must lie in 0..10; the timeout must lie in 1..86400 seconds and
    // stays None when absent.
    val maxRetries = if (raw.has("max_retries")) number(raw, "max_retries", 0, 10).toInt else 0
    val timeout = if (raw.has("timeout_seconds")) Some(number(raw, "timeout_seconds", 1, 86400)) else None
    val cp = Option(raw.get("checkpoints")).getOrElse(obj())
    require(cp.isObject, "checkpoints must map step IDs to output-port lists")
    val connectedPorts = connected(plan)
    val ids = plan.steps.map(_.id).toSet
    // Flattens entries such as {"a": ["out"]} into pairs like ("a","out"); repeated ports are
    // rejected first, so toSet never silently merges them.
    val selected = cp.fields.asScala.flatMap { e =>
      require(ids(e.getKey), s"unknown checkpoint step: ${e.getKey}")
      require(e.getValue.isArray && e.getValue.size > 0, "checkpoint outputs must be a nonempty list")
      val ports = e.getValue.elements.asScala.toVector
      require(ports.forall(p => p.isTextual && connectedPorts(e.getKey -> p.asText)),
        s"unknown or unconnected checkpoint output: ${e.getKey}")
      require(ports.map(_.asText).distinct.size == ports.size, "duplicate checkpoint output")
      ports.map(p => e.getKey -> p.asText)
    }.toSet
    // Consumers of checkpointed and of streamed outputs of the same producer must not meet downstream.
    selected.groupBy(_._1).foreach { case (producer, _) =>
      // The result includes id itself, and the found set stops shared descendants from being
      // visited twice.
      def descendants(id: String): Set[String] = {
        val found = scala.collection.mutable.Set.empty[String]
        def visit(parent: String): Unit = if (found.add(parent))
          plan.steps.filter(t => Jobs.dependencies(t).contains(parent)).foreach(t => visit(t.id))
        visit(id); found.toSet
      }
      val checkpointed = plan.steps
        .filter(t => t.inputs.values.exists(b => b.task.contains(producer) && selected(producer -> b.port)))
        .flatMap(t => descendants(t.id)).toSet
      val streamed = plan.steps
        .filter(t => t.inputs.values.exists(b => b.task.contains(producer) && !selected(producer -> b.port)))
        .flatMap(t => descendants(t.id)).toSet
      // Example: if B reads a checkpointed port of the producer, C reads a streamed one, and both
      // feed D, then D is in both sets and parsing fails.
      require(checkpointed.intersect(streamed).isEmpty,
        s"streaming and checkpointed outputs rejoin; checkpoint the other connected outputs of $producer as well")
    }
    val effective: ObjectNode = obj()
      .put("max_retries", maxRetries)
      .put("retry_scope", if (selected.isEmpty) "job" else "checkpoints")
    effective.set[JsonNode]("checkpoints", cp.deepCopy())
    effective.set[JsonNode]("resources", resources.json)
    timeout.foreach(x => effective.put("timeout_seconds", x))
    ExecutionPolicy(raw.deepCopy(), effective, maxRetries, timeout, resources, selected)
  }
}
