/*
 * Sink for chunks of type K, started with a descriptor of the same K.
 */
package xstream.data

trait DataConsumer[K] {
  def start(descriptor: DataDescriptor[K]): Unit
  def accept(chunk: K): Unit
}
