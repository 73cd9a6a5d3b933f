/*
 * Declares a closeable sink that accepts operator frames, plus discard and completion callbacks.
 */
package xstream.execution

import java.io.IOException

trait ResultSink extends AutoCloseable:
  def accept(frame: OperatorFrame): Unit

  @throws[IOException]
  def onDiscard(cause: Throwable): Unit

  def onComplete(): Unit
