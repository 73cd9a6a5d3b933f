/*
 * Builds operators from source folders and runs them as the middle step of a three-step job.
 * source writes the operator.yaml manifest plus a local.yaml carrying the runtime image and the
 * given executor and build lines. The tests name the operator in the job as {local: X}, where X is
 * either a versioned library entry or a folder name. Counting directories under cache/local-builds
 * shows how many builds happened.
 */
package xstream.operator

import java.nio.file.{Files, Path}
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import xstream.RunnerSupport.*

object LocalOperatorsTest:
  /** Writes a source operator folder: operator.yaml, local.yaml and the given files. */
  def source(dir: Path, language: String, entrypoint: String, local: String, files: (String, String)*): Path =
    // In the library layout name/1.0 the name comes from the parent folder: library/count/1.0
    // gives count. Otherwise the folder's own name is used, so work/upper gives upper.
    val name = if dir.getFileName.toString == "1.0" then dir.getParent.getFileName else dir.getFileName
    write(dir, "operator.yaml", s"""name: $name
      |version: "1.0"
      |role: transform
      |language: $language
      |runtime: $language@1
      |entrypoint: $entrypoint
      |icon: {path: "M4 4h16v16H4z"}
      |parameters: {type: object, properties: {}, required: [], additionalProperties: true}
      |inputs: {source: {representations: [bytes], formats: []}}
      |outputs: {result: {view: bytes}}
      |""".stripMargin)
    // The given lines follow the fixed image line. Tests later rewrite local.yaml in full to
    // change the executor or the build.
    write(dir, "local.yaml", s"image: xstream-runtime:local\n$local\n")
    files.foreach((name, text) => write(dir, name, text))
    dir

class LocalOperatorsTest:
  import LocalOperatorsTest.*
  private val cities = Files.readString(Path.of("examples/data/cities.csv"))

  private def job(work: Path, operator: String) = write(work, "job.yaml", s"""name: local
    |steps:
    |  - {id: read, operator: item_source@1.0, inputs: {}, params: {uri: "context:/data/cities.csv", view: bytes}}
    |  - {id: op, operator: {local: $operator}, inputs: {source: read}}
    |  - {id: out, operator: client_sink@1.0, inputs: {result: op}}
    |""".stripMargin)

  /**
   * Only directories are counted, one per build.
   */
  private def builds(work: Path) = Files.list(work.resolve("cache/local-builds")).filter(Files.isDirectory(_)).count

  @Test def eachBuilderMakesARunnableOperator(): Unit =
    val (work, config) = JvmOperatorsTest.setup()
    // The versioned python operator is placed inside the library that setup made.
    source(work.resolve("library/count/1.0"), "python", "count", "executor: python\nbuild: {provider: python}", "src/count.py" -> PythonCommandOperatorsTest.count)
    // The jvm provider compiles the Java sources. UpperMain is the entrypoint and hands its
    // arguments to Upper's main.
    source(work.resolve("upper"), "java", "UpperMain", "executor: jvm\nbuild: {provider: jvm, image: xstream-runtime:local}",
      "src/Upper.java" -> """public class Upper extends xstream.operator.BytesOperator {
        |  public byte[] transform(byte[] chunk, com.fasterxml.jackson.databind.JsonNode params) { return new String(chunk).toUpperCase().getBytes(); }
        |}""".stripMargin,
      "src/UpperMain.java" -> "public class UpperMain { public static void main(String[] args) { new Upper().main(args); } }")
    // The command provider copies the shared test jar to out.jar. It also starts a background
    // sleep child, which the check at the end of the test looks for by its command line.
    source(work.resolve("packed"), "scala", "xstream.operator.Reverse",
      s"executor: jvm\nbuild: {provider: command, command: [sh, -c, 'sleep 1234 & cp \"${JvmOperatorsTest.jar}\" out.jar; sleep 1'], artifact: out.jar}")
    // The versioned operator is built explicitly first. The printed artifact path must lie under
    // cache/local-builds.
    val built = run("build-operator", config, work.resolve("library/count/1.0"))
    assertEquals(None, built.failure, built.err)
    assertTrue(built.text.contains("\"artifact\" : \"" + work.resolve("cache/local-builds")), built.text)
    val versioned = run(config, job(work, "count@1.0"))
    assertEquals("6\n", versioned.text, versioned.message)
    assertEquals(cities.toUpperCase, run(config, job(work, "upper")).text)
    assertEquals(cities.reverse, run(config, job(work, "packed")).text)
    // The build's background child is killed with it.
    assertFalse(ProcessHandle.allProcesses.anyMatch(_.info.commandLine.orElse("").endsWith("sleep 1234")))
    assertEquals(3, builds(work))

  @Test def buildsAreReusedUntilSourcesChangeAndFailuresAreReported(): Unit =
    val work = Files.createTempDirectory("local")
    // A plain config with no setup, so the count folder is found only as a local path.
    val config = xstream.RunnerSupport.config(work, Path.of("examples/data").toAbsolutePath)
    val dir = source(work.resolve("count"), "python", "count", "executor: python\nbuild: {provider: python}", "src/count.py" -> PythonCommandOperatorsTest.count)
    assertEquals("6\n", run(config, job(work, "count")).text)
    // The second run with unchanged sources reuses the build, so the count stays at 1.
    assertEquals("6\n", run(config, job(work, "count")).text)
    assertEquals(1, builds(work))
    // Appending a comment changes the sources, so the next run makes a second build.
    write(dir, "src/count.py", PythonCommandOperatorsTest.count + "# changed\n")
    assertEquals("6\n", run(config, job(work, "count")).text)
    assertEquals(2, builds(work))
    write(dir, "local.yaml", "image: xstream-runtime:local\nexecutor: python\nbuild: {provider: nowhere}\n")
    // An unknown provider fails, and the message names it.
    assertTrue(run(config, job(work, "count")).message.contains("nowhere"))
    write(dir, "local.yaml", "image: xstream-runtime:local\nexecutor: jvm\nbuild: {provider: command, command: [sh, -c, \"echo no compiler here >&2; exit 3\"], artifact: out.jar}\n")
    val failed = run(config, job(work, "count"))
    // The build's exit status goes into the message, and its stderr into the run's err text.
    assertTrue(failed.message.contains("local build exited with 3") && failed.err.contains("no compiler here"), failed.message)
    // Dropping the entrypoint line from the manifest must be refused.
    write(dir, "operator.yaml", Files.readString(dir.resolve("operator.yaml")).replace("entrypoint: count\n", ""))
    assertTrue(run(config, job(work, "count")).message.contains("entrypoint required"))
