/*
 * Tests inline operators declared inside a job file: Python and JVM SDK programs, a command, and
 * scripts given inline or by path, each run on a runtime from the config's inline_runtimes. job
 * writes a job that reads cities.csv as bytes, chains the named inline steps in order, and ends in
 * a client sink. setup writes the program files those definitions refer to. The tests check the
 * chained output and the errors for an unknown runtime, mismatched ports, a wrong yield type, and
 * an environment without a local operator base.
 */
package xstream.engine

import java.nio.file.{Files, Path}
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import xstream.RunnerSupport.*

class InlineOperatorsTest:
  private val runtimes = """inline_runtimes:
    |  python: {image: xstream-runtime:local, executor: python}
    |  jvm: {image: xstream-runtime:local, executor: jvm}
    |  shell: {image: xstream-runtime:local, executor: command}
    |max_concurrent_tasks: 6
    |""".stripMargin
  private val bytesPorts = "inputs: {source: {representations: [bytes], formats: []}}, outputs: {result: {view: bytes}}"
  /**
   * Tool ports feed the input to stdin and take the output from stdout as text.
   */
  private val toolPorts = "inputs: {source: {view: bytes, binding: stdin}}, outputs: {result: {view: bytes, binding: stdout, format: text}}"

  private def job(work: Path, steps: String*) =
    write(work, "job.yaml", s"""name: inline
      |operators:
      |  upper: {type: sdk, role: transform, runtime: python, program: {path: upper.py}, $bytesPorts}
      |  semicolons: {type: sdk, role: transform, runtime: jvm, program: {path: Semicolons.scala, entrypoint: Semicolons}, $bytesPorts}
      |  france: {type: command, role: transform, runtime: shell, command: /bin/grep, args: [FR], $toolPorts}
      |  sorted: {type: script, role: transform, runtime: shell, interpreter: /bin/sh, script: {source: "sort -r"}, $toolPorts}
      |  spaced: {type: script, role: transform, runtime: shell, interpreter: /bin/sh, script: {path: spaced.sh}, $toolPorts}
      |steps:
      |  - {id: read, operator: item_source@1.0, inputs: {}, params: {uri: "context:/data/cities.csv", view: bytes}}
      |""".stripMargin + (("read" +: steps).zip(steps).map((from, s) => s"  - {id: $s, operator: {inline: $s}, inputs: {source: $from}}\n").mkString) +
      s"  - {id: out, operator: client_sink@1.0, inputs: {result: ${steps.last}}}\n")

  private def setup() =
    val work = Files.createTempDirectory("inline")
    write(work, "upper.py", "def process(inputs, params):\n    for chunk in inputs['source']:\n        yield chunk.upper()\n")
    write(work, "Semicolons.scala", """object Semicolons extends xstream.operator.BytesOperator {
      |  def transform(chunk: Array[Byte], params: com.fasterxml.jackson.databind.JsonNode) = new String(chunk).replace(",", ";").getBytes
      |}""".stripMargin)
    write(work, "spaced.sh", "tr ';' ' '\n")
    (work, config(work, Path.of("examples/data").toAbsolutePath, runtimes))

  @Test def eachInlineTypeRunsAsAStep(): Unit =
    val (work, config) = setup()
    val r = run(config, job(work, "upper", "semicolons", "france", "sorted", "spaced"))
    assertEquals(None, r.failure, r.err)
    // Uppercase, commas to semicolons, grep keeps FR lines, sort -r reverses their order, and
    // semicolons become spaces.
    assertEquals("NANTES FR 320000\nLYON FR 522000\n", r.text)

  @Test def refusesUnknownRuntimesMismatchedPortsAndOtherValues(): Unit =
    val (work, config) = setup()
    val unknown = run(config, write(work, "unknown.yaml", Files.readString(job(work, "sorted")).replace("runtime: shell, interpreter", "runtime: perl, interpreter")))
    assertTrue(unknown.message.contains("inline runtime is not configured: perl"), unknown.message)
    val ports = run(config, write(work, "ports.yaml", Files.readString(job(work, "upper")).replace("{inline: upper}, inputs: {source: read}", "{inline: upper}, inputs: {other: read}")))
    assertTrue(ports.message.contains("inline input ports differ from definition"), ports.message)
    // Overwrites upper.py with a process that yields an int.
    write(work, "upper.py", "def process(inputs, params):\n    yield 42\n")
    val yielded = run(config, job(work, "upper"))
    assertTrue(yielded.message.contains("TypeError: process must yield bytes or RecordBatch"), yielded.message)
    val embedded = LocalEngine(xstream.util.YamlDocument.parse(Files.readString(config)), xstream.data.PluginEnvironment())
    try
      val withoutBase = new EngineEnvironment:
        export embedded.{localOperatorBase as _, *}
      val step = Jobs.parse(Files.readString(job(work, "upper"))).steps.last
      val refused = assertThrows(classOf[IllegalArgumentException], () => Jobs.authorizeSource(withoutBase, step))
      assertEquals("requirement failed: FORBIDDEN: inline operators require a local engine", refused.getMessage)
    finally embedded.close()
