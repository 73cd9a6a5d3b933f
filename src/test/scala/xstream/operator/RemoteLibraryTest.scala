/*
 * Publishes Python operators in a static HTTP library and runs jobs that fetch them. The library
 * holds manifests under v1/operators/name/version, a v1/runtimes list, and content-addressed blobs
 * under v1/blobs/sha256. blob must run before publish, because it moves a file into the blob store
 * and returns the sha256 and size fields that publish embeds. serve exposes the folder above
 * library, and libraries adds both base/empty and base/library to a config made by
 * JvmOperatorsTest.setup.
 */
package xstream.operator

import java.io.OutputStream
import java.net.{InetAddress, ServerSocket, Socket}
import java.nio.file.{Files, Path}
import java.security.{DigestInputStream, MessageDigest}
import java.util.Comparator
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import scala.util.Try
import xstream.RunnerSupport.*
import xstream.operator.inference.OperatorInference.withDocker

object RemoteLibraryTest:
  /** Serves `dir` with Python's static HTTP server on a free loopback port while `f` runs. */
  def serve[T](dir: Path)(f: String => T): T =
    // Binding port 0 on loopback yields a free port number. The socket is closed before the server
    // binds that port.
    val port = { val s = ServerSocket(0, 0, InetAddress.getLoopbackAddress); try s.getLocalPort finally s.close() }
    val server = ProcessBuilder("python3", "-m", "http.server", "--bind", "127.0.0.1", port.toString, "--directory", dir.toString)
      .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    try
      (1 to 100).find(_ => Try(Socket("127.0.0.1", port).close()).isSuccess || { Thread.sleep(100); false })
      f(s"http://127.0.0.1:$port")
    finally { server.destroy(); server.waitFor() }

  /** Moves `file` into the library as a blob; the manifest fields naming it. */
  def blob(library: Path, file: Path): String =
    // Reads the whole file through the digest to get its SHA-256. Masking each byte with 255 keeps
    // the hex digits two per byte and unsigned.
    val md = MessageDigest.getInstance("SHA-256")
    val in = DigestInputStream(Files.newInputStream(file), md)
    try in.transferTo(OutputStream.nullOutputStream()) finally in.close()
    val hash = md.digest().map(b => f"${b & 255}%02x").mkString
    // The size is read before the move, which removes the file from its original place.
    val size = Files.size(file)
    Files.move(file, Files.createDirectories(library.resolve("v1/blobs/sha256")).resolve(hash))
    // The fragment has no braces, so publish can splice it inside the archive and artifact
    // objects.
    s""""sha256": "$hash", "size": $size"""

  /** Publishes `name@1.0`, a Python operator whose artifact is the blob `count.py`, on `image`. */
  def publish(library: Path, name: String, image: String, archive: String, artifact: String): Path =
    // The runtime image, the archive blob, the python executor with entrypoint count and the
    // artifact file name count.py all go into one manifest at v1/operators/name/1.0.
    write(library, s"v1/operators/$name/1.0", s"""{"api_version": 2, "name": "$name", "version": "1.0", "role": "transform",
      |"icon": {"path": "M4 4h16v16H4z"},
      |"parameters": {"type": "object", "properties": {}, "required": [], "additionalProperties": true},
      |"inputs": {"source": {"representations": ["bytes"], "formats": []}}, "outputs": {"result": {"view": "bytes"}},
      |"runtime": {"image": "$image", "archive": {$archive}},
      |"execution": {"executor": "python", "entrypoint": "count"},
      |"artifact": {$artifact, "filename": "count.py"}}""".stripMargin)

  /** A config listing an empty library (it answers 404) before `library` under `base`. */
  def libraries(work: Path, config: Path, base: String): Path =
    // base/empty comes first. No such folder is served, so lookups must fall through to
    // base/library.
    write(work, "remote.yaml", Files.readString(config) + s"\nremote_operator_library_urls: [\"$base/empty\", \"$base/library\"]\n")

  def job(work: Path): Path = JvmOperatorsTest.chain(work, "{uri: \"context:/data/cities.csv\", view: bytes}", "count" -> "count@1.0")

  def delete(dir: Path): Unit =
    // Reverse path order deletes children before their parent directories.
    Files.walk(dir).sorted(Comparator.reverseOrder()).forEach(Files.delete(_))

class RemoteLibraryTest:
  import RemoteLibraryTest.*

  @Test def libraryOperatorRunsThenRunsFromCacheAndReloadsItsRuntime(): Unit =
    val temp = Files.createTempDirectory("remote")
    val library = temp.resolve("library")
    val (work, local) = JvmOperatorsTest.setup()
    // A derived image of its own id, so the shared runtime image is never removed.
    write(temp, "image/Dockerfile", s"FROM xstream-runtime:local\nLABEL xstream.test.remote=${System.nanoTime}\n")
    // Inspecting the built image gives its full id, which the manifest and the runtimes list then
    // use.
    val image = withDocker(d => d.inspectImageCmd(d.buildImageCmd(temp.resolve("image").toFile).start().awaitImageId()).exec().getId)
    try
      val archive = temp.resolve("archive.tar")
      // The saved image tar becomes the archive blob.
      withDocker(d => { val in = d.saveImageCmd(image).exec(); try Files.copy(in, archive) finally in.close() })
      publish(library, "count", image, blob(library, archive), blob(library, write(temp, "count.py", PythonCommandOperatorsTest.count)))
      write(library, "v1/runtimes", s"""[{"name": "python", "version": "3.11", "image": "$image", "executors": ["python"]}]""")
      serve(temp) { base =>
        val config = libraries(work, local, base)
        val first = run(config, job(work))
        assertEquals("6\n", first.text, first.message)
        assertTrue(history("list", work.resolve("executions")).contains("\"runtime_name\" : \"python\""))
        // The library now answers 404 for everything: the cached manifest and blobs serve the run.
        delete(library)
        val cached = run(config, job(work))
        assertEquals("6\n", cached.text, cached.message)
        // Removing the image makes the third run load it again from the cached archive. The image
        // id afterwards must equal the original.
        withDocker(_.removeImageCmd(image).withNoPrune(true).exec())
        val reloaded = run(config, job(work))
        assertEquals("6\n", reloaded.text, reloaded.message)
        assertEquals(image, withDocker(_.inspectImageCmd(image).exec().getId))
      }
    finally
      // Try lets cleanup go on when the image is already gone.
      Try(withDocker(_.removeImageCmd(image).withNoPrune(true).exec()))
      delete(temp); delete(work)

  @Test def badManifestsAndBlobsAndUnknownOperatorsFail(): Unit =
    val temp = Files.createTempDirectory("remote")
    val library = temp.resolve("library")
    val pinned = "sha256:" + "0" * 64
    val artifact = blob(library, write(temp, "count.py", PythonCommandOperatorsTest.count))
    // count points at a runtime archive blob holding plain text. The failure expected for it is
    // the artifact check.
    publish(library, "count", pinned, blob(library, write(temp, "archive.tar", "not an image")), artifact)
    // The same size, another byte.
    val stored = library.resolve("v1/blobs/sha256").resolve(artifact.split('"')(3))
    // Replacing sum( with Sum( keeps the length, so the size still matches while the hash no
    // longer does.
    Files.writeString(stored, Files.readString(stored).replace("sum(", "Sum("))
    // tagged names its runtime by tag and not by id, and must be refused for that.
    publish(library, "tagged", "xstream-runtime:local", "\"sha256\": \"" + "0" * 64 + "\", \"size\": 1", artifact)
    val (work, local) = JvmOperatorsTest.setup()
    serve(temp) { base =>
      val config = libraries(work, local, base)
      def fails(name: String) = run(config, write(work, "job.yaml", Files.readString(job(work)).replace("count@1.0", name))).message
      assertEquals("requirement failed: operator artifact checksum/size mismatch", fails("count@1.0"))
      assertEquals("requirement failed: operator runtime must be pinned by ID", fails("tagged@1.0"))
      // A name found in neither library fails with this message.
      assertEquals("operator not found locally or in configured libraries: nothing@1.0", fails("nothing@1.0"))
    }
    delete(temp); delete(work)
