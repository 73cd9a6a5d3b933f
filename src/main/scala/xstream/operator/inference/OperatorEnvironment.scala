/*
 * Declares the settings that operator resolution and inference read, and one service that supplies
 * them. `OperatorInferenceService` owns a worker pool built from its settings and releases it on
 * `close`. `infer` opens a Docker session, resolves the reference inside it and runs inference on
 * the result, consulting the cancellation token before each step.
 */
package xstream.operator.inference

import java.nio.file.Path

import xstream.data.PluginEnvironment
import xstream.execution.{InferenceRequest, InferenceResult, StreamCancel}

trait OperatorEnvironment:
  def allowLocalOperatorManifests: Boolean = true
  def inferenceScope = "embedded"
  def localOperatorLibrary: Path
  def remoteOperatorLibraryUrls: Seq[String]
  def operatorCache: Path
  def operatorMaxBytes: Long
  def plugins: PluginEnvironment
  def inferenceWorkerPool: InferenceWorkerPool

final class OperatorInferenceService(
  override val localOperatorLibrary: Path,
  override val remoteOperatorLibraryUrls: Seq[String],
  override val operatorCache: Path,
  override val operatorMaxBytes: Long,
  override val plugins: PluginEnvironment,
  settings: InferenceWorkerSettings = InferenceWorkerSettings()
) extends OperatorEnvironment, AutoCloseable:
  // A zero or negative size limit is rejected when the service is constructed.
  require(operatorMaxBytes > 0, "operator_max_bytes must be positive")
  /**
   * The pool exists from construction onward, so every `infer` call shares it until `close`.
   */
  override val inferenceWorkerPool = InferenceWorkerPool(settings)

  def infer(
    reference: String,
    request: InferenceRequest,
    cancel: StreamCancel
  ): InferenceResult =
    cancel.active()
    // The Docker client is used only inside this block, for both resolution and the inference run.
    OperatorInference.withDocker { docker =>
      val operator = OperatorLibrary.resolve(this, reference, docker)
      cancel.active()
      OperatorInference.run(this, operator, request, cancel)
    }

  def close(): Unit =
    inferenceWorkerPool.close()
