/*
 * Runs JVM and container operators end to end through jobs written as YAML text. The companion
 * object packs the compiled test classes into one jar, installs operator folders holding that jar
 * and an operator.yaml into a temporary library, and writes chain jobs that start at item_source
 * and end at client_sink. setup must come before chain: chain writes into the work folder that
 * setup returns, and the job finds its operators only through the config that setup rewrote. Each
 * test runs such jobs and checks the sink text, the failure message or the execution records.
 */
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
    // The test classes are loaded from this root. Each regular file under it becomes a jar entry
    // named by its path relative to the root, for example xstream/operator/Upper.class.
    val classes = Path.of(classOf[JvmOperatorsTest].getProtectionDomain.getCodeSource.getLocation.toURI)
    val jar = Files.createTempDirectory("operators").resolve("operators.jar")
    val out = JarOutputStream(Files.newOutputStream(jar))
    // putNextEntry closes the previous entry, and Files.copy streams the file into the entry now
    // open. The finally block closes the jar even if a copy fails part way.
    try Files.walk(classes).iterator.asScala.filter(Files.isRegularFile(_)).foreach: f =>
      out.putNextEntry(JarEntry(classes.relativize(f).toString))
      Files.copy(f, out)
    finally out.close()
    jar

  /**
   * Every installed operator gets this same icon value in its manifest.
   */
  private val icon = "{path: \"M4 4h16v16H4z\"}"

  /** Installs `name@1.0` with the test jar in a library folder. */
  def install(library: Path, name: String, body: String): Unit =
    // Operators always go in at version 1.0, in the folder library/name/1.0. REPLACE_EXISTING lets
    // a name be installed again over a folder that already exists.
    val dir = Files.createDirectories(library.resolve(name).resolve("1.0"))
    Files.copy(jar, dir.resolve("operators.jar"), java.nio.file.StandardCopyOption.REPLACE_EXISTING)
    // The default runtime image line is added only when the body names no image of its own. The
    // container test passes image: xstream-test-upper:local, so that operator gets no default.
    val image = if body.contains("image:") then "" else "image: xstream-runtime:local\n"
    write(dir, "operator.yaml", s"name: $name\nversion: \"1.0\"\n${image}icon: $icon\n$body")

  /**
   * Builds the manifest body of a jvm-executor operator that runs the class entrypoint from
   * operators.jar. input is the one representation that port source accepts. When outputs is
   * non-empty it replaces the whole outputs map and output is ignored: Split passes two ports this
   * way, and Store passes {} as a sink.
   */
  def jvm(name: String, entrypoint: String, input: String, output: String, role: String = "transform",
      outputs: String = "") =
    s"""role: $role
       |executor: jvm
       |entrypoint: $entrypoint
       |artifact: operators.jar
       |parameters: {type: object, properties: {}, required: [], additionalProperties: true}
       |inputs: {source: {representations: [$input], formats: []}}
       |outputs: ${if outputs.nonEmpty then outputs else s"{result: {view: $output}}"}
       |""".stripMargin

  /** A job item_source → each step in turn → client_sink; a step is `id -> "op@1.0"` or `id -> "op@1.0, params: {…}"`. */
  def chain(work: Path, params: String, steps: (String, String)*): Path =
    // ids puts "read" in front of the step ids, so zipping pairs each step with the id before it.
    // For steps up and back, ids is read, up, back: up reads from read, back reads from up, and
    // out reads ids.last, which is back. With no steps, out reads read directly.
    val ids = "read" +: steps.map(_._1)
    // Every call overwrites chain.yaml in work. Tests that need a variant read the file back and
    // write the edited text under another name.
    write(work, "chain.yaml",
      s"""name: chain
         |steps:
         |  - {id: read, operator: item_source@1.0, inputs: {}, params: $params}
         |""".stripMargin +
      steps.zip(ids).map { case ((id, op), from) => s"  - {id: $id, operator: $op, inputs: {source: $from}}\n" }.mkString +
      s"  - {id: out, operator: client_sink@1.0, inputs: {result: ${ids.last}}}\n")

  /** A work folder with a config over examples/data and a library holding the given test operators. */
  def setup(operators: (String, String)*): (Path, Path) =
    val work = Files.createTempDirectory("jvm")
    val library = Files.createDirectories(work.resolve("library"))
    // The library also links the shipped endpoints.
    Seq("item_source", "client_sink").foreach(e => Files.createSymbolicLink(library.resolve(e), Path.of("operators", e).toAbsolutePath))
    operators.foreach((name, body) => install(library, name, body))
    // The match is on the exact quoted local_operator_library line that the generated config
    // contains. That line is redirected to the temporary library, and the rest of the config is
    // kept.
    val config = write(work, "config.yaml", Files.readString(xstream.RunnerSupport.config(work, Path.of("examples/data").toAbsolutePath))
      .replace(s"local_operator_library: \"${Path.of("operators").toAbsolutePath}\"", s"local_operator_library: \"$library\""))
    (work, config)

class JvmOperatorsTest:
  import JvmOperatorsTest.*

  @Test def bytesRecordsAndByteStreamOperatorsRunInChain(): Unit =
    val (work, config) = setup("upper" -> jvm("upper", "xstream.operator.Upper", "bytes", "bytes"),
      "reverse" -> jvm("reverse", "xstream.operator.Reverse", "bytes", "bytes"),
      "populous" -> jvm("populous", "xstream.operator.Populous", "records", "records"))
    // Upper upper-cases each chunk, and Reverse then reverses the whole stream, so the expected
    // text is the full file upper-cased and then reversed.
    val bytes = run(config, chain(work, "{uri: \"context:/data/cities.csv\", view: bytes}", "up" -> "upper@1.0", "back" -> "reverse@1.0"))
    assertEquals(None, bytes.failure, bytes.err)
    assertEquals(Files.readString(Path.of("examples/data/cities.csv")).toUpperCase.reverse, bytes.text)
    // Populous keeps rows whose population is at least 300000 when no min parameter is given. The
    // records come back as one JSON object per line.
    val records = run(config, chain(work, "{uri: \"context:/data/cities.csv\", view: records}", "filter" -> "populous@1.0"))
    assertEquals(None, records.failure, records.err)
    assertEquals("{\"name\":\"Lyon\",\"country\":\"FR\",\"population\":522000}\n{\"name\":\"Nantes\",\"country\":\"FR\",\"population\":320000}\n", records.text)

  @Test def severalOutputsItemsAndItemReads(): Unit =
    val (work, config) = setup("split" -> jvm("split", "xstream.operator.Split", "bytes", "", outputs = "{upper: {view: bytes}, lower: {view: bytes}}"),
      "listing" -> jvm("listing", "xstream.operator.Listing", "bytes", "items"),
      "fetch" -> jvm("fetch", "xstream.operator.Fetch", "items", "bytes"))
    // The generated out step reads {result: split}. The replace points it at the lower port, so
    // the sink must receive the lower-cased copy.
    val split = run(config, write(work, "split.yaml", Files.readString(chain(work, "{uri: \"context:/data/cities.csv\", view: bytes}",
      "split" -> "split@1.0")).replace("{result: split}", "{result: \"split:lower\"}")))
    assertEquals(None, split.failure, split.err)
    assertEquals(Files.readString(Path.of("examples/data/cities.csv")).toLowerCase, split.text)
    Files.writeString(work.resolve("names.txt"), "cities.csv\n")
    // The data root in the copied config moves from examples/data to work, so
    // context:/data/names.txt and context:/data/cities.csv both resolve inside work.
    val data = write(work, "items.yaml", Files.readString(config).replace(Path.of("examples/data").toAbsolutePath.toString, work.toString))
    Files.copy(Path.of("examples/data/cities.csv"), work.resolve("cities.csv"))
    // Listing turns each non-empty line of names.txt into an item reference. Fetch opens the first
    // item and forwards its bytes, so the output equals cities.csv.
    val fetched = run(data, chain(work, "{uri: \"context:/data/names.txt\", view: bytes}", "list" -> "listing@1.0", "fetch" -> "fetch@1.0"))
    assertEquals(None, fetched.failure, fetched.err)
    assertEquals(Files.readString(Path.of("examples/data/cities.csv")), fetched.text)

  @Test def sinkCommitsOnSuccessAndDiscardsOnFailure(): Unit =
    val (work, config) = setup("store" -> jvm("store", "xstream.operator.Store", "bytes", "", role = "sink", outputs = "{}"),
      "faulty" -> jvm("faulty", "xstream.operator.Faulty", "bytes", "bytes"), "upper" -> jvm("upper", "xstream.operator.Upper", "bytes", "bytes"),
      "quits" -> PythonCommandOperatorsTest.command("/bin/sh", "{args: [-c, \"echo step quits >&2; exit 1\"], stdin: source, stdout: {port: result, representation: bytes, format: text}}"))
    // The job has two independent branches. read feeds the store sink, while again feeds last and
    // then out, so the step under test never touches the sink's input.
    def job(last: String) = write(work, "sink.yaml", s"""name: sink
      |steps:
      |  - {id: read, operator: item_source@1.0, inputs: {}, params: {uri: "context:/data/cities.csv", view: bytes}}
      |  - {id: store, operator: store@1.0, inputs: {source: read}}
      |  - {id: again, operator: item_source@1.0, inputs: {}, params: {uri: "context:/data/cities.csv", view: bytes}}
      |  - {id: last, operator: $last, inputs: {source: again}}
      |  - {id: out, operator: client_sink@1.0, inputs: {result: last}}
      |""".stripMargin)
    val ok = run(config, job("upper@1.0"))
    assertEquals(None, ok.failure, ok.err)
    // Faulty with no mode parameter pauses, prints "faulty operator gave up" and exits 1. The
    // message must be that step's error and not a sink lifecycle error.
    val failed = run(config, job("faulty@1.0"))
    assertTrue(failed.message.contains("faulty operator gave up"), failed.message)
    assertFalse(failed.message.contains("Sink lifecycle"), failed.message)
    assertTrue(history("list", work.resolve("executions")).contains("\"state\" : \"failed\""))
    // A step that exits before the sink opens its input: the sink is discarded at once, not after its 30 s callback timeout.
    for _ <- 1 to 3 do
      val started = System.nanoTime
      val early = run(config, job("quits@1.0"))
      assertTrue(early.message.contains("step quits"), early.message)
      // 20_000_000_000 ns is 20 s, which stays under the 30 s callback timeout named above.
      assertTrue(System.nanoTime - started < 20_000_000_000L, "sink discard waited")
      // Of the local_job records, the one with the largest created_at_ms is the run just made in
      // this iteration.
      val record = records(work.resolve("executions")).filter(_.path("kind").asText == "local_job").maxBy(_.path("created_at_ms").asLong)
      assertEquals("discarded", record.path("sinks").path("store").asText, record.toPrettyString)

  @Test def frameProtocolAndPortRulesAreEnforced(): Unit =
    val (work, config) = setup("faulty" -> jvm("faulty", "xstream.operator.Faulty", "bytes", "bytes"))
    // Faulty reads its params file, args(2), and picks a behavior by the mode text. undeclared
    // frames port other, early sends data with no start, and unended sends start with no end.
    def fails(mode: String) = run(config, chain(work, "{uri: \"context:/data/cities.csv\", view: bytes}",
      "bad" -> s"faulty@1.0, params: {mode: $mode}")).message
    assertEquals("undeclared output port: other", fails("undeclared"))
    assertEquals("requirement failed: output data before metadata or after end", fails("early"))
    assertEquals("requirement failed: operator output stream incomplete", fails("unended"))
    // Renaming the step's input port from source to other breaks the match with the declared
    // inputs. The first step in the chain is the only one wired as {source: read}.
    val ports = run(config, write(work, "ports.yaml", Files.readString(chain(work, "{uri: \"context:/data/cities.csv\", view: bytes}",
      "bad" -> "faulty@1.0")).replace("inputs: {source: read}", "inputs: {other: read}"))).message
    assertTrue(ports.contains("input ports do not match operator declaration"), ports)

  @Test def containerOperatorRunsItsImageEntrypoint(): Unit =
    val context = Files.createTempDirectory("image")
    Files.copy(jar, context.resolve("operators.jar"))
    // The image runs Upper straight from the copied jar through its own ENTRYPOINT, on top of
    // xstream-runtime:local, which must already exist locally.
    Files.writeString(context.resolve("Dockerfile"), """FROM xstream-runtime:local
      |COPY operators.jar /opt/operators.jar
      |ENTRYPOINT ["/opt/java/bin/java", "-cp", "/opt/operators.jar:/opt/lib/*:/opt/xstream/jars/*", "xstream.operator.Upper"]
      |""".stripMargin)
    xstream.operator.inference.OperatorInference.withDocker(_.buildImageCmd(context.toFile).withTags(java.util.Set.of("xstream-test-upper:local")).start().awaitImageId())
    // The container body names its own image, so install adds no default image line to it.
    val (work, config) = setup("upper" -> """role: transform
      |executor: container
      |image: xstream-test-upper:local
      |parameters: {type: object, properties: {}, required: [], additionalProperties: true}
      |inputs: {source: {representations: [bytes], formats: []}}
      |outputs: {result: {view: bytes}}
      |""".stripMargin)
    val r = run(config, chain(work, "{uri: \"context:/data/cities.csv\", view: bytes}", "up" -> "upper@1.0"))
    assertEquals(None, r.failure, r.err)
    assertEquals(Files.readString(Path.of("examples/data/cities.csv")).toUpperCase, r.text)
