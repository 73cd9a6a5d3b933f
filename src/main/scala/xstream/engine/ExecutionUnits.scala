/*
 * Decides which steps of a job plan run together as one shared process, and rewrites the plan to
 * match. prepare resolves each step's operator and derives a fusion key from its executor and
 * environment. regions then finds connected runs of steps with the same key, and each run's
 * sub-plan goes to the fusion policy and to group preparation. An accepted group takes the place
 * of its members, and a routing map redirects every consumer and plan output that pointed into it,
 * while the JSON description records each decision and unit.
 */
package xstream.engine

import com.fasterxml.jackson.databind.JsonNode
import xstream.operator.inference._
import xstream.util.Json

import scala.jdk.CollectionConverters._

/** Execution units selected by engine-owned operator fusion.
  *
  * A connected region of steps that share a fusion key either stays as isolated steps or is replaced by a
  * single prepared operator group; consumers and plan outputs are rerouted to the group's ports.
  */
case class ExecutionUnits(plan: JobPlan, groups: Map[String, PreparedOperatorGroup], description: JsonNode)

object ExecutionUnits {
  /** Orders the steps topologically and collects runs of steps that share the same key and depend on a
    * step of the previous run. Only runs of two or more steps are returned.
    */
  def regions(plan: JobPlan, keys: Map[String, String]): Vector[Vector[String]] = {
    // Steps are ordered by repeatedly taking the first ready step in plan order, so ties keep the
    // plan's order; a step is ready once all its dependencies are done.
    var remaining = plan.steps
    var done = Set.empty[String]
    var ordered = Vector.empty[Task]
    while (remaining.nonEmpty) {
      val ready = remaining.filter(t => Jobs.dependencies(t).forall(done))
      require(ready.nonEmpty, "cyclic execution graph")
      val t = ready.head
      ordered = ordered :+ t
      done = done + t.id
      remaining = remaining.filterNot(_.id == t.id)
    }
    var runs = Vector.empty[Vector[String]]
    ordered.foreach { t =>
      // A step extends the last run only when it has a key, every run member has that same key,
      // and it reads from some run member. For example, a, b(a) and c(b), all keyed "k", give one
      // run [a, b, c], while an unrelated step between them in the order starts a new run.
      val join =
        runs.nonEmpty &&
          keys.contains(t.id) &&
          runs.last.forall(id => keys.get(id) == keys.get(t.id)) &&
          Jobs.dependencies(t).exists(runs.last.contains)
      if (join) runs = runs.init :+ (runs.last :+ t.id) else runs = runs :+ Vector(t.id)
    }
    // Singleton runs are not fusion candidates.
    runs.filter(_.size > 1)
  }

  def prepare(
    config: EngineEnvironment,
    plan: JobPlan,
    check: () => Unit = () => ()
  ): ExecutionUnits =
    // Isolated mode or a single-step plan returns the plan untouched, with an empty description.
    if (config.operatorFusion == "isolated" || plan.steps.size < 2)
      ExecutionUnits(plan, Map.empty, Json.obj())
    else
      OperatorInference.withDocker { docker =>
        // Yield to cancellation between potentially expensive operator resolutions.
        val operators = plan.steps.filterNot(_.operator == Jobs.ItemSource).map { t =>
          check()
          // An inline prepared operator wins. Otherwise a local operator reference is resolved
          // against localOperatorBase, which must be set, and only then the library operator; item
          // sources are not resolved here.
          val operator = t.preparedInline.getOrElse {
            t.localOperator
              .map(r => LocalOperatorLibrary.resolve(config, config.localOperatorBase.get, r, docker, check))
              .getOrElse(OperatorLibrary.resolve(config, t.operator, docker))
          }
          t.id -> operator
        }.toMap
        val declared = OperatorGroups.resolveDeclared(plan, operators)
        val keys = declared.collect {
          case (id, op) if op.outputs.nonEmpty =>
            // The key joins the executor, the dependency environment and the sorted environment
            // entries; operators without outputs get no key and so never join a run.
            id -> (op.executor + ":" + OperatorLibrary.runtimeDescriptor(op).path("dependency_environment").asText + ":" + op.command.environment.toVector.sorted.mkString)
        }
        var routing = Map.empty[(String, String), (String, String)]
        var removed = Set.empty[String]
        var groups = Map.empty[String, PreparedOperatorGroup]
        var replacements = Map.empty[String, Task]
        val description = Json.obj().put("operator_fusion", config.operatorFusion)
        val units = description.putArray("execution_units")
        val decisions = description.putArray("fusion_decisions")

        regions(plan, keys).foreach { ids =>
          val selected = ids.toSet
          val members = plan.steps.filter(t => selected(t.id))
          val external = members.flatMap { t =>
            // These are the inputs fed from outside the region, including bindings with no task,
            // taken in port-name order for each step; their position fixes the group's i0, i1, …
            // input names.
            t.inputs.toVector.sortBy(_._1).collect { case (port, b) if b.task.forall(!selected(_)) => (t.id, port, b) }
          }
          // These are the region ports read by steps outside it or exposed as plan outputs,
          // deduplicated and sorted by "task:port" so that export indices stay stable.
          val ports = (plan.steps.filterNot(t => selected(t.id)).flatMap(_.inputs.values.flatMap(b => b.task.filter(selected).map(_ -> b.port))) ++ plan.outputs.values.filter(p => selected(p._1))).distinct.sortBy(p => p._1 + ":" + p._2)
          // Sub-plan of the region: inputs from outside become unit references, consumed ports become exports.
          val sub = plan.copy(
            steps = members.map { t =>
              t.copy(inputs = t.inputs.map { case (p, b) => p -> (if (b.task.exists(!selected(_))) InputBinding(uri = Some(s"unit:${b.task.get}:${b.port}"), view = b.view) else b) })
            },
            outputs = ports.zipWithIndex.map { case (p, i) => s"export$i" -> p }.toMap
          )
          val selection = FusionPolicy.decide(config.operatorFusion, sub)
          val detail = decisions.addObject()
          detail.set[JsonNode]("estimate", selection.json)
          val candidates = detail.putArray("steps")
          ids.foreach(id => candidates.add(id))
          // A region whose ports nobody outside consumes is not prepared, and its decision entry
          // gets no result.
          if (ports.nonEmpty) OperatorGroups.prepareResolved(config, sub, declared.filter(p => selected(p._1))) match {
            case Right(group) =>
              // The unit takes the first step's id and is placed at that step's position, and all
              // members are removed.
              val id = s"unit-${ids.head}"
              val bindings = external.zipWithIndex.map { case ((_, _, b), i) => s"i$i" -> b }.toMap
              val task = group.task.copy(id = id, inputs = bindings)
              groups += id -> group.copy(task = task, inputs = bindings)
              replacements += ids.head -> task
              removed ++= selected
              val labelToPort = group.outputs.map { case (port, (_, label)) => label -> port }
              // Each export label maps back to its source (task, port), which then routes to the
              // matching group port.
              sub.outputs.foreach { case (label, source) => routing += source -> (id, labelToPort(label)) }
              detail.put("result", "shared_process")
              val unit = units.addObject().put("id", id).put("mode", "shared_process").put("reason", selection.reason)
              OperatorLibrary.runtimeDescriptor(group.operator).fields.asScala.foreach(e => unit.set[JsonNode](e.getKey, e.getValue))
              val steps = unit.putArray("steps")
              ids.foreach(id => steps.add(id))
            case Left(reason) => detail.put("result", "isolated_steps").put("reason", reason)
          }
        }

        // With no accepted group the original plan is kept; execution_units stays empty.
        if (groups.isEmpty) ExecutionUnits(plan, Map.empty, description)
        else {
          // Bindings to fused sources are redirected, while bindings to unfused steps or without a
          // task pass unchanged. This also applies to unit tasks, so a unit fed by another fused
          // region is rewired.
          def bind(b: InputBinding): InputBinding =
            b.task.flatMap(t => routing.get((t, b.port))).map { case (t, p) => b.copy(task = Some(t), port = p) }.getOrElse(b)
          val steps = plan.steps.flatMap { t =>
            replacements.get(t.id).orElse(if (removed(t.id)) None else Some(t))
          }.map(t => t.copy(inputs = t.inputs.view.mapValues(bind).toMap))
          plan.steps.filterNot(t => removed(t.id)).foreach { t =>
            // Each surviving step becomes its own unit, and item sources are labelled as host
            // stream sources.
            val node = units.addObject().put("id", t.id).put("mode", if (t.operator == Jobs.ItemSource) "host_stream_source" else "isolated_step").put("reason", if (t.operator == Jobs.ItemSource) "host_catalog_access" else "dependency_or_executor_boundary")
            node.putArray("steps").add(t.id)
            operators.get(t.id).foreach(op => OperatorLibrary.runtimeDescriptor(op).fields.asScala.foreach(e => node.set[JsonNode](e.getKey, e.getValue)))
          }
          // Plan outputs that pointed into a fused region are redirected through the same routing.
          ExecutionUnits(plan.copy(steps = steps, outputs = plan.outputs.view.mapValues(p => routing.getOrElse(p, p)).toMap), groups, description)
        }
      }
}
