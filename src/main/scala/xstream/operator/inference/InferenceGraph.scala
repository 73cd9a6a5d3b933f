/*
 * Runs a caller-supplied inference function over a graph of steps in dependency order, caching
 * each step's result and writing it into a JSON report under "steps", with the chosen outputs
 * under "outputs". A check pass first rejects unknown step ids and cycles before any inference
 * runs. Then visit recurses depth-first, giving each step the named outputs of its upstream steps.
 * With collectErrors, failures become error diagnostics and dependent steps are marked blocked
 * instead of throwing.
 */
package xstream.operator.inference

import com.fasterxml.jackson.databind.JsonNode
import xstream.execution.{InferenceResult, StreamDescriptor, StructureInference}
import java.util.concurrent._
import scala.util.control.NonFatal

/** Recursive inference engine. */
object InferenceGraph {
  def propagate[A](
      nodes: Vector[InferenceNode[A]],
      outputs: Map[String, (String, String)],
      collectErrors: Boolean = false,
      onStep: (String, InferenceResult) => Unit = (_, _) => ()
  )(infer: (A, Map[String, StreamDescriptor]) => InferenceResult): JsonNode = {
    // Without this check, the toMap below would keep only one of the duplicate steps and give no
    // error.
    require(nodes.map(_.id).distinct.size == nodes.size, "duplicate inference step")
    val byId = nodes.map(n => n.id -> n).toMap
    val visiting = scala.collection.mutable.Set.empty[String]
    val inferred = scala.collection.mutable.Map.empty[String, InferenceResult]
    val report = StructureInference.mapper.createObjectNode()
    val steps = report.putObject("steps")
    val checked = scala.collection.mutable.Set.empty[String]
    // Shares the visiting set with visit, and empties it again on success, so visit starts clean.
    def check(id: String): Unit = if (!checked(id)) {
      require(!visiting(id), "inference graph contains a cycle")
      val node = byId.getOrElse(id, throw new IllegalArgumentException(s"unknown inference step: $id"))
      visiting += id
      node.inputs.values.foreach(p => check(p._1))
      visiting -= id
      checked += id
    }
    def visit(id: String): InferenceResult = inferred.getOrElseUpdate(id, {
      require(!visiting(id), "inference graph contains a cycle")
      val node = byId.getOrElse(id, throw new IllegalArgumentException(s"unknown inference step: $id"))
      visiting += id
      // Upstream steps run before this one, and the cache means a shared parent is inferred only
      // once.
      val upstream = node.inputs.values.map(p => p._1 -> visit(p._1)).toMap
      val failed = upstream.collect {
        case (id, result) if result.diagnostics.exists(_.severity == "error") => id
      }.toVector.sorted
      // Say parent "a" reported an error: this step then gets "Blocked by upstream step(s): a" and
      // infer is never called.
      val result = if (collectErrors && failed.nonEmpty) {
        InferenceResult(Map.empty, Vector(xstream.execution.InferenceDiagnostic(
          "error", "upstream_failed", s"Blocked by upstream step(s): ${failed.mkString(", ")}")))
      } else try {
        val inputs = node.inputs.map { case (port, (parent, output)) =>
          port -> upstream(parent).outputs.getOrElse(output, throw new IllegalArgumentException(s"unknown output $parent:$output"))
        }
        val r = infer(node.value, inputs)
        if (!collectErrors) r.requireValid()
        r
      } catch {
        // These two exceptions escape even with collectErrors, so a cancelled or timed-out run
        // stops instead of being recorded as a step failure.
        case error: CancellationException => throw error
        case error: TimeoutException => throw error
        case NonFatal(error) if collectErrors => InferenceResult(Map.empty, Vector(
          xstream.execution.InferenceDiagnostic("error", "inference_failed", Option(error.getMessage).getOrElse(error.getClass.getSimpleName))))
      }
      visiting -= id
      steps.set(id, StructureInference.json(result))
      onStep(id, result)
      result
    })
    nodes.foreach(n => check(n.id)); outputs.values.foreach(p => check(p._1))
    nodes.foreach(n => visit(n.id))
    val selected = outputs.flatMap { case (name, (id, output)) =>
      val inference = visit(id)
      inference.outputs.get(output) match {
        case Some(value) => Some(name -> value)
        // A selected output that a failed step never produced is left out of the report.
        case None if collectErrors => None
        case None => throw new IllegalArgumentException(s"unknown selected output $id:$output")
      }
    }
    report.set[JsonNode]("outputs", StructureInference.portsJson(selected))
    report
  }
}
