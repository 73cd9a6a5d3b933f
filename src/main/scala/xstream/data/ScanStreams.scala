/*
 * Filters and projects record batches on their way to a downstream receiver, applying a scan's row
 * predicate, column selection and optional row limit. `stream` hands `read` a wrapping receiver.
 * Its `start` binds the scan to the incoming schema and opens an output root. Each `putNext` then
 * copies matching rows into that root and forwards them. Reaching the limit aborts reading with an
 * internal exception, after which the listener is still completed and the output root is closed.
 */
package xstream.data

import org.apache.arrow.memory.BufferAllocator
import org.apache.arrow.vector._
import org.apache.arrow.vector.dictionary.DictionaryProvider
import org.apache.arrow.vector.ipc.message.IpcOption

/** Applies a [[xstream.data.Scan]] to record batches streamed into a [[xstream.data.BatchReceiver]]. */
object ScanStreams {

  /**
   * Used only as control flow, so suppression and stack-trace capture are disabled.
   */
  private class LimitReached extends RuntimeException(null, null, false, false)

  /** Bind a scan on the streaming receiver. */
  def stream(scan: Scan, allocator: BufferAllocator, listener: BatchReceiver)(read: BatchReceiver => Unit): Unit = {
    var input: VectorSchemaRoot = null
    var output: VectorSchemaRoot = null
    var bound: BoundScan = null
    var remaining = scan.limit.getOrElse(Long.MaxValue)
    val wrapped = new BatchReceiver {
      override def start(root: VectorSchemaRoot, dictionaries: DictionaryProvider, option: IpcOption): Unit = {
        require(dictionaries == null, "dictionary-encoded records scans are unsupported");
        input = root
        bound = scan.bind(root.getSchema)
        output = VectorSchemaRoot.create(bound.outputSchema, allocator)
        listener.start(output, null, option)
        // A limit of zero stops reading right after the listener has seen the output schema.
        if (remaining == 0) throw new LimitReached
      }
      override def putNext(): Unit = {
        output.clear
        output.allocateNew
        var written = 0
        var row = 0
        // `remaining` carries over between batches; for example, with a limit of 5 and a batch of
        // 8 matching rows, 5 are copied and the rest of the batch is skipped.
        while (row < input.getRowCount && remaining > 0) {
          if (bound.matches(input, row)) {
            // `indices` lists source column positions in output order, so output column `target`
            // comes from input column `source`.
            bound.indices.zipWithIndex.foreach { case (source, target) =>
              output.getVector(target).copyFromSafe(row, written, input.getVector(source))
            }
            written += 1
            remaining -= 1
          }
          row += 1
        }
        // Batches with no matching rows are not forwarded downstream.
        if (written > 0) {
          output.setRowCount(written)
          listener.putNext()
        }
        if (remaining == 0) throw new LimitReached
      }
      override def completed(): Unit = {}
      override def error(t: Throwable): Unit = throw t
    }
    try {
      // Only the limit signal is swallowed; other errors propagate and skip `completed`, though
      // the output root is still closed.
      try read(wrapped) catch { case _: LimitReached => }
      listener.completed()
    } finally {
      if (output != null) output.close
    }
  }
}
