/*
 * Settings and services the engine needs on top of the operator environment. Local operator base,
 * inline runtimes, resource limits and the checkpoint store have defaults. Fusion mode,
 * concurrency, task slots, timeout and history must be supplied.
 */
package xstream.engine

import org.apache.arrow.memory.BufferAllocator
import xstream.execution.*
import xstream.operator.inference.{InlineRuntime, OperatorEnvironment}

import java.nio.file.Path
import java.util.concurrent.Semaphore

trait EngineEnvironment extends OperatorEnvironment:
  def localOperatorBase: Option[Path] = None
  def inlineRuntimes: Map[String, InlineRuntime] = Map.empty
  def executionResourceLimits: ExecutionResourceLimits = ExecutionResourceLimits()
  def operatorFusion: String
  def maxConcurrentTasks: Int
  def taskSlots: Semaphore
  def executionTimeoutSeconds: Long
  def checkpointStore: Option[CheckpointStore] = None
  def executionHistory: ExecutionHistory

  /**
   * Each implementation decides how an input binding becomes a frame source.
   */
  def openItem(
      allocator: BufferAllocator,
      binding: InputBinding,
      cancel: StreamCancel
  ): FrameSource
