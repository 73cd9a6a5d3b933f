/*
 * Runs a job plan on local threads: one worker per needed step, linked by frame queues, with
 * timeout, retry, checkpoint and sink-transaction handling. run opens the optional checkpoint
 * store and hands off to runAttempts, which loops one attempt at a time. Each attempt builds a
 * cancel token tied to the caller's root and a shared deadline, and checks the step graph. It then
 * starts the workers, drains job outputs into emit on the calling thread, and commits the sinks. A
 * failure stops and joins the workers, discards the sinks, and then either starts a new attempt or
 * rethrows, while execution history records each stage.
 */
package xstream.engine

import com.fasterxml.jackson.databind.JsonNode
import java.util.concurrent.{CancellationException, ConcurrentHashMap, TimeUnit, TimeoutException}
import org.apache.arrow.memory.BufferAllocator
import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal
import xstream.data.Data
import xstream.execution.{
  FrameQueue, FrameSource, OperatorFrame, ResultSink, SinkDiscardException, SinkParticipant,
  SinkCommitException, SinkTransactions, StreamCancel, StreamProtocol
}
import xstream.util.Json

/**
 * preparedUnits defaults to an empty plan with no groups, so runAttempts records its own per-step
 * description rather than the prepared one.
 */
final class LocalJobExecution(
    config: EngineEnvironment,
    executor: TaskExecutor,
    source: (InputBinding, StreamCancel) => FrameSource,
    allocator: BufferAllocator,
    preparedUnits: ExecutionUnits = ExecutionUnits(JobPlan(Vector.empty, Map.empty), Map.empty, Json.obj())
) {
  /**
   * Fails with IllegalArgumentException before any attempt if the policy names checkpoint ports
   * but no checkpoint store is configured. The store is closed whether all attempts end in success
   * or in a thrown failure.
   */
  def run(plan: JobPlan, policy: ExecutionPolicy, record: ExecutionHistory#Record, emit: OperatorFrame => Unit, root: StreamCancel, resultSink: Option[ResultSink] = None): Unit = {
    val checkpoints = if (policy.checkpoints.nonEmpty) {
      Some(new JobCheckpoints(config.checkpointStore.getOrElse(throw new IllegalArgumentException("checkpoints require checkpoint_store"))))
    } else None
    try runAttempts(plan, policy, record, emit, root, resultSink, checkpoints)
    finally checkpoints.foreach(_.close())
  }

  /**
   * Loops until an attempt returns successfully or a failure is rethrown; there is no other exit
   * from the while loop.
   */
  private def runAttempts(plan: JobPlan, policy: ExecutionPolicy, record: ExecutionHistory#Record, emit: OperatorFrame => Unit, root: StreamCancel, resultSink: Option[ResultSink], checkpoints: Option[JobCheckpoints]): Unit = {
    val execution = Json.obj().put("operator_fusion", config.operatorFusion)
    // The first matching reason wins: with both checkpoints and maxRetries = 2 the reason is
    // checkpoint_boundary, and isolated_by_policy is recorded only when neither applies.
    if (policy.checkpoints.nonEmpty) execution.put("fusion_reason", "checkpoint_boundary")
    else if (policy.maxRetries > 0) execution.put("fusion_reason", "retry_boundary")
    else if (config.operatorFusion == "isolated") execution.put("fusion_reason", "isolated_by_policy")
    if (preparedUnits.description.has("fusion_decisions")) execution.set[JsonNode]("fusion_decisions", preparedUnits.description.get("fusion_decisions"))
    val units = execution.putArray("execution_units")
    plan.steps.foreach { t =>
      // Each step is described as its own unit; only ItemSource steps are marked
      // host_stream_source.
      val unit = units.addObject().put("id", t.id).put("mode", if (t.operator == Jobs.ItemSource) "host_stream_source" else "isolated_step")
      unit.putArray("steps").add(t.id)
    }
    record.update("running", if (preparedUnits.groups.nonEmpty) preparedUnits.description else execution)
    // Maps each step id to the ports it feeds; a step absent here has no required outputs, and its
    // checkpoints count as fully covered.
    val outgoing = ExecutionPolicy.connected(plan).groupBy(_._1).view.mapValues(_.map(_._2)).toMap
    val attempts = Json.mapper.createArrayNode()
    // The deadline is computed once, before the loop, so every retry draws on the same time budget
    // rather than getting a fresh one.
    val deadline = System.nanoTime + TimeUnit.SECONDS.toNanos(
      policy.timeoutSeconds.getOrElse(config.executionTimeoutSeconds))
    var retry = 0
    var attempt = Json.uuid

    while (true) {
      root.active()
      // The token's check fails with the root's own state, or with TimeoutException once the
      // shared deadline has passed.
      val token = new StreamCancel(() => {
        root.checkState()
        if (System.nanoTime >= deadline) throw new TimeoutException("Job execution timed out")
        false
      }, policy.timeoutSeconds.getOrElse(config.executionTimeoutSeconds))
      // A failing root (the caller's cancel or timeout) fails the token with its own cause, so the
      // attempt and its steps are recorded as the root ended. As in the attempt's catch below, only
      // the first failure closes the token's resources.
      root.add[AutoCloseable](() => token.fail(root.cause(new CancellationException("stream closed"))))
      val sinks = new SinkTransactions()
      resultSink.foreach { sink =>
        // Wraps the caller's ResultSink as the participant with the largest possible commitOrder;
        // close does nothing here.
        sinks.register(new SinkParticipant {
          override val id = "client_sink"
          override val commitOrder = Int.MaxValue
          override def onComplete(): Unit = sink.onComplete()
          override def onDiscard(cause: Throwable): Unit = sink.onDiscard(cause)
          override def close(): Unit = ()
        })
      }
      val threads = scala.collection.mutable.ArrayBuffer.empty[Thread]
      // This node stays in the attempts array and is later changed in place to succeeded or
      // failed, so each record update carries the whole attempt history.
      val attemptRecord = attempts.addObject()
        .put("attempt_id", attempt)
        .put("retry_index", retry)
        .put("state", "running")
        .put("started_at_ms", Json.now)
      // The first attempt reports running; every later one reports retrying.
      record.update(if (retry == 0) "running" else "retrying", Json.obj()
        .put("attempt_id", attempt)
        .put("retry_count", retry)
        .put("max_retries", policy.maxRetries).set("attempts", attempts))

      try {
        // Each edge is (producer step, producer port, consumer step, consumer port); inputs bound
        // only to a uri give no edge.
        val edges = plan.steps.flatMap(t =>
          t.inputs.toVector.flatMap { case (p, b) => b.task.map((_, b.port, t.id, p)) })
        // A producer port may feed one consumer only: two steps both reading port out of step a
        // fail here.
        require(edges.map(e => (e._1, e._2)).distinct.size == edges.size,
          "fan-out requires an explicit duplicating operator")
        // Job output names must map to distinct ports, and no output port may also feed a step.
        require(plan.outputs.values.toSet.size == plan.outputs.size &&
          !plan.outputs.values.exists(p => edges.exists(e => (e._1, e._2) == p)),
          "output is consumed more than once")
        // Non-source steps each take a task slot, so a plan needing more than max_concurrent_tasks
        // is rejected up front; as an IllegalArgumentException it is never retried.
        require(plan.steps.count(_.operator != Jobs.ItemSource) <= config.maxConcurrentTasks,
          "pipeline needs more local task slots; increase max_concurrent_tasks")
        // One queue per consumer input, keyed by (consumer step, input port), which is how a
        // worker finds its own inputs later.
        val queues = edges.map(e => (e._3, e._4) -> new FrameQueue(token)).toMap
        // Carries frames bound to job outputs from the workers to the calling thread.
        val terminal = new FrameQueue(token)
        val completed = java.util.concurrent.ConcurrentHashMap.newKeySet[String]()
        val available = checkpoints.map(_.available).getOrElse(Set.empty)
        val needed = CheckpointRecovery.needed(plan, policy.checkpoints, available)
        // A checkpoint is reused only when every outgoing port of the step was checkpointed
        val reused = needed.filter(id =>
          available(id) && outgoing.getOrElse(id, Set.empty).forall(p => policy.checkpoints(id -> p)))
        val recovery = Json.obj()
        // Sorted so the recorded list has a stable order.
        recovery.putArray("reused_checkpoints").addAll(reused.toVector.sorted.map(Json.mapper.getNodeFactory.textNode).asJava)
        checkpoints.foreach(c => recovery.set[JsonNode]("checkpoints", c.snapshot))
        record.update("running", recovery)

        // Steps not needed in this attempt get no history record and no worker thread.
        plan.steps.filter(t => needed(t.id)).foreach { t =>
          // A step that is a prepared group is recorded as an execution_unit; any other step is
          // recorded as a job_task.
          val child = config.executionHistory.begin(
            if (preparedUnits.groups.contains(t.id)) "execution_unit" else "job_task",
            metadata = Json.obj().put("parent_execution_id", record.id)
              .put("task_id", t.id).put("attempt_id", attempt).put("operator", t.operator),
            state = "waiting_inputs")
          val details = Json.obj()
          t.title.foreach(details.put("title", _))
          val inputs = details.putObject("inputs")
          t.inputs.foreach { case (p, b) =>
            val n = inputs.putObject(p).put("port", b.port).put("view", b.view)
            b.task.foreach(n.put("task", _))
            b.uri.foreach(n.put("uri", _))
          }
          child.update("waiting_inputs", details)

          threads += StreamProtocol.thread(token) {
            val counters = new ConcurrentHashMap[String, PortMetrics]()
            val begun = scala.collection.mutable.Set.empty[String]
            val ended = scala.collection.mutable.Set.empty[String]
            var writer = Option.empty[xstream.execution.CheckpointWriter]
            // Ports of this step that the policy checkpoints; their frames go to the writer, not
            // downstream, and are replayed only after commit.
            val selected = policy.checkpoints.collect { case (`t`.id, port) => port }

            // Port counters are created on the first frame and keyed as inputs/port or
            // outputs/port.
            def observe(direction: String, port: String, frame: OperatorFrame): Unit =
              counters.computeIfAbsent(s"$direction/$port", _ => new PortMetrics(allocator)).observe(frame, false)

            def metrics(): com.fasterxml.jackson.databind.node.ObjectNode = {
              val metrics = Json.obj()
              val ports = metrics.putObject("ports")
              counters.asScala.foreach { case (port, value) => ports.set[JsonNode](port, value.snapshot) }
              metrics
            }

            // Only task_state events change a member's record, but any event naming a step outside
            // the group fails the step.
            def event(h: JsonNode, members: Map[String, ExecutionHistory#Record]): Unit = {
              val id = h.path("task").asText
              require(members.contains(id), "unknown group step")
              if (h.path("type").asText == "task_state") members(id).update(h.path("state").asText,
                Json.obj().put("runtime_pid", h.path("runtime_pid").asLong))
            }

            // Routes a frame to the consuming step's queue, or to the job output it is bound to
            def deliver(
                f: OperatorFrame,
                edges: Vector[(String, String, String, String)],
                t: Task,
                queues: Map[(String, String), FrameQueue],
                plan: JobPlan,
                terminal: FrameQueue
            ): Unit = {
              val port = StreamProtocol.header(f).path("port").asText
              // A port wired to a step sends the frame on, renamed to that step's input port.
              // Otherwise it goes to the job output bound to it, renamed to the output name with
              // this step's id. A frame on a port bound to neither is dropped.
              edges.find { case (from, out, _, _) => from == t.id && out == port } match {
                case Some((_, _, to, input)) => queues((to, input)).put(StreamProtocol.rename(f, input))
                case None => plan.outputs.find(_._2 == (t.id, port))
                  .foreach { case (name, _) => terminal.put(StreamProtocol.rename(f, name, t.id)) }
              }
            }

            try {
              child.update("running", Json.obj().put("checkpoint_reused", reused(t.id)))
              // A reused step replays its stored frames and never runs the operator.
              if (reused(t.id)) checkpoints.get.replay(t.id, selected, token)(deliver(_, edges, t, queues, plan, terminal))
              else {
                // The writer starts before the operator, so every frame on a selected port is
                // captured.
                if (selected.nonEmpty) writer = Some(checkpoints.get.begin(t.id, selected, token.active _))
                val inputs = scala.collection.mutable.Map.empty[String, FrameSource]
                val acquired = t.operator != Jobs.ItemSource
                // The slot is taken without waiting; if none is free the step fails with
                // IllegalArgumentException, which rules out a retry.
                if (acquired) require(config.taskSlots.tryAcquire(), "node task capacity reached")
                try {
                  t.inputs.foreach { case (p, b) =>
                    // A uri binding reads from an external source; any other input reads the queue
                    // that deliver fills for this step and port.
                    val raw = b.uri.map(u => source(b, token)).getOrElse(queues((t.id, p)))
                    inputs(p) = new FrameSource {
                      override def next(): Option[OperatorFrame] = {
                        val f = raw.next()
                        f.foreach(observe("inputs", p, _))
                        f
                      }
                      override def close(): Unit = raw.close()
                    }
                  }

                  // Validates the start/data/end sequence per port before routing the frame
                  def output(f: OperatorFrame): Unit = {
                    // Rejects output once the token has failed.
                    token.active()
                    val h = StreamProtocol.header(f)
                    val port = h.path("port").asText
                    // Check and update run under one lock: start then data then end passes, data
                    // before start fails, and a second end fails because the port is already
                    // ended.
                    begun.synchronized(h.path("type").asText match {
                      case "start" => require(begun.add(port), "duplicate output start")
                      case "data" => require(begun(port) && !ended(port), "invalid output data")
                      case "end" => require(begun(port) && !ended(port) && ended.add(port), "invalid output end")
                      case _ => throw new IllegalArgumentException("invalid operator output event")
                    })
                    observe("outputs", port, f)
                    // writer is set whenever selected is non-empty, so get cannot be empty here.
                    if (selected(port)) writer.get.append(port, f)
                    else deliver(f, edges, t, queues, plan, terminal)
                  }

                  // A step that reads a binding forwards each frame through output on port result,
                  // enforcing the same start/data/end rules.
                  Jobs.readBinding(t) match {
                    case Some(b) =>
                      val stream = token.add(source(b, token))
                      try {
                        var f = stream.next()
                        while (f.nonEmpty) {
                          output(StreamProtocol.rename(f.get, "result"))
                          f = stream.next()
                        }
                      } finally stream.close()
                    case None =>
                      val group = preparedUnits.groups.get(t.id)
                      // Member step ids come from the steps array of the group's group.json; each
                      // gets its own record marked shared_process.
                      val members = group.toVector.flatMap(_.operator.command.files.get("group.json"))
                        .flatMap(bytes => Data.mapper.readTree(bytes).path("steps").elements.asScala)
                        .map(_.path("id").asText)
                        .map(id => id -> config.executionHistory.begin("job_task",
                          metadata = Json.obj().put("parent_execution_id", record.id).put("task_id", id)
                            .put("execution_mode", "shared_process"),
                          state = "waiting_inputs"))
                        .toMap
                      try executor.execute(t, inputs.toMap, output, token, group.map(_.operator),
                        group.map(_ => event(_, members)), Some(child.update("running", _)), policy.resources, Some(sinks),
                        attempt, record.id)
                      catch {
                        case failure: Throwable =>
                          // Every member is marked failed with the group's error before the
                          // failure is rethrown.
                          members.values.foreach(_.update("failed", message = Option(failure.getMessage)))
                          throw failure
                      }
                  }
                } finally {
                  // Runs on success and failure alike, so every input is closed and the slot is
                  // always returned; the first close failure is rethrown after the rest are closed.
                  var failure: Throwable = null
                  inputs.values.foreach(i => try i.close() catch { case NonFatal(e) => if (failure == null) failure = e else failure.addSuppressed(e) })
                  if (acquired) config.taskSlots.release()
                  if (failure != null) throw failure
                }
                // Each port this step feeds must have ended, or the step fails with
                // IllegalArgumentException.
                require(outgoing.getOrElse(t.id, Set.empty).subsetOf(ended.toSet), "missing output end")
                token.active()
                // The commit comes only after all ends are checked, and the replay that follows
                // sends committed frames downstream.
                writer.foreach(_.commit())
                checkpoints.foreach(c => { val status = Json.obj(); status.set[JsonNode]("checkpoints", c.snapshot); record.update("running", status) })
                if (selected.nonEmpty) checkpoints.get.replay(t.id, selected, token)(deliver(_, edges, t, queues, plan, terminal))
              }
              token.active()
              child.update("succeeded", metrics())
              completed.add(t.id)
              ()
            } catch {
              case error: Throwable =>
                // The state comes from the token's cause, not the raw error, so a step torn down
                // by the deadline is recorded as expired.
                val failure = token.cause(error)
                child.update(failure match {
                  case _: TimeoutException => "expired"
                  case _: CancellationException => "cancelled"
                  case _ => "failed"
                }, metrics(), Some(Option(error.getMessage).getOrElse("step failed")))
                throw error
            } finally writer.foreach { writer =>
              try writer.close()
              catch {
                case NonFatal(cause) => throw new SinkDiscardException(
                  "Checkpoint cleanup failed; automatic retry is forbidden", cause)
              }
            }
          }
        }

        val workers = threads.toVector
        // Once every worker has finished, ending the terminal queue lets the drain loop below
        // stop.
        val completion = StreamProtocol.thread(token) { workers.foreach(waitFor(_, token)); terminal.end() }
        threads += completion
        // Job outputs are emitted on the calling thread, in the order they reach the terminal
        // queue.
        var item = terminal.next()
        while (item.nonEmpty) {
          emit(item.get)
          item = terminal.next()
        }
        waitFor(completion, token)
        root.active()
        token.active()
        record.update("committing")
        // Sinks commit only after all workers and the completion thread are done; the callback
        // rechecks both the root and the token.
        sinks.onComplete { () => root.active(); token.active() }
        val committed = Json.obj()
        val sinkStates = committed.putObject("sinks")
        sinks.states.foreach { case (sink, state) => sinkStates.put(sink, state) }
        record.update("running", committed)
        attemptRecord.put("state", "succeeded").put("finished_at_ms", Json.now)
        record.update("running", Json.obj().set("attempts", attempts))
        // Leaves the retry loop; the finally below still closes the token and joins the threads.
        return
      } catch {
        case error: Throwable =>
          val failure = token.cause(error)
          attemptRecord
            .put("state", failure match {
              case _: TimeoutException => "expired"
              case _: CancellationException => "cancelled"
              case _ => "failed"
            })
            .put("finished_at_ms", Json.now)
            .put("message", Option(failure.getMessage).getOrElse("attempt failed").take(2048))
          record.update("running", Json.obj().set("attempts", attempts))
          // Workers are stopped and joined, up to 5 s each, before sinks are discarded, so no step
          // still writes into a sink being rolled back. Failing first gives them the attempt's cause.
          // Only the first failure closes the token's resources: closing them again here could
          // interrupt a worker that is still discarding a sink.
          token.fail(failure)
          // A worker still running after 5 s makes the require below fail with
          // IllegalArgumentException instead of retrying.
          threads.foreach(_.join(5000))
          // If discarding fails, that cleanup error is thrown with the attempt's failure
          // suppressed in it.
          try sinks.onDiscard(failure)
          catch { case cleanup: SinkDiscardException => cleanup.addSuppressed(failure); throw cleanup }
          require(!threads.exists(_.isAlive), "previous attempt did not stop")
          val discarded = Json.obj()
          val sinkStates = discarded.putObject("sinks")
          sinks.states.foreach { case (sink, state) => sinkStates.put(sink, state) }
          record.update("running", discarded)
          // A cancelled caller stops retries here, before the retry decision.
          root.active()
          // Failures after a commit began, policy violations and timeouts are never retried
          val nonretry = sinks.commitStarted ||
            failure.isInstanceOf[SinkCommitException] ||
            failure.isInstanceOf[SinkDiscardException] ||
            failure.isInstanceOf[IllegalArgumentException] ||
            failure.isInstanceOf[TimeoutException] ||
            failure.isInstanceOf[CancellationException] ||
            Option(failure.getMessage).exists(_.contains("FORBIDDEN"))
          // With maxRetries = 2, the attempts with retry 0 and 1 may be retried, and a failure at
          // retry 2 is rethrown.
          if (retry < policy.maxRetries && !nonretry) {
            val previous = attempt
            attempt = Json.uuid
            retry += 1
            // Tells the caller through emit that an attempt failed, using an empty port and both
            // attempt ids.
            emit(OperatorFrame(Json.mapper.writeValueAsBytes(Json.obj()
              .put("type", "attempt_failed").put("port", "")
              .put("attempt_id", previous).put("next_attempt_id", attempt)
              .put("retry_count", retry)
              .put("message", Option(failure.getMessage).getOrElse("attempt failed")))))
          } else throw failure
      } finally {
        // Runs after every attempt, successful or not, and joins its threads before the next one
        // starts.
        token.close()
        threads.foreach(_.join(5000))
      }
    }
  }

  /**
   * Joins in 50 ms steps and checks the token between them, so a cancel or the deadline can end
   * the wait. The final check catches a failure recorded as the thread ended.
   */
  private def waitFor(t: Thread, c: StreamCancel): Unit = {
    while (t.isAlive) { c.active(); t.join(50) }
    c.active()
  }
}
