/*
 * Turns a stream endpoint program into a command that carries the endpoint operation in one
 * environment variable, with no mounts.
 */
package xstream.operator.executors

import xstream.execution._
import xstream.operator.StreamEndpoint

final class StreamExecutor extends OperatorExecutor:
  val id = "stream"

  def command(program: OperatorProgram, artifactPath: Option[String]) =
    require(program.configuration.isEmpty, "stream executor does not accept configuration")
    // A missing artifact fails like configuration does, with IllegalArgumentException.
    val operation = StreamEndpoint.read(program.artifact.getOrElse(throw IllegalArgumentException("stream endpoint program required")), program.entrypoint)
    OperatorCommand(mounts = Map.empty, environment = Map("XSTREAM_STREAM_ENDPOINT" -> operation))
