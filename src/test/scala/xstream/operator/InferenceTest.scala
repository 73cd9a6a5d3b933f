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
  private val schema = Schema(Seq(Records.field("name", "string"), Records.field("population", "int64")).asJava)
  private val records = InferenceRequest(Map("source" -> StreamDescriptor(Set("records"), Set("arrow"), Some(schema), "known")), Json.obj())
  private def bytes(params: String = "{}") = InferenceRequest(Map("source" -> StreamDescriptor(Set("bytes"))), YamlDocument.parse(params))

  /** Answers with a `text` bytes output after sleeping `sleep` seconds. */
  private val python = """import sys, time
    |from xstream_operator import descriptor, result, run_inference
    |def infer_outputs(inputs, params):
    |    time.sleep(params.get('sleep', 0))
    |    return result({'result': descriptor(['bytes'], ['text'], certainty='known')})
    |run_inference(infer_outputs, sys.argv[1:])
    |""".stripMargin

  private def workers() = OperatorInference.withDocker(_.listContainersCmd().withShowAll(true)
    .withLabelFilter(java.util.Map.of("xstream.execution_mode", "inference_worker")).exec().size)

  @Test def inferLocalAnswersForJvmAndPythonSourceOperators(): Unit =
    val (work, config) = JvmOperatorsTest.setup()
    val populous = LocalOperatorsTest.source(work.resolve("populous"), "scala", "xstream.operator.Populous",
      s"executor: jvm\nbuild: {provider: command, command: [cp, \"${JvmOperatorsTest.jar}\", out.jar], artifact: out.jar}")
    write(populous, "operator.yaml", Files.readString(populous.resolve("operator.yaml")).replace("bytes", "records"))
    LocalOperatorsTest.source(work.resolve("texts"), "python", "texts", "executor: python\nbuild: {provider: python}", "src/texts.py" -> python)
    val settings = YamlDocument.parse(Files.readString(config) + s"inference_workers: {timeout_seconds: 3}\njob_working_directory: \"$work\"\n")
    val host = LocalEngine(settings, PluginEnvironment())
    try
      val before = workers()
      val jvm = host.inferLocal("populous", records, StreamCancel())
      assertEquals(Some(schema), jvm.outputs("result").schema)
      assertEquals(Set("records"), host.inferLocal("populous", records, StreamCancel()).outputs("result").representations)
      assertEquals(before + 1, workers())
      assertEquals(Set("text"), host.inferLocal("texts", bytes(), StreamCancel()).outputs("result").formats)
      val slow = assertThrows(classOf[java.util.concurrent.TimeoutException], () => host.inferLocal("texts", bytes("{sleep: 5}"), StreamCancel()))
      assertEquals("structure inference worker timed out during inference", slow.getMessage)
    finally host.close()

  @Test def serviceInfersLibraryOperators(): Unit =
    val (work, config) = JvmOperatorsTest.setup("populous" -> JvmOperatorsTest.jvm("populous", "xstream.operator.Populous", "records", "records"),
      "texts" -> s"role: transform\nexecutor: python\nentrypoint: texts\nartifact: texts.py\nparameters: {type: object, properties: {}, required: [], additionalProperties: true}\ninputs: {source: {representations: [bytes], formats: []}}\noutputs: {result: {view: bytes}}\n")
    write(work.resolve("library/texts/1.0"), "texts.py", python)
    val service = OperatorInferenceService(work.resolve("library"), Seq.empty, work.resolve("cache"), 1L << 30, PluginEnvironment())
    try
      assertEquals(Some(schema), service.infer("populous@1.0", records, StreamCancel()).outputs("result").schema)
      assertEquals(Set("text"), service.infer("texts@1.0", bytes(), StreamCancel()).outputs("result").formats)
    finally service.close()
