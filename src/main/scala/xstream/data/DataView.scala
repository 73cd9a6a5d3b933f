/*
 * Opens a selection of type S as an ArrowDataStream under a StreamContext.
 */
package xstream.data

trait DataView[S] {
  def open(selection: S, context: StreamContext): ArrowDataStream
}
