package xstream.data

import java.io.FileNotFoundException

/** shared catalog-backed behavior with bounded whole-source byte access */
abstract class StructuredDataAccess(
  source: ByteSource,
  chunkBytes: Int = 64 * 1024
) extends DatasetAccess {

  /** resolved logical children or descriptors keyed by normalized path */
  protected def entries: Seq[Item]

  /** format-specific byte, stream, table, or array content lookup */
  protected def content[S](path: String, kind: DataViewType[S]): Option[DataView[S]]

  /** all format entries */
  override def list(): Seq[Item] = entries

  /** returns exact catalog entry */
  override def describe(path: String): Item = {
    // The root is synthesized as a folder with only a byte view rather than looked up in entries.
    // Every other path must match a catalog entry exactly, or it throws.
    LogicalPath.validate(path); if (path == "/") Item("/", "", None, "folder", views = Some(List("bytes"))) else entries.find(_.path == path).getOrElse(throw new FileNotFoundException("structured item not found"))
  }

  /** direct folder children only */
  override def list(path: String): Seq[Item] = {
    // Matching on parent equality returns direct children only.
    require(describe(path).kind == "folder", "listing requires folder"); entries.filter(i => LogicalPath.parent(i.path) == path)
  }

  /** uses resolved record count */
  override def count(path: String): Option[Long] = describe(path).recordCount

  /** byte view walks whole source at configured chunk size; others require descriptor support */
  final override def view[S](path: String, kind: DataViewType[S]): Option[DataView[S]] = {
    // Unknown paths throw here instead of returning None.
    val item = describe(path)
    if (path == "/") DataViews.when(kind, DataViews.Bytes) {
      DataViews.blocks[ByteChunk, AllBytes.type] { (_, c, o) =>
        val in = source.open(c.check); try {
          o.start(BytesDescriptor()); val b = new Array[Byte](chunkBytes); var end = false; while (!end) {
            // A read of zero bytes loops again and a negative result ends the stream. c.check runs
            // before every read.
            c.check(); in.read(b) match { case n if n < 0 => end = true; case 0 => (); case n => o.accept(ByteChunk(b, 0, n)) }
          }
        } finally in.close()
      }
    }
    else if (!item.views.exists(_.contains(kind.name))) None else content(path, kind)
  }
}
