/*
 * Wraps a dataset so that items offering records but no bytes also advertise a bytes view.
 * Requests for that view stream the item's records as JSON lines in chunks of chunkSize. All other
 * calls and views pass through to the source.
 */
package xstream.data

object ItemByteViews:
  def wrap(source: DatasetAccess, nativeViews: Item => Seq[String], chunkSize: Int): DatasetAccess = new DatasetAccess:
    // Items that only offer records get a bytes view synthesized as JSON lines.
    private def fallback(item: Item): Boolean =
      val views = nativeViews(item); views.contains("records") && !views.contains("bytes")

    private def published(item: Item): Item =
      // The total size is cleared while bytes is appended to the item's view list.
      if fallback(item) then item.copy(views = Some(nativeViews(item) :+ "bytes"), totalSizeBytes = None) else item

    def list(): Seq[Item] = source.list().map(published)
    def list(path: String): Seq[Item] = source.list(path).map(published)
    def describe(path: String): Item = published(source.describe(path))
    def count(path: String) = source.count(path)
    def view[S](path: String, kind: DataViewType[S]): Option[DataView[S]] =
      LogicalPath.validate(path)
      // The fallback test uses the source's own description, not the published one, because the
      // published one already lists bytes.
      if (kind ne DataViews.Bytes) || !fallback(source.describe(path)) then source.view(path, kind)
      else Some(DataViews.blocks[ByteChunk, AllBytes.type]((allBytes, context, out) =>
        val records = source.requireView(path, DataViews.Records).open(Scan(), context)
        try RecordJsonl.encode(out, context.check, chunkSize)(consumer => ArrowBlocks.consume(records, consumer))
        finally records.close())).asInstanceOf[Option[DataView[S]]]
    override def close(): Unit = source.close()
