/*
 * Reads worker-pool tuning from an optional JSON-like value and runs inference calls on workers
 * pooled by key. A request claims the idle slot for its key, waits while that slot is busy, or
 * makes a new slot. If the pool is full, it evicts the least recently used idle slot and retries.
 * The call then runs on its own thread while the caller polls for cancellation, close and the
 * deadline. The pool's monitor guards the slot map, the closed flag and the retiring count, and
 * each slot's monitor guards its worker and retired flag.
 */
package xstream.operator.inference

import java.util.concurrent.{ Callable, CancellationException, ExecutionException, Executors, FutureTask,
  ScheduledExecutorService, TimeUnit, TimeoutException }
import scala.collection.mutable
import scala.util.control.NonFatal
import xstream.data.Data
import xstream.execution.StreamCancel
import xstream.util.Json

/** Inference worker tuning read from the `inference_workers` object. */
case class InferenceWorkerSettings(
    maxWorkers: Int = 4,
    idleSeconds: Int = 60,
    timeoutSeconds: Int = 60
) {
  require(maxWorkers >= 1 && maxWorkers <= 64, "inference_workers.max_workers must be between 1 and 64")
  require(idleSeconds >= 1 && idleSeconds <= 86400, "invalid inference_workers.idle_seconds")
  require(timeoutSeconds >= 1 && timeoutSeconds <= 120, "invalid inference_workers.timeout_seconds")
}

object InferenceWorkerSettings {
  /**
   * A None input yields the defaults of 4 workers, 60 idle seconds and 60 timeout seconds.
   */
  def read(raw: Option[AnyRef]): InferenceWorkerSettings = raw.map { v =>
    val n = Data.mapper.valueToTree[com.fasterxml.jackson.databind.JsonNode](v)
    Json.fields(n, Set.empty, Set("max_workers", "idle_seconds", "timeout_seconds"))
    def number(k: String, d: Int, max: Int) =
      // A key that is absent falls back to the default d, and a key that is present is bounded by
      // 1 and max.
      if (n.has(k)) Json.number(n, k, 1, max).toInt else d
    InferenceWorkerSettings(
      number("max_workers", 4, 64),
      number("idle_seconds", 60, 86400),
      number("timeout_seconds", 60, 120)
    )
  }.getOrElse(InferenceWorkerSettings())
}

private[inference] trait InferenceWorker extends AutoCloseable {
  /**
   * Named in the timeout message when the deadline passes after this worker exists.
   */
  def phase: String = "inference"

  def request(bytes: Array[Byte]): Array[Byte]
}

/** Bounds workers, confines each worker to one request at a time, retires idle workers, drops a worker after a failed call, and gives every call a deadline. */
final class InferenceWorkerPool(settings: InferenceWorkerSettings) extends AutoCloseable {
  /**
   * A new slot starts busy because it is created already leased to its request; worker stays null
   * until that request's thread creates it.
   */
  private class Slot {
    var busy = true
    var used = System.nanoTime()
    var worker: InferenceWorker = null
    var retired = false
  }

  private val slots = mutable.Map.empty[String, Slot]
  private var closed = false
  /**
   * Counts removed slots whose workers are still closing; request adds it to the map size, so with
   * maxWorkers 4, three slots and one retiring still leave no room.
   */
  private var retiring = 0
  private val timer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(r => {
    val t = new Thread(r, "dacp-inference-reaper")
    t.setDaemon(true)
    t
  })
  timer.scheduleWithFixedDelay(() => reap(), 1, 1, TimeUnit.SECONDS)

  /**
   * The retired flag is set under the slot's lock, so each worker is closed at most once even when
   * remove, reap and close overlap.
   */
  private def destroy(slot: Slot): Unit = {
    val w = slot.synchronized {
      if (slot.retired) None
      else { slot.retired = true; Option(slot.worker) }
    }
    w.foreach(worker => try worker.close() catch { case NonFatal(_) => () })
  }

  private def retire(slot: Slot): Unit = {
    // The finally step frees the cap and wakes waiters even if destroy throws.
    try destroy(slot)
    finally synchronized { retiring -= 1; notifyAll() }
  }

  private def remove(key: String, slot: Slot): Unit = {
    val tracked = synchronized {
      if (slots.get(key).contains(slot)) {
        slots.remove(key)
        retiring += 1
        true
      } else false
    }
    // A slot already taken out of the map is only destroyed, so retiring is not lowered without a
    // matching raise.
    if (tracked) retire(slot) else destroy(slot)
  }

  private[inference] def reap(): Unit = {
    val expired = synchronized {
      val now = System.nanoTime()
      val old = slots.toVector.filter { case (_, s) =>
        // With idleSeconds 60, a slot released 61 seconds ago and not busy expires here.
        !s.busy && now - s.used >= TimeUnit.SECONDS.toNanos(settings.idleSeconds)
      }
      old.foreach { case (k, _) => slots.remove(k) }
      retiring += old.size
      old
    }
    expired.foreach { case (_, s) => retire(s) }
  }

  def request(key: String, bytes: Array[Byte], cancel: StreamCancel)(
      create: () => InferenceWorker): Array[Byte] = {
    // One deadline covers both queueing for a slot and the worker call itself.
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(settings.timeoutSeconds)
    var slot: Slot = null

    // Fails when the stream is cancelled, the pool is closed or the deadline has passed.
    def active(): Unit = {
      cancel.active()
      synchronized(require(!closed, "inference workers are closed"))
      if (System.nanoTime() >= deadline) {
        val phase =
          // Before a slot or its worker exists, the phase reads "worker queue".
          Option(slot).flatMap(s => s.synchronized(Option(s.worker))).map(_.phase).getOrElse("worker queue")
        throw new TimeoutException(s"structure inference worker timed out during $phase")
      }
    }

    while (slot == null) {
      active()
      val evicted = synchronized {
        require(!closed, "inference workers are closed")
        slots.get(key) match {
          case Some(s) if !s.busy =>
            s.busy = true; slot = s; None
          // Waits at most 25 ms on the pool monitor; notifyAll from release or retire wakes it
          // sooner, and the loop re-runs active.
          case Some(_) => wait(25); None
          case None if slots.size + retiring < settings.maxWorkers =>
            slot = new Slot
            slots(key) = slot
            None
          case None =>
            // Only idle slots can be evicted; the victim is retired outside the lock before the
            // loop retries.
            slots.toVector.filterNot(_._2.busy).sortBy(_._2.used).headOption match {
              case Some((k, s)) =>
                slots.remove(k)
                retiring += 1
                Some(s)
              case None => wait(25); None
            }
        }
      }
      evicted.foreach(retire)
    }

    val lease = slot
    val work = new FutureTask[Array[Byte]]((() => {
      val w = lease.synchronized(Option(lease.worker)).getOrElse {
        val created = create()
        lease.synchronized {
          // If the slot was retired while the worker was being created, the new worker is closed
          // and the call fails.
          if (lease.retired) {
            created.close()
            throw new CancellationException("inference worker retired")
          }
          lease.worker = created
        }
        created
      }
      w.request(bytes)
    }): Callable[Array[Byte]])
    val thread = new Thread(work, "dacp-inference-request")
    thread.setDaemon(true)
    thread.start()
    try {
      var result: Option[Array[Byte]] = None
      while (result.isEmpty) {
        active()
        // Polling every 25 ms lets cancellation, close and the deadline interrupt a long call.
        try result = Some(work.get(25, TimeUnit.MILLISECONDS))
        catch { case _: TimeoutException => () }
      }
      // A result that arrives after the deadline or a cancel is still rejected.
      active()
      result.get
    } catch {
      // A failed worker call drops its slot and rethrows the original cause.
      case e: ExecutionException =>
        remove(key, lease)
        throw e.getCause
      case t: Throwable =>
        remove(key, lease)
        work.cancel(true)
        throw t
    } finally synchronized {
      // A removed slot stays busy, so it is never handed out again.
      if (slots.get(key).contains(lease)) {
        lease.busy = false
        lease.used = System.nanoTime()
      }
      notifyAll()
    }
  }

  override def close(): Unit = {
    val old = synchronized {
      closed = true
      val all = slots.values.toVector
      slots.clear()
      notifyAll()
      all
    }
    timer.shutdownNow()
    old.foreach(destroy)
  }
}
