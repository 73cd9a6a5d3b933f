package xstream.execution

import com.fasterxml.jackson.databind.JsonNode
import xstream.data.Plugin

/** Names an execution store provider and its settings; settings are kept out of `toString` */
case class ExecutionStoreDefinition(provider: String, settings: Map[String, Object]) {
  /**
   * Settings are left out so that logging or printing a definition does not expose them.
   */
  override def toString(): String = s"ExecutionStoreDefinition($provider,<private settings>)"
}

/** Backend storage of execution records */
trait ExecutionStore extends AutoCloseable {

  /** Look up a record by id */
  def get(id: String): Option[JsonNode]

  /** All records in the store */
  def records: Vector[JsonNode]

  /** Create a record */
  def create(record: JsonNode): Unit

  /** Update a record */
  def put(record: JsonNode): Unit
}

/**
 * Implementations are plugins; `readOnly` is passed through for the provider to honour.
 */
trait ExecutionStoreProvider extends Plugin {
  /** Open the ExecutionStore */
  def open(settings: Map[String, Object], readOnly: Boolean): ExecutionStore
}
