package xstream

import java.io.{ByteArrayOutputStream, PrintStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import scala.jdk.CollectionConverters.*
import xstream.runner.Main

/** Runs the runner's Main as the launcher does, with its stdout and stderr captured. */
object RunnerSupport:
  final case class Result(out: Array[Byte], err: String, failure: Option[Throwable]):
    def text: String = String(out, UTF_8)
    def message: String = failure.map(f => Iterator.iterate(f)(_.getCause).takeWhile(_ != null).map(_.getMessage).mkString(" / ")).getOrElse("")

  /** The stdout of the run in progress. */
  @volatile var output = ByteArrayOutputStream()

  def run(args: Any*): Result = synchronized {
    val out = ByteArrayOutputStream()
    output = out
    val err = ByteArrayOutputStream()
    val (stdout, stderr) = (System.out, System.err)
    val (printOut, printErr) = (PrintStream(out, true), PrintStream(err, true))
    System.setOut(printOut); System.setErr(printErr)
    val failure =
      try { Console.withOut(printOut)(Console.withErr(printErr)(Main.main(args.map(_.toString).toArray))); None }
      catch case t: Throwable => Some(t)
      finally { System.setOut(stdout); System.setErr(stderr) }
    Result(out.toByteArray, err.toString(UTF_8), failure)
  }

  /** The history viewer's stdout. */
  def history(args: Any*): String =
    val out = ByteArrayOutputStream()
    Console.withOut(out)(xstream.engine.ExecutionHistoryAdmin.main(args.map(_.toString).toArray))
    out.toString(UTF_8)

  /** The execution records of an `execution_directory`, as the history viewer lists them. */
  def records(executions: Path): Vector[com.fasterxml.jackson.databind.JsonNode] =
    xstream.util.Json.mapper.readTree(history("list", executions)).elements.asScala.toVector

  def write(directory: Path, name: String, text: String): Path =
    Files.createDirectories(directory.resolve(name).getParent)
    Files.writeString(directory.resolve(name), text)

  /** A runner config over a `directory` dataset named `data`, with the shipped operator library. */
  def config(work: Path, data: Path, extra: String = ""): Path =
    write(work, "config.yaml",
      s"""datasets:
         |  data:
         |    provider: directory
         |    source: {root: "$data"}
         |local_operator_library: "${Path.of("operators").toAbsolutePath}"
         |execution_directory: "${work.resolve("executions")}"
         |operator_cache: "${work.resolve("cache")}"
         |$extra""".stripMargin)

  /** A job reading one item with the given item_source params into the client sink. */
  def readJob(work: Path, params: String, name: String = "job.yaml"): Path =
    write(work, name,
      s"""name: read
         |steps:
         |  - id: read
         |    operator: item_source@1.0
         |    inputs: {}
         |    params: $params
         |  - id: out
         |    operator: client_sink@1.0
         |    inputs: {result: read}
         |""".stripMargin)
