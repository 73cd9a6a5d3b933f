/*
 * Opens one catalog item, named by a context URI, as a stream of frames. A worker thread opens the
 * dataset lease and the item's byte access, reads the item through the selected view and pushes
 * each frame into a queue shared with the returned source. After the data it adds an "end" frame,
 * then ends the queue. Callers pull frames with next.
 */
package xstream.engine

import org.apache.arrow.memory.BufferAllocator
import xstream.data.*
import xstream.execution.*

import java.net.URI

object CatalogItemSource:
  def open(
      catalog: DataCatalog,
      plugins: PluginEnvironment,
      allocator: BufferAllocator,
      binding: InputBinding,
      cancel: StreamCancel
  ): FrameSource =
    val uri = URI.create(binding.uri.get)
    require(uri.getScheme == "context", "expected context Item URI")
    // The split keeps at most two parts, so "/sales/a/b.csv" gives dataset "sales" and item
    // "a/b.csv", and the item keeps its inner slashes.
    val parts = uri.getPath.stripPrefix("/").split("/", 2)
    require(parts.length == 2, "expected dataset and Item")
    val queue = FrameQueue(cancel)

    val worker =
      StreamProtocol.thread(cancel) {
          // Both the lease and the byte access are registered with cancel as they are opened.
          val lease = cancel.add(catalog.open(parts(0), cancel.active))
          val access = cancel.add(
            ItemByteViews.wrap(
              lease.open(cancel.active),
              plugins.views,
              65536
            )
          )
          try
            val path = "/" + parts(1)
            val item = access.describe(path)
            val view = ItemViews.selectForRead(binding.view, item, plugins)
            ItemFrameStreams.consume(
              access,
              path,
              view,
              item.format,
              binding.scan,
              StreamContext(allocator, cancel.active),
              if Set("bytes", "records")(view) then None
              else Some(DataViewSupports.named(plugins, view)),
              binding.selection,
              binding.uri
            )(queue.put)
            // The end marker is queued only when consume returns normally; an exception skips both
            // it and queue.end.
            queue.put(StreamProtocol.frame("end"))
            queue.end()
          finally
            // Closed in reverse order of opening, so the access never outlives its lease.
            access.close()
            lease.close()
      }

    new FrameSource:
      override def next(): Option[OperatorFrame] = queue.next()

      override def close(): Unit =
        // Waits at most five seconds for the worker and leaves any frames still queued unread.
        worker.interrupt()
        worker.join(5000)
