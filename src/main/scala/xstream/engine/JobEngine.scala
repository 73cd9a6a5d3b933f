/*
 * Runs job plans on this node, either as one shared-process operator group or, when grouping is
 * refused or not allowed, through LocalJobExecution. run and runToSink parse YAML, open an
 * execution-history record and hand the plan to execute, which checks it, resolves inline
 * operators into a temporary staging directory and picks the execution path. Each running call
 * registers its StreamCancel in a shared set so close() can stop every job in flight. The set
 * entry and the staging directory are removed when execute returns or throws.
 */
package xstream.engine

import com.fasterxml.jackson.databind.JsonNode
import org.apache.arrow.memory.BufferAllocator
import xstream.data.{Data, DataCatalog, DataCatalogRuntime}
import xstream.execution._
import xstream.operator.inference.{InlineOperatorLibrary, OperatorInference, OperatorLibrary}
import xstream.util.Json

import java.nio.file.Files
import java.util.concurrent.{CancellationException, ConcurrentHashMap, TimeoutException}
import java.util.concurrent.atomic.AtomicBoolean
import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

final class JobEngine(
    val environment: EngineEnvironment,
    val allocator: BufferAllocator,
    itemSource: Option[(InputBinding, StreamCancel) => FrameSource] = None,
    suppliedExecutor: Option[TaskExecutor] = None) extends AutoCloseable:
  /**
   * Cancels of execute calls still running; close() closes each one.
   */
  private val active = ConcurrentHashMap.newKeySet[StreamCancel]()
  private val closed = AtomicBoolean()
  val executor = suppliedExecutor.getOrElse(TaskExecutor(environment, allocator))
  /**
   * compareAndSet lets only the first close() cancel the active jobs; later calls do nothing, and
   * the flag also makes execute reject new work.
   */
  override def close(): Unit = if closed.compareAndSet(false, true) then active.asScala.foreach(_.close())
  private def openSource(b: InputBinding, c: StreamCancel): FrameSource =
    itemSource.map(_(b, c)).getOrElse(environment.openItem(allocator, b, c))
  def dataCatalog: DataCatalog = DataCatalogRuntime.catalog
  def execute(
    submittedPlan: JobPlan,
    policy: ExecutionPolicy,
    record: ExecutionHistory#Record,
    emit: OperatorFrame => Unit,
    cancel: StreamCancel,
    resultSink: Option[ResultSink] = None
  ): Unit =
    // Inline definitions are resolved against localOperatorBase, so plans carrying them are
    // refused outright on an engine without one.
    require(!submittedPlan.hasInlineDefinitions || environment.localOperatorBase.nonEmpty,
      "FORBIDDEN: inline definitions require a local engine")
    submittedPlan.steps.foreach(Jobs.authorizeSource(environment, _))
    environment.executionResourceLimits.validate(policy.resources)
    require(!closed.get, "JobEngine is closed")
    // The cancel is registered before the staging directory or any source exists, so close() can
    // reach a job at any point up to the finally below.
    active.add(cancel)
    // Staging directory for resolving inline operator definitions
    val inlineStage = if submittedPlan.hasInlineDefinitions || submittedPlan.steps.exists(_.inlineOperator.nonEmpty) then Some(Files.createTempDirectory("xstream-inline-")) else None
    try
      // A close() that ran between the closed check and active.add did not see this cancel, so it
      // is closed here instead.
      if closed.get then cancel.close(); cancel.active()
      RepositoryEndpoints.validate(environment, submittedPlan, () => cancel.active())
      // Each step with an inline operator gets its own subdirectory of the stage, named by step
      // id, and one Docker session serves all resolutions.
      val plan = inlineStage.map { stage =>
        submittedPlan.inlineOperators.values.foreach(InlineOperatorLibrary.validate(environment, _))
        OperatorInference.withDocker { docker =>
          submittedPlan.copy(steps = submittedPlan.steps.map { task =>
            task.inlineOperator.map { op =>
              val resolved = InlineOperatorLibrary.resolve(environment, environment.inlineRuntimes,
                environment.localOperatorBase.get, op, docker, stage.resolve(task.id), () => cancel.active())
              // The resolved definition must expose exactly the ports the step wires; a step with
              // inputs {a, b} against a definition with {a} fails here.
              require(task.inputs.keySet == resolved.inputs.keySet, "inline input ports differ from definition")
              task.copy(preparedInline = Some(resolved))
            }.getOrElse(task)
          })
        }
      }.getOrElse(submittedPlan)
      // Sinks, checkpoints and retries need LocalJobExecution, and the || short-circuits so fused
      // is not even tried then; otherwise fused runs first and a false result falls through to
      // isolated steps.
      if resultSink.nonEmpty || policy.checkpoints.nonEmpty || policy.maxRetries != 0 ||
          !fused(plan, policy.resources, record, emit, cancel) then
        // With checkpoints or retries the units are built empty without calling
        // ExecutionUnits.prepare; a sink alone still goes through prepare.
        val units = if policy.checkpoints.nonEmpty || policy.maxRetries != 0 then ExecutionUnits(plan, Map.empty, Json.obj())
          else ExecutionUnits.prepare(environment, plan, () => cancel.active())
        LocalJobExecution(environment, executor, openSource, allocator, units)
          .run(units.plan, policy, record, emit, cancel, resultSink)
    finally
      // Runs on success and on failure, so the cancel set does not keep finished jobs and the
      // staging tree is always deleted.
      active.remove(cancel)
      inlineStage.foreach(Data.deleteTree)

  // Runs the whole plan as one shared-process group when possible; false means the steps run isolated.
  private def fused(plan: JobPlan, resources: ExecutionResources, record: ExecutionHistory#Record, emit: OperatorFrame => Unit, c: StreamCancel): Boolean = {
    val permits = environment.taskSlots
    OperatorGroups.prepare(environment, plan, () => c.active()) match
      case Right(group) =>
        // The permit is taken without waiting; when none is free, the call fails instead of
        // falling back to isolated steps.
        require(permits.tryAcquire(), "node task capacity reached")
        try
          val execution = Json.obj().put("execution_mode", "shared_process")
            .put("runtime_image", group.operator.image)
            .put("step_count", plan.steps.size)
            .put("operator_fusion", environment.operatorFusion)
          execution.set[JsonNode]("fusion_selection", FusionPolicy.decide(environment.operatorFusion, plan).json)
          val units = execution.putArray("execution_units")
          val unit = units.addObject()
            .put("id", "shared")
            .put("mode", "shared_process")
            .put("runtime_image", group.operator.image)
          OperatorLibrary.runtimeDescriptor(group.operator).fields.asScala.foreach(e => unit.set[JsonNode](e.getKey, e.getValue))
          val members = unit.putArray("steps")
          // Steps fed as transport sources are left out of the shared unit and listed as their own
          // host_stream_source units, sorted by id.
          plan.steps.filterNot(task => group.transportSources.values.toSet(task.id)).foreach(task => members.add(task.id))
          group.transportSources.values.toSet.toVector.sorted.foreach { id =>
            val unit = units.addObject().put("id", id).put("mode", "host_stream_source")
            unit.putArray("steps").add(id)
          }
          record.update("running", execution)
          // One child record per step, all starting in waiting_inputs; they are what the frame
          // wrappers and onEvent later move forward.
          val children = plan.steps.map { task =>
            task.id -> environment.executionHistory.begin("job_task", metadata = Json.obj()
              .put("parent_execution_id", record.id).put("task_id", task.id).put("operator", task.operator)
              .put("execution_mode", "shared_process"), state = "waiting_inputs")
          }.toMap
          val counters = ConcurrentHashMap[String, PortMetrics]()
          val completed = ConcurrentHashMap.newKeySet[String]()
          // Names every input that has a uri, in step order and then port-name order: steps a{x:
          // uri, y: none} and b{z: uri} give i0 -> (a, x) and i1 -> (b, z).
          val external = plan.steps.flatMap(task => task.inputs.toVector.sortBy(_._1).collect { case (port, b) if b.uri.nonEmpty => (task.id, port) }).zipWithIndex.map((pair, index) => s"i$index" -> pair).toMap
          val inputs = scala.collection.mutable.Map.empty[String, FrameSource]
          try
            group.inputs.foreach { case (port, b) =>
              // A group input is either a transport source, counted as that step's result output,
              // or an external port looked up by its i-number.
              val raw = openSource(b, c); val (task, name) = group.transportSources.get(port).map(_ -> "result").getOrElse(external(port))
              group.transportSources.get(port).foreach(children(_).update("running"))
              inputs(port) = new FrameSource:
                def next(): Option[OperatorFrame] = {
                  val f = raw.next()
                  // Counts every frame under a task/inputs/port or task/outputs/result key; an end
                  // frame marks the transport-source step succeeded and completed.
                  f.foreach { x => counters.computeIfAbsent(s"$task${if group.transportSources.contains(port) then "/outputs/" else "/inputs/"}$name", _ => PortMetrics(allocator)).observe(x, false)
                    if StreamProtocol.header(x).path("type").asText == "end" then group.transportSources.get(port).foreach { id => children(id).update("succeeded"); completed.add(id) } }; f
                }
                def close(): Unit = raw.close()
            }
            // Handles progress events sent by the group runtime; a task id without a child record
            // fails the run.
            def onEvent(h: JsonNode): Unit = { val id = h.path("task").asText; require(children.contains(id), "unknown group task")
              if h.path("type").asText == "task_state" then
                val state = h.path("state").asText
                // State events may only move a step to running or succeeded, carrying the runtime
                // pid and that step's port counters; other event types feed the counter for their
                // direction and port.
                require(Set("running", "succeeded")(state), "invalid group state")
                val detail = Json.obj().put("runtime_pid", h.path("runtime_pid").asLong)
                val ports = detail.putObject("ports")
                counters.asScala.filter(_._1.startsWith(s"$id/")).foreach { case (k, v) => ports.set[JsonNode](k.stripPrefix(s"$id/"), v.snapshot) }
                children(id).update(state, detail); if state == "succeeded" then completed.add(id)
              else counters.computeIfAbsent(s"$id/${h.path("direction").asText}/${h.path("port").asText}", _ => PortMetrics(allocator))
                .summary(h)
            }
            // Group output ports map back to the owning step and label, so emitted frames look as
            // if the step ran alone.
            executor.execute(group.task, inputs.toMap, f => { val (task, label) = group.outputs(StreamProtocol.header(f).path("port").asText)
              emit(StreamProtocol.rename(f, label, task)) }, c, Some(group.operator), Some(onEvent), resources = resources)
          catch case t: Throwable =>
            // The cancel's view of the cause decides the recorded state, so a timeout or
            // cancellation is not reported as a plain failure.
            val reason = c.cause(t) match {
              case _: TimeoutException => "expired"
              case _: CancellationException => "cancelled"
              case _ => "failed"
            }
            // Only steps not yet completed get the failure state; steps that already succeeded
            // keep it.
            children.foreach { case (id, r) => if !completed.contains(id) then
              r.update(reason, message = Some(Option(t.getMessage).getOrElse("group failed"))) }
            throw t
          finally
            // Every input is closed even if one close fails; the first failure is rethrown.
            var failure: Throwable = null
            inputs.values.foreach(i => try i.close() catch case NonFatal(e) => if failure == null then failure = e else failure.addSuppressed(e))
            if failure != null then throw failure
        finally permits.release()
        true
      // Fusion refused: the reason is recorded and the caller runs the plan as isolated steps.
      case Left(reason) =>
        record.update("running", Json.obj().put("execution_mode", "isolated_steps").put("fusion_reason", reason))
        false
  }

  def runToSink(yaml: String, sink: ResultSink, cancel: StreamCancel, policy: JsonNode = Json.obj()): String =
    val plan = Jobs.parse(yaml)
    require(plan.steps.forall(_.node.isEmpty), "Local jobs cannot assign execution nodes")
    plan.steps.foreach(Jobs.authorizeSource(environment, _))
    val record = environment.executionHistory.begin("local_job", metadata = Json.obj().put("name", plan.name).put("job_yaml", yaml))
    try
      // attempt_failed frames are dropped so the sink only receives result frames; passing the
      // sink as resultSink also keeps this run off the shared-process path.
      execute(plan, ExecutionPolicy.parse(policy, plan), record, {
        case f if StreamProtocol.header(f).path("type").asText == "attempt_failed" => ()
        case f => sink.accept(f); ()
      }, cancel, Some(sink))
      record.update("succeeded")
      // The history record id is returned for callers to look up the finished job.
      record.id
    catch case NonFatal(e) =>
      val state = cancel.cause(e) match {
        case _: TimeoutException => "expired"
        case _: CancellationException => "cancelled"
        case _ => "failed"
      }
      record.update(state, message = Option(e.getMessage)); throw e

  /**
   * Same flow as runToSink, but every frame, attempt_failed included, goes to emit and no result
   * sink is set, so a shared-process run is possible.
   */
  def run(yaml: String, emit: OperatorFrame => Unit, cancel: StreamCancel, policy: JsonNode = Json.obj()): String =
    val plan = Jobs.parse(yaml)
    require(plan.steps.forall(_.node.isEmpty), "Local jobs cannot assign execution nodes")
    plan.steps.foreach(Jobs.authorizeSource(environment, _))
    val record = environment.executionHistory.begin("local_job", metadata = Json.obj().put("name", plan.name).put("job_yaml", yaml))
    try
      execute(plan, ExecutionPolicy.parse(policy, plan), record, emit, cancel)
      record.update("succeeded")
      record.id
    catch case NonFatal(e) =>
      // A timeout gives expired, a cancellation gives cancelled and anything else gives failed;
      // the record gets that state and the exception's message before it is rethrown.
      val state = cancel.cause(e) match {
        case _: TimeoutException => "expired"
        case _: CancellationException => "cancelled"
        case _ => "failed"
      }
      record.update(state, message = Option(e.getMessage))
      throw e
