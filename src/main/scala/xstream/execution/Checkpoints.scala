package xstream.execution

import xstream.data.Plugin

/** Stores the frames of chosen output ports by key, so a retried attempt can replay them. */
trait CheckpointStore extends AutoCloseable:
  def begin(key: String, ports: Set[String], check: () => Unit): CheckpointWriter
  def get(key: String): Option[CheckpointData]
  def remove(key: String): Unit

/** Collects one attempt's frames; nothing is visible to `get` before `commit`. */
trait CheckpointWriter extends AutoCloseable:
  def append(port: String, frame: OperatorFrame): Unit
  def commit(): Unit

/** A committed checkpoint, held until closed. */
trait CheckpointData extends AutoCloseable:
  def bytes: Long
  def ports: Set[String]
  def open(port: String, check: () => Unit): FrameSource

trait CheckpointStoreProvider extends Plugin:
  def open(settings: Map[String, AnyRef]): CheckpointStore
