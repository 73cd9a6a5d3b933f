/*
 * Collects per-port traffic counters from two feeds: observe inspects individual stream frames,
 * and summary takes pre-aggregated group headers. Both refresh the last-activity time and switch
 * record counting on when a start header declares representation records. Counters are atomic so
 * several threads can update them. snapshot reports the totals.
 */
package xstream.engine
import com.fasterxml.jackson.databind.JsonNode
import org.apache.arrow.memory.BufferAllocator
import org.apache.arrow.vector.ipc.ArrowStreamReader
import xstream.execution.{OperatorFrame, StreamProtocol}
import xstream.util.Json

final class PortMetrics(allocator: BufferAllocator):
  private val bytes, remoteBytes, rows = java.util.concurrent.atomic.AtomicLong()
  @volatile private var records = false
  private val last = java.util.concurrent.atomic.AtomicLong()
  def observe(f: OperatorFrame, remote: Boolean) =
    // Data frames seen before any start frame add bytes but no rows, because records is still
    // false.
    val h = StreamProtocol.header(f); last.set(Json.now); if h.path("type").asText == "start" then records = h.path("representation").asText == "records"
    if h.path("type").asText == "data" then
      bytes.addAndGet(f.data.length); if remote then remoteBytes.addAndGet(f.data.length)
      if records then
        val r = ArrowStreamReader(java.io.ByteArrayInputStream(f.data), allocator)
        // Each data frame is decoded as an Arrow stream, and only its first batch's row count is
        // added.
        try { require(r.loadNextBatch, "missing records"); rows.addAndGet(r.getVectorSchemaRoot.getRowCount) }
        finally r.close()
  def summary(h: JsonNode, remote: Boolean = false) =
    last.set(Json.now); if h.path("phase").asText == "start" then records = h.path("representation").asText == "records"
    // A missing payload_bytes reads as 0; negative values fail.
    val n = h.path("payload_bytes").asLong; require(n >= 0, "invalid group metric")
    bytes.addAndGet(n); if remote then remoteBytes.addAndGet(n)
    // Rows are added even while records is false, but snapshot only reports them once records is
    // true.
    if h.has("records") then rows.addAndGet(h.path("records").asLong)
  def snapshot: JsonNode =
    val n = Json.obj().put("payload_bytes", bytes.get).put("remote_payload_bytes", remoteBytes.get).put("last_activity_ms", last.get)
    if records then n.put("records", rows.get) else n
