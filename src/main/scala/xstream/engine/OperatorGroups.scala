/*
 * Decides whether all steps of a job plan can run fused as one grouped operator, and builds that
 * group. prepare first removes item-source steps by moving their read bindings into the inputs
 * that consume them, then calls itself on the lowered plan. It then resolves each step's operator
 * through a Docker client that it opens and always closes, binds contracts through
 * resolveDeclared, and hands the result to prepareResolved. prepareResolved checks that all
 * operators agree on environment, image, executor and process environment, and that the fusion
 * policy allows the group. It then names external inputs i0, i1… and selected outputs o0, o1… and
 * asks the shared executor for a group command. Every refusal is returned as a Left reason string.
 */
package xstream.engine

import com.github.dockerjava.core.{DefaultDockerClientConfig, DockerClientImpl}
import com.github.dockerjava.httpclient5.ApacheDockerHttpClient
import xstream.data.Data
import xstream.execution._
import xstream.operator.inference.{LocalOperatorLibrary, OperatorLibrary, OperatorOutputContracts, ResolvedOperator}

import java.util.Base64
import scala.collection.mutable

object OperatorGroups {
  /**
   * Binds each operator against its params and the representations reaching its inputs, visiting
   * upstream operators first and memoising in done so each is bound once. An input fed by an
   * operator takes that operator's bound output representations, or an empty set if the port is
   * absent. One fed by a non-operator step takes the view of that step's read binding. Otherwise
   * it takes the binding's own view; a view of auto adds no constraint.
   */
  def resolveDeclared(
    plan: JobPlan,
    operators: Map[String, ResolvedOperator]
  ): Map[String, ResolvedOperator] = {
    val done = mutable.Map.empty[String, ResolvedOperator]

    def viewOf(x: InputBinding): Set[String] =
      if (x.view == "auto") Set.empty[String] else Set(x.view)

    def visit(id: String): ResolvedOperator =
      done.getOrElseUpdate(id, {
        // Precondition: every key of operators names a step of plan, else .get throws.
        val task = plan.steps.find(_.id == id).get
        val inputs = task.inputs.map { case (port, b) =>
          port -> b.task.flatMap { parent =>
            operators.get(parent)
              .map(_ => visit(parent).outputs.get(b.port).map(_.representations).getOrElse(Set.empty))
              .orElse(plan.steps.find(_.id == parent).flatMap(Jobs.readBinding).map(viewOf))
          }.getOrElse(viewOf(b))
        }
        OperatorOutputContracts.bind(
          operators(id), Data.mapper.valueToTree(task.params), inputs, allowPending = true)
      })

    operators.keys.foreach(visit)
    done.toMap
  }

  def prepare(
    config: EngineEnvironment,
    plan: JobPlan,
    check: () => Unit = () => ()
  ): Either[String, PreparedOperatorGroup] = {
    val readers = plan.steps.filter(_.operator == Jobs.ItemSource)
      .map(task => task.id -> task).toMap
    if (readers.nonEmpty) {
      // Anything check throws propagates and aborts preparation.
      check()
      RepositoryEndpoints.source(config)
      val consumed = plan.steps.flatMap(_.inputs.values.flatMap(_.task)).toSet
      // An item source must feed some step and must not be a selected output.
      if (!readers.keySet.subsetOf(consumed)) Left("unconsumed_transport_source")
      else if (plan.outputs.values.exists(p => readers.contains(p._1))) Left("selected_transport_source")
      else {
        // Item sources are dropped and their read bindings substituted into the consuming inputs.
        val lowered = plan.copy(steps = plan.steps.filterNot(task => readers.contains(task.id)).map { task =>
          task.copy(inputs = task.inputs.map { case (port, binding) =>
            port -> binding.task.filter(readers.contains).map { id =>
              require(binding.port == "result", "item_source has only result output")
              // Assumes every item source yields a read binding; .get throws otherwise.
              Jobs.readBinding(readers(id)).get
            }.getOrElse(binding)
          })
        })
        // The ordering (steps in plan order, ports sorted) must match the i-naming in
        // prepareResolved. For example, if step a has URI inputs p and q, and q came from reader
        // r, then sources is i1 -> r.
        val external = lowered.steps.flatMap(task =>
          task.inputs.toVector.sortBy(_._1).collect { case (port, b) if b.uri.nonEmpty => task.id -> port })
        val sources = external.zipWithIndex.flatMap { case ((id, port), i) =>
          plan.steps.find(_.id == id).get.inputs(port).task.filter(readers.contains).map(s"i$i" -> _)
        }.toMap
        // The lowered plan has no item-source steps, so this call takes the fusion branch.
        prepare(config, lowered, check).map(_.copy(transportSources = sources))
      }
    } else if (config.operatorFusion == "isolated") Left("isolated_by_policy")
    else if (plan.outputs.isEmpty) Left("no_selected_outputs")
    else if (plan.steps.size < 2) Left("single_step")
    else {
      val docker = {
        val dc = DefaultDockerClientConfig.createDefaultConfigBuilder.build
        val t = new ApacheDockerHttpClient.Builder()
          .dockerHost(dc.getDockerHost).sslConfig(dc.getSSLConfig).build
        (DockerClientImpl.getInstance(dc, t), t)
      }
      // The finally block closes the client and its transport even when resolution or binding
      // throws.
      try {
        val ops = plan.steps.map { t =>
          check()
          // Resolution order: a prepared inline operator, then a local operator under
          // localOperatorBase (throws if unset), then the library by operator name.
          val op = t.preparedInline.getOrElse(t.localOperator.map(LocalOperatorLibrary.resolve(
            config, config.localOperatorBase.get, _, docker._1, check)).getOrElse(
              OperatorLibrary.resolve(config, t.operator, docker._1)))
          // Bound without inputs here; resolveDeclared rebinds with real input representations.
          val bound = OperatorOutputContracts.bind(op, Data.mapper.valueToTree(t.params), Map.empty,
            allowPending = true)
          t.id -> bound
        }.toMap
        prepareResolved(config, plan, resolveDeclared(plan, ops))
      } finally { docker._1.close(); docker._2.close() }
    }
  }

  def prepareResolved(
    config: EngineEnvironment,
    plan: JobPlan,
    operators: Map[String, ResolvedOperator]
  ): Either[String, PreparedOperatorGroup] =
    if (config.operatorFusion == "isolated") Left("isolated_by_policy")
    else if (operators.values.exists(_.outputs.isEmpty)) Left("sink_boundary")
    else if (operators.values.exists(_.outputs.values.exists(_.representations.size != 1)))
      Left("output_view_requires_input_metadata")
    else {
      val all = operators.values.toVector
      // Each check passes only when every operator yields the same value.
      if (all.map(op =>
        OperatorLibrary.runtimeDescriptor(op).path("dependency_environment").asText).distinct.size != 1)
        Left("different_dependency_environments")
      else if (all.map(_.image).distinct.size != 1) Left("different_runtime_images")
      else if (all.map(_.executor).distinct.size != 1) Left("different_executors")
      else if (all.map(_.command.environment).distinct.size != 1) Left("different_process_environments")
      else {
        val decision = FusionPolicy.decide(config.operatorFusion, plan)
        if (!decision.allowed) Left(decision.reason)
        else {
          val external = plan.steps.flatMap(task =>
            task.inputs.toVector.sortBy(_._1).collect { case (port, b) if b.uri.nonEmpty => (task.id, port, b) })
          // With steps a (external ports p, q) and b (external port r), the names are i0=(a,p),
          // i1=(a,q), i2=(b,r).
          val names = external.zipWithIndex.map { case ((id, port, _), i) => (id, port) -> s"i$i" }.toMap
          val bindings = external.map { case (id, port, b) => names(id -> port) -> b }.toMap
          val selected = plan.outputs
          // Outputs are ordered by label, so labels res and alpha give o0 for alpha's pair and o1
          // for res's.
          val outputs = selected.toVector.sortBy(_._1).zipWithIndex.map { case ((_, pair), i) => s"o$i" -> pair }.toMap
          require(outputs.nonEmpty, "job must expose an output")
          // Maps (step, port) back to its label; if two labels select the same pair, only one
          // survives.
          val labels = selected.map(_.swap)
          // Artifact file names that collide across operators get an index prefix.
          val artifacts = {
            // Grouping by local artifact merges operators sharing one artifact; artifactPath.get
            // assumes a path whenever an artifact exists.
            val distinct = all.flatMap(op =>
              op.artifact.map(local => local -> op.artifactPath.get.stripPrefix("/operator/"))
            ).groupBy(_._1).toVector
            val counts = distinct.map(_._2.head._2).groupBy(identity).view.mapValues(_.size).toMap
            distinct.zipWithIndex.map { case ((local, entries), i) =>
              val name = entries.head._2
              // Two distinct artifacts both named model.bin at indexes 0 and 1 become
              // /operator/g0-model.bin and /operator/g1-model.bin.
              val unique = if (counts(name) == 1) name else s"g$i-$name"
              local -> s"/operator/$unique"
            }.toMap
          }
          val steps = plan.steps.map { t =>
            val op = operators(t.id)
            require(t.inputs.keySet == op.inputs.keySet, "group input ports do not match declaration")
            val inputs = t.inputs.map { case (port, b) =>
              b.task.foreach(upstream => require(operators(upstream).outputs.contains(b.port), "unknown upstream port"))
              // Internal edges keep the upstream port name; external inputs use their i-name.
              port -> OperatorGroupBinding(
                b.task,
                if (b.task.nonEmpty) b.port else names(t.id -> port))
            }
            // Schemas are carried as Base64 of their serialized message.
            def contract(c: PortContract) = OperatorGroupContract(
              c.representations, c.formats,
              c.schema.map(s => Base64.getEncoder.encodeToString(s.serializeAsMessage)),
              c.cardinality)
            OperatorGroupStep(
              t.id, op.program.get, op.artifact.map(artifacts), t.params, inputs,
              op.inputs.view.mapValues(contract).toMap, op.outputs.view.mapValues(contract).toMap)
          }
          // The first operator's executor stands for all, since they were checked equal.
          config.plugins.byId(classOf[OperatorExecutor], all.head.executor)
            .groupCommand(OperatorGroup(steps, outputs)) match {
              case None => Left("executor_or_operator_not_fusible")
              case Some(command) =>
                val ins = external.map { case (id, port, _) =>
                  names(id -> port) -> operators(id).inputs(port)
                }.toMap
                val outs = outputs.map { case (port, (id, name)) => port -> operators(id).outputs(name) }
                val op = ResolvedOperator(all.head.image, None, None, command, ins, outs,
                  executor = all.head.executor, runtime = all.head.runtime,
                  dependencyEnvironment = all.head.dependencyEnvironment)
                // The synthetic task has id group, operator group@1 and empty params; outputs map
                // each o-name to (step id, label).
                Right(PreparedOperatorGroup(
                  Task("group", bindings, "group@1", new java.util.LinkedHashMap[String, AnyRef]),
                  op, bindings, outputs.map { case (port, pair) => port -> (pair._1, labels(pair)) }))
            }
        }
      }
    }
}
