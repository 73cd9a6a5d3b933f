/*
 * Holds the result of resolution: the image ID, the host artifact and its in-container path, the
 * executor command and port contracts, plus optional program, runtime, dependency environment,
 * role and declaration.
 */
package xstream.operator.inference

import com.fasterxml.jackson.databind.JsonNode
import java.nio.file.Path
import xstream.execution.{OperatorCommand, OperatorProgram, PortContract}
import xstream.operator.OperatorRole

case class ResolvedOperator(
  image: String,
  artifact: Option[Path],
  artifactPath: Option[String],
  command: OperatorCommand,
  inputs: Map[String, PortContract],
  outputs: Map[String, PortContract],
  executor: String = "",
  program: Option[OperatorProgram] = None,
  runtime: Option[JsonNode] = None,
  dependencyEnvironment: Option[JsonNode] = None,
  role: Option[OperatorRole] = None,
  declaration: Option[JsonNode] = None
)
