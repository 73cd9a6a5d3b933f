/*
 * Tests operator fusion. A chain of two JVM or two Python transforms runs in one shared process
 * under "fused", keeps one container per step under "isolated", and falls back to isolated steps
 * when the executors differ. The companion object builds a library of JVM Upper/Reverse and Python
 * pyupper/pyreverse operators. withFusion writes one config per mode whose records go to
 * executions-<mode>. Chains run through the runner and embedded through LocalEngine.run, and the
 * tests compare output text with job and member records.
 */
package xstream.engine

import com.fasterxml.jackson.databind.JsonNode
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import scala.jdk.CollectionConverters.*
import xstream.RunnerSupport.*
import xstream.data.PluginEnvironment
import xstream.execution.{StreamCancel, StreamProtocol}
import xstream.operator.JvmOperatorsTest.{chain, jvm, setup}
import xstream.util.YamlDocument

object FusionTest:
  /** A Python operator file: `process(ctx)` for a fused group, and the frame protocol when run alone. */
  def python(change: String) = s"""def change(data):
    |    return $change
    |
    |def process(ctx):
    |    out = ctx.bytes_output('result', 'csv')
    |    parts = []
    |    ctx.input('source').foreach_bytes(parts.append)
    |    out.write(change(b''.join(parts)))
    |
    |if __name__ == '__main__':
    |    import json, struct, sys
    |    import pyarrow.ipc as ipc
    |    def frame(kind, data=b''):
    |        header = json.dumps({'type': kind, 'port': 'result', 'representation': 'bytes', 'format': 'csv'}).encode()
    |        sys.stdout.buffer.write(struct.pack('>II', len(header), len(data)) + header + data)
    |    entry = json.load(open('/input/manifest.json'))[0]
    |    with open('/input/' + entry['file'], 'rb') as f, ipc.open_stream(f) as reader:
    |        data = b''.join(v.as_py() for batch in reader for v in batch.column(0))
    |    frame('start'); frame('data', change(data)); frame('end')
    |""".stripMargin

  /**
   * Python operator manifest: bytes input in any format, and a bytes output named result.
   */
  def py(name: String) = s"""role: transform
    |executor: python
    |entrypoint: $name
    |artifact: $name.py
    |parameters: {type: object, properties: {}, required: [], additionalProperties: true}
    |inputs: {source: {representations: [bytes], formats: []}}
    |outputs: {result: {view: bytes}}
    |""".stripMargin

  /** The library's operators: JVM upper/reverse and Python pyupper/pyreverse. */
  def library(): (Path, Path) =
    val (work, config) = setup("upper" -> jvm("upper", "xstream.operator.Upper", "bytes", "bytes"),
      "reverse" -> jvm("reverse", "xstream.operator.Reverse", "bytes", "bytes"),
      "pyupper" -> py("pyupper"), "pyreverse" -> py("pyreverse"))
    write(work, "library/pyupper/1.0/pyupper.py", python("data.upper()"))
    write(work, "library/pyreverse/1.0/pyreverse.py", python("data[::-1]"))
    (work, config)

  def withFusion(work: Path, config: Path, mode: String): Path =
    // Replacing "/executions" gives each mode its own records directory; the fusion mode is
    // appended as the last line.
    write(work, s"$mode.yaml", Files.readString(config).replace("/executions", s"/executions-$mode") + s"\noperator_fusion: $mode\n")

  /** The records of one execution directory. */
  def records(work: Path, mode: String): Vector[JsonNode] = xstream.RunnerSupport.records(work.resolve(s"executions-$mode"))

class FusionTest:
  import FusionTest.*
  /**
   * Uppercasing then reversing cities.csv, which is what every up/back chain here produces.
   */
  private val expected = Files.readString(Path.of("examples/data/cities.csv")).toUpperCase.reverse
  private val input = "{uri: \"context:/data/cities.csv\", view: bytes}"

  /** Runs the chain embedded, as Main builds the engine, and returns the output and the job record. */
  private def embedded(work: Path, config: Path, mode: String, steps: (String, String)*): (String, JsonNode) =
    val out = ByteArrayOutputStream()
    val host = LocalEngine(YamlDocument.parse(Files.readString(withFusion(work, config, mode))), PluginEnvironment())
    try
      // Only the payloads of data frames go to out. The returned id selects this run's job record.
      val id = host.engine.run(Files.readString(chain(work, input, steps*)),
        f => if StreamProtocol.header(f).path("type").asText == "data" then out.write(f.data), StreamCancel())
      (out.toString(UTF_8), records(work, mode).find(_.path("record_id").asText == id).get)
    finally host.close()

  @Test def jvmAndPythonChainsRunInOneSharedProcess(): Unit =
    val (work, config) = library()
    val fused = withFusion(work, config, "fused")
    for (up, back) <- Seq("upper" -> "reverse", "pyupper" -> "pyreverse") do
      val r = run(fused, chain(work, input, "up" -> s"$up@1.0", "back" -> s"$back@1.0"))
      assertEquals(expected, r.text, r.message)
    val all = records(work, "fused")
    val jobs = all.filter(_.path("kind").asText == "local_job")
    // One job per runtime, sorted so that the check does not depend on record order.
    assertEquals(Seq("jvm", "python"), jobs.map(_.path("execution_units").get(0).path("runtime_executor").asText).sorted)
    jobs.foreach: job =>
      val unit = job.path("execution_units").get(0)
      assertEquals("shared_process", unit.path("mode").asText)
      assertEquals("[\"up\",\"back\"]", unit.path("steps").toString)
      // A job's members are the records whose parent is that job and that ran in shared_process
      // mode.
      val members = all.filter(r => r.path("parent_execution_id").asText == job.path("record_id").asText &&
        r.path("execution_mode").asText == "shared_process")
      assertEquals(Seq("back:succeeded", "up:succeeded"), members.map(r => r.path("task_id").asText + ":" + r.path("state").asText).sorted)
    // The embedded call runs the whole plan as one group.
    val (text, job) = embedded(work, config, "fused", "up" -> "pyupper@1.0", "back" -> "pyreverse@1.0")
    assertEquals(expected, text)
    assertEquals("shared_process", job.path("execution_mode").asText)
    assertEquals("[\"up\",\"back\"]", job.path("execution_units").get(0).path("steps").toString)

  @Test def isolatedPolicyAndMixedRuntimesKeepOneContainerPerStep(): Unit =
    val (work, config) = library()
    val r = run(withFusion(work, config, "isolated"), chain(work, input, "up" -> "upper@1.0", "back" -> "reverse@1.0"))
    assertEquals(expected, r.text, r.message)
    val job = records(work, "isolated").find(_.path("kind").asText == "local_job").get
    assertEquals("isolated_by_policy", job.path("fusion_reason").asText)
    // read is a host stream source rather than a containerised step.
    assertEquals(Seq("read:host_stream_source", "up:isolated_step", "back:isolated_step"),
      job.path("execution_units").elements.asScala.map(u => u.path("id").asText + ":" + u.path("mode").asText).toSeq)
    assertEquals("isolated_by_policy", embedded(work, config, "isolated", "up" -> "upper@1.0", "back" -> "reverse@1.0")._2.path("fusion_reason").asText)
    // A JVM and a Python step cannot share a process, so fused falls back to isolated steps.
    val (text, mixed) = embedded(work, config, "fused", "up" -> "upper@1.0", "back" -> "pyreverse@1.0")
    assertEquals(expected, text)
    assertEquals("isolated_steps", mixed.path("execution_mode").asText)
    assertEquals("different_executors", mixed.path("fusion_reason").asText)
