/*
 * Decides whether a job plan's steps may be fused, either forced by the mode setting or, in
 * "auto", by a structural cost estimate. parse checks the optional JSON setting and defaults to
 * "auto"; decide drops item-source steps, builds task-to-task edges from step inputs, weighs saved
 * cost against a branching penalty, and returns a Decision that renders itself as JSON.
 */
package xstream.engine
import com.fasterxml.jackson.databind.JsonNode
import xstream.util.Json

object FusionPolicy {
  val modes = Set("isolated", "fused", "auto")
  def parse(raw: Option[JsonNode]): String = {
    // A missing node passes because forall on None is true; a non-text node or unknown string
    // throws IllegalArgumentException.
    require(raw.forall(n => n.isTextual && modes(n.asText)), "operator_fusion must be isolated, fused or auto")
    raw.map(_.asText).getOrElse("auto")
  }
  final case class Decision(allowed: Boolean, reason: String, savedCost: Long, parallelismCost: Long) {
    def json: JsonNode = Json.obj().put("allowed", allowed).put("reason", reason)
      .put("saved_cost_units", savedCost).put("parallelism_cost_units", parallelismCost)
      .put("model", "structural_v1").put("confidence", "low")
  }
  def decide(mode: String, plan: JobPlan): Decision = {
    require(modes(mode), "operator_fusion must be isolated, fused or auto")
    val steps = plan.steps.filterNot(_.operator == Jobs.ItemSource)
    val ids = steps.map(_.id).toSet
    // edges run from an upstream task id to the consuming task id
    val edges = steps.flatMap(t => t.inputs.values.flatMap(_.task).filter(ids).map(_ -> t.id))
    // Three chained steps with two edges give 2*100 + 2 = 202.
    val saved = math.max(0, steps.size - 1) * 100L + edges.size
    // fan-out beyond one consumer plus fan-in beyond one input
    val branches = edges.groupBy(_._1).values.map(e => math.max(0, e.map(_._2).distinct.size - 1)).sum +
      steps.map(t => math.max(0, t.inputs.size - 1)).sum
    // One branch over three steps and two edges gives 1*(300 + 2) = 302.
    val penalty = branches * (steps.size * 100L + edges.size)
    // a single chain: exactly one step without an upstream edge
    val connected = steps.size > 1 && edges.distinct.size >= steps.size - 1 &&
      steps.count(t => !edges.exists(_._2 == t.id)) == 1
    mode match {
      case "fused" => Decision(true, "fused_by_policy", saved, penalty)
      case "isolated" => Decision(false, "isolated_by_policy", saved, penalty)
      case _ =>
        // With no branches the penalty is zero, so auto allows fusion exactly for a connected
        // chain of two or more steps.
        val allow = connected && branches == 0 && saved > penalty
        Decision(allow, if (allow) "auto_lower_estimated_cost" else "auto_preserve_parallelism", saved, penalty)
    }
  }
}
