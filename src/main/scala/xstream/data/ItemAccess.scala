package xstream.data
import org.apache.arrow.memory.BufferAllocator

/** Per-item read handle exposing only views supported by the opened item. */
trait ItemAccess extends AutoCloseable {
 def count(): Option[Long]
 def view[S](kind: DataViewType[S]): Option[DataView[S]]
 /**
  * Handles that hold no resources need not override close.
  */
 def close(): Unit = ()
}

/** Adapter for bounded batch item sources.
  *
  * Concrete formats implement `read`; this adapter chooses either the
  * overridable Scan pipeline or a direct read for an empty scan.
  */
trait BatchItemAccess extends ItemAccess {
 /** Reads one logical item view. */
 protected def read(view: String, a: BufferAllocator, out: BatchReceiver, check: () => Unit): Unit

 protected def readScan(s: Scan, a: BufferAllocator, out: BatchReceiver, check: () => Unit): Unit =
   // Formats that can apply a Scan themselves override this; by default every record is read and
   // the filtering happens in ScanStreams.
   ScanStreams.stream(s, a, out)(filtered => read("records", a, filtered, check))

 def view[S](kind: DataViewType[S]): Option[DataView[S]] =
   // View kinds are matched by reference identity, not equality.
   if (kind eq DataViews.Records) Some(DataViews[Scan] { (s, c, out) =>
     // An empty scan reads records directly; anything else goes through readScan.
     if (s == Scan()) read("records", c.allocator, BatchStreams.arrow(out, "records", c.check), c.check)
     else readScan(s, c.allocator, BatchStreams.arrow(out, "records", c.check), c.check)
   }.asInstanceOf[DataView[S]])
   else if (kind eq DataViews.Bytes) Some(DataViews[AllBytes.type] { (_, c, out) =>
     read("bytes", c.allocator, BatchStreams.arrow(out, "bytes", c.check), c.check)
   }.asInstanceOf[DataView[S]])
   else None
}

/** Dataset facade that centralizes path validation and handle lifetime. */
trait ItemDatasetAccess extends DatasetAccess {
 def openItem(path: String): ItemAccess
 private def use[A](path: String)(f: ItemAccess => A): A = {
   // The handle is closed even when f throws.
   LogicalPath.validate(path); val h = openItem(path)
   try f(h) finally h.close()
 }
 final def count(path: String): Option[Long] = {
   LogicalPath.validate(path)
   // Folders answer None without opening an item handle.
   if (describe(path).kind == "folder") None else use(path)(_.count())
 }
 final def view[S](path: String, kind: DataViewType[S]): Option[DataView[S]] = {
   LogicalPath.validate(path)
   // Availability comes from describe; the item itself is opened only when the view is consumed,
   // and again on each consumption.
   if (!describe(path).views.exists(_.contains(kind.name))) None
   else Some(DataViews[S] { (selection, c, out) => use(path) { h =>
     // Thrown when describe lists the view but the opened handle does not provide it.
     val v = h.view(kind).getOrElse(throw new IllegalArgumentException("unsupported stream view"))
     val s = v.open(selection, c)
     try s.consume(out) finally s.close()
   }})
 }
}
