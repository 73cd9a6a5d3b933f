/*
 * Tests structure inference of output descriptors. A JVM operator echoes its records schema and a
 * Python operator declares text bytes; both are built from source and inferred through
 * LocalEngine.inferLocal, and the same operators are also inferred from a library through
 * OperatorInferenceService. The tests check that workers are reused, time out, fail at once with
 * the operator's error, and are removed when their start is cancelled. workers counts Docker
 * containers labelled as inference workers, stopped ones included.
 */
package xstream.operator

import java.nio.file.{Files, Path}
import org.apache.arrow.vector.types.pojo.Schema
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import scala.jdk.CollectionConverters.*
import xstream.RunnerSupport.write
import xstream.data.{PluginEnvironment, Records}
import xstream.engine.LocalEngine
import xstream.execution.{InferenceRequest, StreamCancel, StreamDescriptor}
import xstream.operator.inference.{OperatorInference, OperatorInferenceService}
import xstream.util.{Json, YamlDocument}

class InferenceTest:
  /**
   * A known two-field schema, name as string and population as int64, given on the source input.
   */
  private val schema = Schema(Seq(Records.field("name", "string"), Records.field("population", "int64")).asJava)
  private val records = InferenceRequest(Map("source" -> StreamDescriptor(Set("records"), Set("arrow"), Some(schema), "known")), Json.obj())
  private def bytes(params: String = "{}") = InferenceRequest(Map("source" -> StreamDescriptor(Set("bytes"))), YamlDocument.parse(params))

  /** Answers with a `text` bytes output after sleeping `sleep` seconds, or raises `fail`. */
  private val python = """import sys, time
    |from xstream_operator import descriptor, result, run_inference
    |def infer_outputs(inputs, params):
    |    time.sleep(params.get('sleep', 0))
    |    if 'fail' in params: raise ValueError(params['fail'])
    |    return result({'result': descriptor(['bytes'], ['text'], certainty='known')})
    |run_inference(infer_outputs, sys.argv[1:])
    |""".stripMargin

  private def workers() = OperatorInference.withDocker(_.listContainersCmd().withShowAll(true)
    .withLabelFilter(java.util.Map.of("xstream.execution_mode", "inference_worker")).exec().size)

  @Test def inferLocalAnswersForJvmAndPythonSourceOperators(): Unit =
    val (work, config) = JvmOperatorsTest.setup()
    // Built by copying the test jar as its artifact. Its manifest is then switched from bytes to
    // records ports.
    val populous = LocalOperatorsTest.source(work.resolve("populous"), "scala", "xstream.operator.Populous",
      s"executor: jvm\nbuild: {provider: command, command: [cp, \"${JvmOperatorsTest.jar}\", out.jar], artifact: out.jar}")
    write(populous, "operator.yaml", Files.readString(populous.resolve("operator.yaml")).replace("bytes", "records"))
    LocalOperatorsTest.source(work.resolve("texts"), "python", "texts", "executor: python\nbuild: {provider: python}", "src/texts.py" -> python)
    // A 3 second worker timeout, so the 5 second sleep below must time out.
    val settings = YamlDocument.parse(Files.readString(config) + s"inference_workers: {timeout_seconds: 3}\njob_working_directory: \"$work\"\n")
    val host = LocalEngine(settings, PluginEnvironment())
    val before = workers()
    try
      val jvm = host.inferLocal("populous", records, StreamCancel())
      assertEquals(Some(schema), jvm.outputs("result").schema)
      assertEquals(Set("records"), host.inferLocal("populous", records, StreamCancel()).outputs("result").representations)
      // Two populous calls added only one worker, so the second call reused it.
      assertEquals(before + 1, workers())
      assertEquals(Set("text"), host.inferLocal("texts", bytes(), StreamCancel()).outputs("result").formats)
      val slow = assertThrows(classOf[java.util.concurrent.TimeoutException], () => host.inferLocal("texts", bytes("{sleep: 5}"), StreamCancel()))
      assertEquals("structure inference worker timed out during inference", slow.getMessage)
      // A worker that dies fails the call at once with the operator's own error.
      val started = System.nanoTime
      val failed = assertThrows(classOf[RuntimeException], () => host.inferLocal("texts", bytes("{fail: no such column}"), StreamCancel()))
      assertTrue(failed.getMessage.contains("ValueError: no such column"), failed.getMessage)
      // Under 2.5 s, below the 3 s timeout, so the failure did not wait out the timeout.
      assertTrue(System.nanoTime - started < 2_500_000_000L, "the call waited for its timeout")
    finally host.close()
    // A worker whose start is cancelled, here as soon as its container exists, still removes it.
    val again = LocalEngine(settings, PluginEnvironment())
    // The cancel check turns true once the worker count exceeds before, that is, once the
    // container exists.
    try assertThrows(classOf[java.util.concurrent.CancellationException], () => again.inferLocal("populous", records, StreamCancel(() => workers() > before)))
    finally again.close()
    // Polls every 200 ms, up to 50 times, until the count is back to before.
    assertTrue(Iterator.continually { Thread.sleep(200); workers() }.take(50).contains(before), s"${workers()} inference workers left")

  @Test def serviceInfersLibraryOperators(): Unit =
    val (work, config) = JvmOperatorsTest.setup("populous" -> JvmOperatorsTest.jvm("populous", "xstream.operator.Populous", "records", "records"),
      "texts" -> s"role: transform\nexecutor: python\nentrypoint: texts\nartifact: texts.py\nparameters: {type: object, properties: {}, required: [], additionalProperties: true}\ninputs: {source: {representations: [bytes], formats: []}}\noutputs: {result: {view: bytes}}\n")
    write(work.resolve("library/texts/1.0"), "texts.py", python)
    val service = OperatorInferenceService(work.resolve("library"), Seq.empty, work.resolve("cache"), 1L << 30, PluginEnvironment())
    try
      assertEquals(Some(schema), service.infer("populous@1.0", records, StreamCancel()).outputs("result").schema)
      assertEquals(Set("text"), service.infer("texts@1.0", bytes(), StreamCancel()).outputs("result").formats)
    finally service.close()
