package xstream.execution

import com.fasterxml.jackson.databind.JsonNode

import xstream.data.Plugin

/** Provider name and its settings; toString leaves the settings out. */
case class MaterializationStoreDefinition(provider: String, settings: Map[String, AnyRef]){
  /**
   * Only the string form hides the settings; they stay readable through the field, pattern
   * matching and copy.
   */
  override def toString = s"MaterializationStoreDefinition($provider,<private settings>)"
}

/** Task artifacts written per port and looked up by key. */
trait MaterializationStore extends AutoCloseable {
  def begin(key: String, metadata: JsonNode, ports: Set[String]): MaterializationWriter
  def get(key: String): Option[MaterializedTask]
  def cleanup(): Unit
}

trait MaterializationStoreProvider extends Plugin {
  def open(settings: Map[String, AnyRef]): MaterializationStore
}

trait MaterializationWriter extends AutoCloseable {
  def append(port: String, frame: OperatorFrame): Unit
  def commit(): Unit
}

trait MaterializedTask extends AutoCloseable {
  def metadata: JsonNode
  def open(port: String): MaterializedFrames
}

trait MaterializedFrames extends AutoCloseable {
  def next(): Option[OperatorFrame]
}
