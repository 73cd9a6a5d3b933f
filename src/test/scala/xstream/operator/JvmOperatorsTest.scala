package xstream.operator

import java.nio.file.{Files, Path}
import java.util.jar.{JarEntry, JarOutputStream}
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import scala.jdk.CollectionConverters.*
import xstream.RunnerSupport.*

object JvmOperatorsTest:
  /** The test classes packed as one operator jar. */
  lazy val jar: Path =
    val classes = Path.of(classOf[JvmOperatorsTest].getProtectionDomain.getCodeSource.getLocation.toURI)
    val jar = Files.createTempDirectory("operators").resolve("operators.jar")
    val out = JarOutputStream(Files.newOutputStream(jar))
    try Files.walk(classes).iterator.asScala.filter(Files.isRegularFile(_)).foreach: f =>
      out.putNextEntry(JarEntry(classes.relativize(f).toString))
      Files.copy(f, out)
    finally out.close()
    jar

  private val icon = "{path: \"M4 4h16v16H4z\"}"

  /** Installs `name@1.0` in a library folder that also links the shipped endpoints. */
  def install(library: Path, name: String, body: String): Unit =
    Seq("item_source", "client_sink").foreach: e =>
      if !Files.exists(library.resolve(e)) then
        Files.createDirectories(library)
        Files.createSymbolicLink(library.resolve(e), Path.of("operators", e).toAbsolutePath)
    val dir = Files.createDirectories(library.resolve(name).resolve("1.0"))
    Files.copy(jar, dir.resolve("operators.jar"), java.nio.file.StandardCopyOption.REPLACE_EXISTING)
    write(dir, "operator.yaml", s"name: $name\nversion: \"1.0\"\nimage: xstream-runtime:local\nicon: $icon\n$body")

  def jvm(name: String, entrypoint: String, input: String, output: String, params: String = "{type: object, properties: {}, required: [], additionalProperties: true}") =
    s"""role: transform
       |executor: jvm
       |entrypoint: $entrypoint
       |artifact: operators.jar
       |parameters: $params
       |inputs: {source: {representations: [$input], formats: []}}
       |outputs: {result: {view: $output}}
       |""".stripMargin

  /** A job item_source → each step in turn → client_sink. */
  def chain(work: Path, params: String, steps: (String, String)*): Path =
    val ids = "read" +: steps.map(_._1)
    write(work, "chain.yaml",
      s"""name: chain
         |steps:
         |  - {id: read, operator: item_source@1.0, inputs: {}, params: $params}
         |""".stripMargin +
      steps.zip(ids).map { case ((id, op), from) => s"  - {id: $id, operator: $op, inputs: {source: $from}}\n" }.mkString +
      s"  - {id: out, operator: client_sink@1.0, inputs: {result: ${ids.last}}}\n")

class JvmOperatorsTest:
  import JvmOperatorsTest.*

  @Test def bytesRecordsAndByteStreamOperatorsRunInChain(): Unit =
    val work = Files.createTempDirectory("jvm")
    val library = work.resolve("library")
    install(library, "upper", jvm("upper", "xstream.operator.Upper", "bytes", "bytes"))
    install(library, "reverse", jvm("reverse", "xstream.operator.Reverse", "bytes", "bytes"))
    install(library, "populous", jvm("populous", "xstream.operator.Populous", "records", "records"))
    val config = write(work, "config.yaml", Files.readString(xstream.RunnerSupport.config(work, Path.of("examples/data").toAbsolutePath,
      "reader_overrides: {/cities.csv: {schema: [{name: name, type: string}, {name: country, type: string}, {name: population, type: int64}]}}"))
      .replace(s"local_operator_library: \"${Path.of("operators").toAbsolutePath}\"", s"local_operator_library: \"$library\""))
    val bytes = run(config, chain(work, "{uri: \"context:/data/cities.csv\", view: bytes}", "up" -> "upper@1.0", "back" -> "reverse@1.0"))
    assertEquals(None, bytes.failure, bytes.err)
    assertEquals(Files.readString(Path.of("examples/data/cities.csv")).toUpperCase.reverse, bytes.text)
    val records = run(config, chain(work, "{uri: \"context:/data/cities.csv\", view: records}", "filter" -> "populous@1.0"))
    assertEquals(None, records.failure, records.err)
    assertEquals("{\"name\":\"Lyon\",\"country\":\"FR\",\"population\":522000}\n{\"name\":\"Nantes\",\"country\":\"FR\",\"population\":320000}\n", records.text)
