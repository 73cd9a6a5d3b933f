/*
 * Tracks committed checkpoints for one job in a backing store, keyed by step. Writers record their
 * step only on commit, and readers open one port of a committed step. Replay streams stored ports
 * back on threads, and close removes all stored data. CheckpointRecovery works out which steps
 * must rerun and which can be replayed.
 */
package xstream.engine

import com.fasterxml.jackson.databind.JsonNode
import xstream.execution.*
import xstream.util.Json

import java.util.UUID
import scala.collection.mutable

final class JobCheckpoints(store: CheckpointStore)
    extends AutoCloseable:
  /**
   * Maps step id to store key; a step appears only after a successful commit.
   */
  private val keys = mutable.Map.empty[String, String]
  private var closed = false

  def available: Set[String] = synchronized(keys.keySet.toSet)

  def begin(
      step: String,
      ports: Set[String],
      check: () => Unit = () => ()
  ): CheckpointWriter =
    synchronized:
      require(!closed, "checkpoint execution closed")
      // Starting a step again discards its earlier data at once, so the step is unavailable until
      // the new writer commits.
      keys.remove(step).foreach(store.remove)
      val key = UUID.randomUUID.toString
      val writer = store.begin(key, ports, check)
      new CheckpointWriter:
        override def append(port: String, frame: OperatorFrame): Unit =
          writer.append(port, frame)

        override def commit(): Unit =
          JobCheckpoints.this.synchronized:
            require(!closed, "checkpoint execution closed")
            writer.commit()
            // Recorded only after writer.commit returns, so a failed commit leaves the step
            // unavailable.
            keys(step) = key

        override def close(): Unit = writer.close()

  def open(
      step: String,
      port: String,
      check: () => Unit = () => ()
  ): FrameSource =
    synchronized:
      require(!closed, "checkpoint execution closed")
      val data =
        // A step that was never committed fails in keys(step) before the store is asked.
        store
          .get(keys(step))
          .getOrElse(throw IllegalArgumentException("checkpoint unavailable"))
      try
        val source = data.open(port, check)
        new FrameSource:
          override def next(): Option[OperatorFrame] = source.next()

          // Closing the source also releases the checkpoint data.
          override def close(): Unit =
            try source.close()
            finally data.close()
      catch
        case error: Throwable =>
          // Frees the data if opening the port fails, then rethrows.
          data.close()
          throw error

  def replay(step: String, ports: Set[String], cancel: StreamCancel)(
      emit: OperatorFrame => Unit
  ): Unit =
    // one reader thread per port, in sorted port order
    val workers = ports.toVector.sorted.map: port =>
      // Emit runs on these reader threads, so with several ports it may be called concurrently.
      StreamProtocol.thread(cancel) {
          val in = cancel.add(open(step, port, () => cancel.active()))
          try
            var frame = in.next()
            while frame.nonEmpty do
              cancel.active()
              emit(frame.get)
              frame = in.next()
          finally in.close()
      }
    try
      workers.foreach: worker =>
        while worker.isAlive do
          cancel.active()
          // Joins in 50 ms steps so cancellation is checked while waiting.
          worker.join(50)
        cancel.active()
    finally
      workers.foreach(_.join(5000))
      // Each worker gets up to five more seconds; a reader still alive makes replay fail.
      require(!workers.exists(_.isAlive), "checkpoint readers did not stop")

  def snapshot: JsonNode =
    synchronized:
      val n = Json.obj()
      keys.keys.toVector.sorted.foreach: step =>
        val data =
          store
            .get(keys(step))
            .getOrElse(throw IllegalArgumentException("checkpoint unavailable"))
        try
          // Opens each committed step to read its byte size and port names, then closes it.
          val s = n.putObject(step).put("state", "committed").put("bytes", data.bytes)
          val ps = s.putArray("outputs")
          data.ports.toVector.sorted.foreach(ps.add)
        finally data.close()
      n

  override def close(): Unit =
    synchronized:
      if !closed then
        keys.values.toVector.foreach(store.remove)
        keys.clear()
        closed = true

object CheckpointRecovery:
  /**
   * Visits steps from the plan roots. A visited step is always needed, but its dependencies are
   * skipped when it has a checkpoint and every connected (step, port) pair is selected. For the
   * chain C→B→A with B reusable, the result is {C, B}.
   */
  def needed(
      plan: JobPlan,
      selected: Set[(String, String)],
      available: Set[String]
  ): Set[String] =
    val needed = mutable.Set.empty[String]

    def visit(id: String): Unit =
      if needed.add(id) then
        val t = plan.steps.find(_.id == id).get
        val connected =
          ExecutionPolicy.connected(plan).filter(_._1 == id)
        val reusable =
          available(id) && connected.nonEmpty && connected.subsetOf(selected)
        if !reusable then Jobs.dependencies(t).foreach(visit)

    Jobs.roots(plan).foreach(visit)
    needed.toSet
