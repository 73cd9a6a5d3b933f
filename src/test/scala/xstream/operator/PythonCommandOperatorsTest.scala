/*
 * Runs Python and command operators through chains built with JvmOperatorsTest's setup and chain.
 * The companion holds the count script and builders for the manifest text of command and tool
 * operators. Each test installs operators, writes their artifact files into the library folders
 * that setup made, and then compares the sink text or the failure message.
 */
package xstream.operator

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.util.zip.{ZipEntry, ZipOutputStream}
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import xstream.RunnerSupport.*
import xstream.operator.JvmOperatorsTest.{chain, setup}

object PythonCommandOperatorsTest:
  /** Counts the lines of a bytes input, or the rows of a records input; speaks the frame protocol itself. */
  val count = """import json, struct, sys
    |import pyarrow.ipc as ipc
    |def frame(kind, data=b'', **meta):
    |    header = json.dumps(dict(type=kind, port='result', **meta)).encode()
    |    sys.stdout.buffer.write(struct.pack('>II', len(header), len(data)) + header + data)
    |entry = json.load(open('/input/manifest.json'))[0]
    |with open('/input/' + entry['file'], 'rb') as f, ipc.open_stream(f) as reader:
    |    n = sum(sum(v.as_py().count(b'\n') for v in b.column(0)) if entry['representation'] == 'bytes' else b.num_rows for b in reader)
    |frame('start', representation='bytes', format='text')
    |frame('data', b'%d\n' % n)
    |frame('end')
    |""".stripMargin

  /**
   * Each entry's text is written as UTF-8. The finally block closes the archive even when a write
   * fails.
   */
  def zip(file: Path, entries: (String, String)*): Unit =
    val out = ZipOutputStream(Files.newOutputStream(file))
    try entries.foreach { (name, text) => out.putNextEntry(ZipEntry(name)); out.write(text.getBytes(UTF_8)) }
    finally out.close()

  /**
   * input fills the representation list of port source. The Python test passes "variant" there and
   * then feeds both bytes and records views.
   */
  def ports(input: String) = s"""parameters: {type: object, properties: {}, required: [], additionalProperties: true}
    |inputs: {source: {representations: [$input], formats: []}}
    |outputs: {result: {view: bytes}}
    |""".stripMargin

  /**
   * The artifact line appears only when an artifact name is given. executor_config holds the stdio
   * or tool wiring as YAML text.
   */
  def command(entrypoint: String, config: String, artifact: String = "") =
    s"role: transform\nexecutor: command\nentrypoint: $entrypoint\n${if artifact.isEmpty then "" else s"artifact: $artifact\n"}" +
      ports("bytes") + s"executor_config: $config\n"

  /**
   * args may reference {input: source}, {output: result} or {param: name}. in and out set how each
   * port binds: file, stdin or stdout. artifact_mode defaults to none.
   */
  def tool(args: String, in: String, out: String, mode: String = "none") =
    s"{mode: tool, artifact_mode: $mode, args: $args, inputs: {source: {view: bytes, binding: $in}}, " +
      s"outputs: {result: {view: bytes, binding: $out, format: text}}}"

class PythonCommandOperatorsTest:
  import PythonCommandOperatorsTest.*
  private val cities = Files.readString(Path.of("examples/data/cities.csv"))
  private def read(view: String) = s"{uri: \"context:/data/cities.csv\", view: $view}"

  @Test def pythonOperatorRunsFromSourceZipAndWheel(): Unit =
    // The same script is shipped three ways: as a bare file, a zip and a wheel. Each one becomes
    // an operator named count followed by the kind, such as countzip.
    val kinds = Seq("py" -> "count.py", "zip" -> "count.zip", "whl" -> "count-1.0-py3-none-any.whl")
    val (work, config) = setup(kinds.map((k, file) => s"count$k" ->
      (s"role: transform\nexecutor: python\nentrypoint: count\nartifact: $file\n" + ports("variant")))*)
    val dir = (k: String) => work.resolve(s"library/count$k/1.0")
    Files.writeString(dir("py").resolve("count.py"), count)
    zip(dir("zip").resolve("count.zip"), "count.py" -> count)
    val info = "count-1.0.dist-info/"
    // The wheel's dist-info holds METADATA, WHEEL and RECORD. RECORD lists every file with empty
    // hash and size fields.
    zip(dir("whl").resolve("count-1.0-py3-none-any.whl"), "count.py" -> count,
      info + "METADATA" -> "Metadata-Version: 2.1\nName: count\nVersion: 1.0\n",
      info + "WHEEL" -> "Wheel-Version: 1.0\nGenerator: test\nRoot-Is-Purelib: true\nTag: py3-none-any\n",
      info + "RECORD" -> s"count.py,,\n${info}METADATA,,\n${info}WHEEL,,\n${info}RECORD,,\n")
    // 3 kinds times 2 views gives six runs. The bytes view counts newlines, and the records view
    // counts rows, so the two expectations differ by one.
    for (k, _) <- kinds; (view, lines) <- Seq("bytes" -> "6\n", "records" -> "5\n") do
      val r = run(config, chain(work, read(view), "count" -> s"count$k@1.0"))
      assertEquals(lines, r.text, s"$k $view: ${r.message}\n${r.err}")

  @Test def commandRunsImageProgramsAndShippedArtifacts(): Unit =
    val stdio = "stdin: source, stdout: {port: result, representation: bytes, format: text}"
    // upper runs tr from the image. shipped runs up.sh from its artifact under /operator. broken
    // drains stdin, writes to stderr and exits 3.
    val (work, config) = setup("upper" -> command("/usr/bin/tr", s"{args: [a-z, A-Z], $stdio}"),
      "shipped" -> command("/operator/up.sh", s"{args: [a-z, A-Z], $stdio}", "up.sh"),
      "broken" -> command("/bin/sh", s"{args: [-c, \"cat >/dev/null; echo broken input >&2; exit 3\"], $stdio}"))
    // The script is written after setup has made the library folder, and exec tr "$@" receives a-z
    // and A-Z.
    Files.writeString(work.resolve("library/shipped/1.0/up.sh"), "#!/bin/sh\nexec tr \"$@\"\n")
    for op <- Seq("upper", "shipped") do
      val r = run(config, chain(work, read("bytes"), "up" -> s"$op@1.0"))
      assertEquals(cities.toUpperCase, r.text, r.message)
    val failed = run(config, chain(work, read("bytes"), "bad" -> "broken@1.0")).message
    assertTrue(failed.contains("broken input") && failed.contains("command exited with status 3"), failed)
    assertTrue(history("list", work.resolve("executions")).contains("\"state\" : \"failed\""))

  @Test def toolBindsArgumentsFilesAndStreams(): Unit =
    // sorted names both its input and output files in args. script runs run.sh through sh with
    // stdin and stdout. program executes run.sh on the input file path. unbound binds its output
    // as a file but never references it in args.
    val (work, config) = setup("sorted" -> command("/usr/bin/sort", tool("[-o, {output: result}, {input: source}]", "file", "file")),
      "script" -> command("/bin/sh", tool("[{param: tail}]", "stdin", "stdout", "script"), "run.sh"),
      "program" -> command("/operator/run.sh", tool("[{input: source}, {param: tail}]", "file", "stdout", "executable"), "run.sh"),
      "unbound" -> command("/usr/bin/sort", tool("[{input: source}]", "file", "file")))
    Files.writeString(work.resolve("library/script/1.0/run.sh"), "tr a-z A-Z; echo \"$1\"\n")
    Files.writeString(work.resolve("library/program/1.0/run.sh"), "#!/bin/sh\ntr a-z A-Z < \"$1\"; echo \"$2\"\n")
    val sorted = run(config, chain(work, read("bytes"), "t" -> "sorted@1.0"))
    // The expected text is every line of the file sorted, each ending in a newline.
    assertEquals(cities.linesIterator.toVector.sorted.map(_ + "\n").mkString, sorted.text, sorted.message)
    for op <- Seq("script", "program") do
      val r = run(config, chain(work, read("bytes"), "t" -> s"$op@1.0, params: {tail: 42}"))
      assertEquals(cities.toUpperCase + "42\n", r.text, r.message)
    val refused = run(config, chain(work, read("bytes"), "t" -> "unbound@1.0")).message
    // The refusal must also leave a failed execution in the history.
    assertTrue(refused.contains("file port must be referenced in args"), refused)
    assertTrue(history("list", work.resolve("executions")).contains("\"state\" : \"failed\""))

