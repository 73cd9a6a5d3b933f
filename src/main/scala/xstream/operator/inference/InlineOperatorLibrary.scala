/*
 * Turns the inline operators declared in a pipeline definition into resolved operators that run in
 * a container. `InlineRuntime.read` parses the configured runtimes, each a named image plus a
 * default executor. `resolve` validates the operator through the provider plugin picked by its
 * "type" field and looks up its runtime. It then has the provider stage the program, pins the
 * image to its Docker id and derives the port contracts. Last, it builds the launch command with
 * the executor plugin, calling `check` both before and after this work.
 */
package xstream.operator.inference

import java.nio.file.{Files, Path}

import com.fasterxml.jackson.databind.JsonNode
import com.github.dockerjava.api.DockerClient

import xstream.data.Data
import xstream.execution.{InlineOperator, OperatorExecutor, OperatorPorts, InlineOperatorProvider}
import xstream.operator.OperatorRole

import scala.jdk.CollectionConverters.*

case class InlineRuntime(image: String, executor: String)

object InlineRuntime:
  /**
   * A missing node gives an empty map; otherwise each key must match the name pattern, and its
   * value must hold exactly "image" and "executor", with a non-empty textual image and a textual
   * executor.
   */
  def read(n: JsonNode): Map[String, InlineRuntime] =
    if n.isMissingNode then Map.empty
    else
      require(n.isObject, "inline_runtimes must be a mapping")
      n.fields.asScala.map { e =>
        val d = e.getValue
        require(e.getKey.matches("[A-Za-z_][A-Za-z0-9_.-]{0,127}") &&
          d.isObject &&
          d.fieldNames.asScala.toSet == Set("image", "executor"), "invalid inline runtime")
        require(d.path("image").isTextual &&
          !d.path("image").asText.isEmpty &&
          d.path("executor").isTextual, "inline runtime needs image and executor")
        e.getKey -> InlineRuntime(d.path("image").asText, d.path("executor").asText)
      }.toMap
end InlineRuntime

object InlineOperatorLibrary:
  def validate(
    config: OperatorEnvironment,
    operator: InlineOperator,
  ): Unit =
    // The provider plugin is chosen by the definition's "type" text, so an unknown type fails in
    // the plugin lookup.
    config.plugins.byId(
      classOf[InlineOperatorProvider],
      operator.definition.path("type").asText,
    ).validate(operator.definition)

  def resolve(
    config: OperatorEnvironment,
    runtimes: Map[String, InlineRuntime],
    base: Path,
    operator: InlineOperator,
    docker: DockerClient,
    stage: Path,
    check: () => Unit,
  ) =
    check()
    validate(config, operator)
    // An unmatched "runtime" name fails before the plugin prepares or stages anything.
    val runtime = runtimes.getOrElse(
      operator.definition.path("runtime").asText,
      throw IllegalArgumentException(
        s"inline runtime is not configured: ${operator.definition.path("runtime").asText}",
      ),
    )
    // The stage directory is created first, and its path is handed to the provider along with the
    // size limit and the `check` callback.
    val prepared = config.plugins.byId(
      classOf[InlineOperatorProvider],
      operator.definition.path("type").asText,
    ).prepare(
      operator,
      base,
      Files.createDirectories(stage),
      config.operatorMaxBytes,
      check,
    )
    // An executor chosen by the prepared program overrides the runtime's default one.
    val executor = prepared.executor.getOrElse(runtime.executor)
    // The configured image name is resolved to its Docker image id, so the result refers to that
    // exact image.
    val image = docker.inspectImageCmd(runtime.image).exec.getId
    // Only the artifact's file name is kept, so an artifact named prog.py maps to
    // /operator/prog.py.
    val path = prepared.program.artifact.map(p => s"/operator/${p.getFileName}")
    // Outputs come from the definition alone, with an empty object and no extra entries;
    // `allowPending` permits outputs that are not yet settled.
    val outputs = OperatorOutputContracts.ports(
      operator.definition,
      Data.mapper.createObjectNode,
      Map.empty,
      allowPending = true,
    )
    // A "variant" input accepts every representation the plugins provide
    val inputs = prepared.inputs.map { (port, c) =>
      port -> (
        if c.representations == Set("variant") then
          c.copy(representations = OperatorPorts.representations(config.plugins))
        else c)
    }
    val program = prepared.program.copy(
      inputs = inputs.view.mapValues { p => p.representations }.toMap,
      outputs = outputs.view.mapValues { p => p.representations }.toMap,
    )
    val plugin = config.plugins.byId(classOf[OperatorExecutor], executor)
    // An sdk program is source that the executor runs through its source launcher.
    val command =
      // The sdk path is unwrapped with `get`, so an sdk operator must produce an artifact.
      if operator.definition.path("type").asText == "sdk" then plugin.sourceCommand(program, path.get)
      else plugin.command(program, path)
    check()
    ResolvedOperator(
      image,
      prepared.program.artifact,
      path,
      command,
      inputs,
      outputs,
      executor,
      program = Some(program),
      role = Some(OperatorRole.read(operator.definition)),
      declaration = Some(operator.definition),
    )
  end resolve
end InlineOperatorLibrary
