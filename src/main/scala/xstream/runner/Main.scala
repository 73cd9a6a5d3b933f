/*
 * Command-line entry point with two modes. "build-operator" resolves an operator directory through
 * Docker and prints its runtime descriptor with the artifact path added. The default mode resolves
 * workflow variables in the job YAML and streams its single output to stdout. That run stops when
 * the host's execution timeout expires, and the plugins, engine and cancel handle are closed in
 * reverse order by `Using`.
 */
package xstream.runner

import java.nio.file.{Files, Path}
import scala.util.Using
import xstream.data.PluginEnvironment
import xstream.engine.{Jobs, LocalEngine}
import xstream.execution.StreamCancel
import xstream.operator.inference.{LocalOperatorLibrary, OperatorInference, OperatorLibrary}
import xstream.util.{Json, WorkflowVariables, YamlDocument}

object Main:
  def main(args: Array[String]): Unit =
    if args.headOption.contains("build-operator") then
      require(args.length == 3, "Usage: xstream-runner build-operator CONFIG.yaml OPERATOR_DIRECTORY")
      val config = YamlDocument.parse(Files.readString(Path.of(args(1))))
      Using.resource(PluginEnvironment(Option(config.get("plugin_directory")).map(n => Path.of(n.asText)))) { plugins =>
        Using.resource(LocalEngine(config, plugins)) { host =>
          OperatorInference.withDocker { docker =>
            val op = LocalOperatorLibrary.resolve(host, Path.of(".").toAbsolutePath, args(2), docker, () => ())
            val descriptor = OperatorLibrary.runtimeDescriptor(op)
              .asInstanceOf[com.fasterxml.jackson.databind.node.ObjectNode]
            // `get` throws if the resolved operator has no artifact.
            descriptor.put("artifact", op.artifact.get.toString)
            println(descriptor.toPrettyString)
          }
        }
      }
    else
      require(args.length >= 2 && args.length <= 4,
        "Usage: xstream-runner CONFIG.yaml JOB.yaml [VARIABLES.yaml] [POLICY.yaml]")
      val config = YamlDocument.parse(Files.readString(Path.of(args(0))))
      require(config.isObject, "runner configuration must be a mapping")
      // The default working directory is the job file's parent. For example, a job path of
      // "jobs/a.yaml" becomes the absolute form of "jobs".
      if !config.has("job_working_directory") then
        config
          .asInstanceOf[com.fasterxml.jackson.databind.node.ObjectNode]
          .put("job_working_directory", Path.of(args(1)).toAbsolutePath.normalize.getParent.toString)
      val variables =
        // A missing optional variables or policy file counts as an empty mapping.
        if args.length >= 3 then YamlDocument.parse(Files.readString(Path.of(args(2)))) else Json.obj()
      val policy =
        if args.length >= 4 then YamlDocument.parse(Files.readString(Path.of(args(3)))) else Json.obj()
      // Variables are substituted into the raw text before any parsing, so the output check below
      // sees the resolved job.
      val yaml = WorkflowVariables.resolve(Files.readString(Path.of(args(1))), variables)
      require(Jobs.parse(yaml).outputs.size == 1,
        "xstream-runner stdout requires exactly one selected output; embedded JobEngine supports multiple outputs")
      Using.resource(PluginEnvironment(Option(config.get("plugin_directory")).map(n => Path.of(n.asText)))) { plugins =>
        Using.resource(LocalEngine(config, plugins)) { host =>
          Using.resource(StreamCancel(timeoutSeconds = host.executionTimeoutSeconds)) { cancel =>
            val sink = StreamingOutputSink.stdout(host.allocator, System.out, System.err)
            // The sink is closed even if the run fails or is cancelled, and this happens before
            // the cancel handle and the engine are released.
            try host.engine.runToSink(yaml, sink, cancel, policy)
            finally sink.close()
          }
        }
      }
