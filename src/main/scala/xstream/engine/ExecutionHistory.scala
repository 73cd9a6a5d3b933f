/*
 * Keeps a log of execution records as JSON objects in an ExecutionStore, each holding a state,
 * timestamps and a numbered event list. When writable, construction first rewrites every record
 * whose state is not terminal as interrupted, along with its unfinished steps. begin creates a
 * record and returns a Record handle, whose update writes a modified copy back to the store on
 * each call. ExecutionHistoryAdmin opens a file store with recovery off to list or print records.
 */
package xstream.engine

import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.JsonNode
import scala.jdk.CollectionConverters.*
import xstream.data.PluginEnvironment
import xstream.execution.{ExecutionStore, ExecutionStoreProvider}
import xstream.util.Json

/**
 * recoverInterrupted also acts as write permission: when false no recovery runs and begin fails
 * its require; ownsStore decides whether close closes the store.
 */
final class ExecutionHistory(
  val store: ExecutionStore,
  recoverInterrupted: Boolean = true,
  ownsStore: Boolean = true
) extends AutoCloseable:
  private val terminal = Set("succeeded", "failed", "cancelled", "expired", "interrupted", "rejected")
  // Records left unfinished by an earlier run are marked as interrupted.
  if recoverInterrupted then
    // If recovery throws, the history closes before rethrowing, so a failed construction does not
    // leave an owned store open.
    try store.records.foreach { record =>
      val n = record.deepCopy[ObjectNode]
      if !terminal(n.path("state").asText) then
        val now = Json.now
        // The last update time becomes the finish time, so elapsed_ms runs to the last observed
        // moment: created 1000, updated 4000 gives 3000.
        val last = n.path("updated_at_ms").asLong
        n.put("state", "interrupted").put("finished_at_ms", last)
          .put("interruption_detected_at_ms", now).put("updated_at_ms", now)
          .put("elapsed_ms", math.max(0L, last - n.path("created_at_ms").asLong))
          .put("message", "server stopped before recording completion; execution was not resumed")
        if n.path("steps").isArray then n.path("steps").elements.asScala.foreach { t =>
          if !terminal(t.path("state").asText) then
            // The step's former state is kept in last_observed_state before it is overwritten.
            t.asInstanceOf[ObjectNode].put("last_observed_state", t.path("state").asText).put("state", "interrupted")
        }
        // addObject runs before size is read, so the count includes the new event: after begin's
        // single event this one gets sequence 2.
        n.withArray("events").addObject().put("sequence", n.path("events").size)
          .put("state", "interrupted").put("at_ms", now)
        write(n)
    } catch case t: Throwable => { close(); throw t }
  private def write(n: JsonNode): Unit = store.put(n)
  def begin(kind: String, id: String = Json.uuid, metadata: JsonNode = Json.obj(), state: String = "accepted"): Record =
    synchronized {
      require(recoverInterrupted, "history opened read-only"); require(store.get(id).isEmpty, "execution record already exists")
      val n = metadata.deepCopy[ObjectNode]; val now = Json.now
      n.put("record_id", Json.id(id)).put("kind", kind).put("state", state)
        .put("created_at_ms", now).put("updated_at_ms", now).put("finished_at_ms", 0).put("elapsed_ms", 0)
      n.putArray("events").addObject().put("sequence", 1).put("state", state).put("at_ms", now)
      store.create(n); Record(n)
    }
  def get(id: String): Option[JsonNode] = store.get(Json.id(id))
  def list(offset: Int = 0, limit: Int = 100, owner: Option[String] = None): Vector[JsonNode] =
    require(offset >= 0 && limit > 0 && limit <= 1000, "invalid history page")
    // Newest first, ties broken by record_id; offset 100 with limit 100 returns the 101st to 200th
    // records.
    store.records.filter { n => owner.forall(_ == n.path("owner").asText) }
      .sortBy(n => (-n.path("created_at_ms").asLong, n.path("record_id").asText))
      .slice(offset, offset + limit)
  def close(): Unit = if ownsStore then store.close()
  final class Record private[ExecutionHistory](private var n: ObjectNode):
    def id: String = n.path("record_id").asText
    def update(state: String, details: JsonNode = Json.obj(), message: Option[String] = None): Unit =
      synchronized {
        // A terminal record accepts only the same state again, such as a detail update after
        // finishing; any other transition is silently ignored.
        if terminal(n.path("state").asText) && n.path("state").asText != state then return ()
        // Changes go to a copy and n is replaced only after the write returns, so a failing write
        // leaves the handle unchanged.
        val next = n.deepCopy[ObjectNode]; val now = Json.now
        // Bookkeeping keys cannot be overwritten through details.
        details.fields.asScala.filterNot(e => Set("record_id","kind","created_at_ms","events","updated_at_ms","finished_at_ms","elapsed_ms","state").contains(e.getKey))
          .foreach(e => next.set[JsonNode](e.getKey, e.getValue))
        if state != n.path("state").asText then
          next.withArray("events").addObject().put("sequence", next.path("events").size)
            .put("state", state).put("at_ms", now)
        message.foreach(m => next.put("message", m.take(2048)))
        // A repeated terminal update keeps the first finish time; non-terminal states reset it to
        // 0.
        val end = if terminal(state) then if n.path("finished_at_ms").asLong > 0 then n.path("finished_at_ms").asLong else now else 0L
        if state == "running" && next.path("started_at_ms").asLong == 0L then next.put("started_at_ms", now)
        next.put("state", state).put("updated_at_ms", now).put("finished_at_ms", end)
          .put("elapsed_ms", math.max(0L, (if end > 0 then end else now) - next.path("created_at_ms").asLong))
        write(next); n = next
      }

object ExecutionHistoryAdmin:
  def main(args: Array[String]): Unit =
    require(args.length >= 2, "history list DIRECTORY [OFFSET LIMIT] | history get DIRECTORY RECORD_ID")
    val plugins = PluginEnvironment()
    val h = ExecutionHistory(plugins.byId(classOf[ExecutionStoreProvider], "file").open(Map("directory" -> args(1)), true), false)
    // The finally closes the history first and still closes the plugins if that close throws.
    try args(0) match
      case "get" => require(args.length == 3); println(h.get(args(2)).getOrElse(throw IllegalArgumentException("unknown execution record")).toPrettyString)
      case "list" => require(args.length == 2 || args.length == 4); println(Json.mapper.valueToTree[JsonNode](h.list(if args.length == 4 then args(2).toInt else 0, if args.length == 4 then args(3).toInt else 100).asJava).toPrettyString)
      case _ => throw IllegalArgumentException("unknown history command")
    finally try h.close() finally plugins.close()
