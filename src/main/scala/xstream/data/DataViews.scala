/*
 * Holds the two view kinds and builds DataViews from plain read functions. apply runs a reader
 * inside a scoped ArrowDataStream with a narrowed check, and blocks layers a typed chunk writer
 * over apply.
 */
package xstream.data

object DataViews {
  val Bytes = new DataViewType[AllBytes.type]("bytes")
  val Records = new DataViewType[Scan]("records")

  def when[S, T](requested: DataViewType[S], expected: DataViewType[T])(view: => DataView[T]): Option[DataView[S]] =
    // Matches by reference, so a separate DataViewType with the same name gives None; the cast
    // holds because eq means S is T.
    if (requested eq expected) Some(view.asInstanceOf[DataView[S]]) else None

  def apply[S](read: (S, StreamContext, ArrowConsumer) => Unit): DataView[S] = new DataView[S] {
    def open(selection: S, context: StreamContext): ArrowDataStream =
      ArrowDataStream.scoped { (out, active) =>
        // the reader's check also fails once the stream is no longer active
        val scoped = context.copy(
          check = () => {
            active()
            context.check()
          })
        // Checked once before read, so a failing check aborts with no output.
        scoped.check()
        read(selection, scoped, out)
      }
  }

  def blocks[K, S](read: (S, StreamContext, DataConsumer[K]) => Unit): DataView[S] =
    apply { (selection, context, out) =>
      val writer = ArrowRepresentations.writer[K](context, out)
      try read(selection, context, writer)
      finally writer.close()
    }
}
