/*
 * Describes an operator program and turns it into a launch command (entrypoint, arguments,
 * environment, files and mounts) through an executor plugin. The inference-worker variants build
 * on the plain or source command and replace only its arguments with a request and response fifo
 * pair. Source commands throw unless an executor overrides them, and groups of steps get no
 * command by default.
 */
package xstream.execution

import java.nio.file.Path

import xstream.data.Plugin

case class OperatorProgram(
    reference: String,
    entrypoint: String,
    artifact: Option[Path],
    configuration: Map[String, AnyRef] = Map.empty,
    inputs: Map[String, Set[String]] = Map.empty,
    outputs: Map[String, Set[String]] = Map.empty
)

/**
 * An executor that leaves arguments unset gets the default operator invocation, which reads from
 * /input and its params.json.
 */
case class OperatorCommand(
    entrypoint: Option[Vector[String]] = None,
    arguments: Vector[String] = Vector("operator", "/input", "/input/params.json"),
    environment: Map[String, String] = Map.empty,
    executableScratch: Boolean = false,
    files: Map[String, Array[Byte]] = Map.empty,
    mounts: Map[String, Path] = Map.empty)

trait OperatorExecutor extends Plugin {
  def id: String

  def command(program: OperatorProgram, artifactPath: Option[String]): OperatorCommand

  def sourceCommand(program: OperatorProgram, artifactPath: String): OperatorCommand =
    throw new IllegalArgumentException(s"executor $id does not support source")

  def inferenceWorkerCommand(
      program: OperatorProgram,
      artifactPath: Option[String]
  ): OperatorCommand = {
    // copy keeps the entrypoint, environment, files and mounts from command, so the worker starts
    // in the same setup.
    command(program, artifactPath).copy(
      arguments = Vector("infer-worker", "/input/requests.fifo", "/input/responses.fifo")
    )
  }

  def sourceInferenceWorkerCommand(
      program: OperatorProgram,
      artifactPath: String
  ): OperatorCommand = {
    // Goes through sourceCommand, so it throws the same exception unless sourceCommand is
    // overridden.
    sourceCommand(program, artifactPath).copy(
      arguments = Vector("infer-worker", "/input/requests.fifo", "/input/responses.fifo")
    )
  }

  /**
   * None means the executor gives no single command for the group.
   */
  def groupCommand(group: OperatorGroup): Option[OperatorCommand] = None
}

case class OperatorGroupBinding(
    task: Option[String],
    port: String
)

case class OperatorGroupContract(
    representations: Set[String],
    formats: Set[String],
    schema: Option[String] = None,
    cardinality: Option[String] = None
)

case class OperatorGroupStep(
    id: String,
    program: OperatorProgram,
    artifactPath: Option[String],
    params: java.util.Map[String, Object],
    bindings: Map[String, OperatorGroupBinding],
    inputs: Map[String, OperatorGroupContract],
    outputs: Map[String, OperatorGroupContract]
)

case class OperatorGroup(
    steps: Vector[OperatorGroupStep],
    outputs: Map[String, (String, String)]
)
