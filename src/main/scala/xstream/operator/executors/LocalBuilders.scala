/*
 * Turns an operator directory into one build artifact in a destination directory, with one builder
 * per id: python, command and jvm. Each builder first rejects settings keys it does not accept.
 * The python builder zips the files under src/ and adds a metadata entry. The command builder runs
 * a user argv in the operator directory and copies the artifact it names. The jvm builder runs
 * javac in a locked-down docker container and jars the class files. Every builder calls the
 * supplied check callback between steps, so an exception thrown from it stops the build and runs
 * the cleanup blocks.
 */
package xstream.operator.executors

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file._
import java.util.concurrent.TimeUnit
import java.util.jar.{JarEntry, JarOutputStream}
import java.util.zip.{ZipEntry, ZipOutputStream}
import java.util.UUID
import scala.jdk.CollectionConverters._
import xstream.operator.LocalOperatorBuilder

final class PythonLocalBuilder extends LocalOperatorBuilder {
  val id = "python"
  def build(directory: Path, settings: JsonNode, destination: Path, check: () => Unit): Path = {
    // Settings must be a JSON object whose only possible field is provider, so an empty object
    // also passes.
    require(settings.isObject && !settings.fieldNames.asScala.exists(_ != "provider"),
      "python local build accepts only provider")
    val src = directory.resolve("src").toRealPath()
    // toRealPath resolves symlinks first, so a src link that points outside the operator directory
    // is rejected.
    require(src.startsWith(directory.toRealPath()), "source directory escapes operator directory")
    val files = Files.walk(src)
    // The walk stream is closed in finally. Sorting by path string fixes the entry order. Cache
    // folders and .pyc files are skipped.
    val paths = try files.iterator.asScala
      .filter(p => Files.isRegularFile(p) &&
        !src.relativize(p).iterator.asScala.exists(_.toString == "__pycache__") &&
        !p.toString.endsWith(".pyc"))
      .toVector.sortBy(_.toString)
    finally files.close()
    require(paths.exists(_.toString.endsWith(".py")), "src/ must contain Python sources")
    val target = destination.resolve("operator.zip")
    val out = new ZipOutputStream(Files.newOutputStream(target))
    try {
      paths.foreach { p =>
        check()
        // Each file is re-resolved here, so a symlinked file that points outside src aborts the
        // build partway through the zip.
        require(p.toRealPath().startsWith(src), "source link escapes operator directory")
        // Backslashes become '/' so that entry names use zip-style separators.
        val e = new ZipEntry(src.relativize(p).toString.replace('\\', '/'))
        // A zero timestamp keeps the zip bytes the same for the same sources.
        e.setTime(0)
        out.putNextEntry(e)
        Files.copy(p, out)
        out.closeEntry()
      }
      // A module counts only when some line begins exactly with "def process(ctx):". For example,
      // pkg/handler.py becomes pkg.handler.
      val modules = paths.filter(p => p.toString.endsWith(".py") &&
        """(?m)^def process\(ctx\):""".r.findFirstIn(Files.readString(p)).nonEmpty)
        .map(p => src.relativize(p).toString.stripSuffix(".py").replace('/', '.'))
      val metadata = new ObjectMapper().createObjectNode()
      val values = metadata.putArray("python_process_modules")
      modules.foreach(values.add)
      // The metadata entry is written after all the source entries.
      val entry = new ZipEntry(".dacp-build.json")
      entry.setTime(0)
      out.putNextEntry(entry)
      out.write(metadata.toString.getBytes(StandardCharsets.UTF_8))
      out.closeEntry()
    } finally out.close()
    target
  }
}

final class CommandLocalBuilder extends LocalOperatorBuilder {
  val id = "command"
  def build(directory: Path, settings: JsonNode, destination: Path, check: () => Unit): Path = {
    require(settings.isObject && settings.fieldNames.asScala.toSet.subsetOf(Set("provider", "command", "artifact")),
      "unknown command build setting")
    val args = settings.path("command")
    require(args.isArray && args.size > 0 && args.elements.asScala.forall(v => v.isTextual && v.asText.nonEmpty),
      "build.command must be a nonempty argv array")
    val artifact = settings.path("artifact").asText
    require(artifact.nonEmpty && !Path.of(artifact).isAbsolute, "build.artifact must be a relative path")
    // normalize() only removes ../ steps in the text, so symlinks are checked again once the build
    // has run.
    require(directory.resolve(artifact).normalize().startsWith(directory), "build artifact escapes operator directory")
    check()
    val process = new ProcessBuilder(args.elements.asScala.map(_.asText).toVector.asJava)
      .directory(directory.toFile).redirectErrorStream(true).start()
    // Closing stdin means a command that reads input sees end of stream instead of waiting.
    process.getOutputStream.close()
    val reader = new Thread(() => {
      val in = process.getInputStream; val buffer = new Array[Byte](4096)
      // Only the first 64 KiB of output reaches stderr. Later output is still read and dropped, so
      // the child never stalls on a full pipe.
      var remaining = 64 * 1024
      try {
        var n = in.read(buffer)
        while (n != -1) {
          if (remaining > 0) {
            val count = math.min(n, remaining)
            System.err.write(buffer, 0, count)
            remaining -= count
          }
          n = in.read(buffer)
        }
      }
      // A read error just ends the log copy.
      catch { case _: IOException => }
      finally in.close()
    }, "xstream-local-build-log")
    reader.setDaemon(true)
    reader.start()
    // A linked set keeps the order in which handles were found and ignores duplicates.
    val spawned = scala.collection.mutable.LinkedHashSet.empty[ProcessHandle]
    try {
      while (!process.waitFor(100, TimeUnit.MILLISECONDS)) {
        // Seen while the command runs, so a background child is still found after its parent has
        // exited and it was reparented.
        process.descendants().iterator.asScala.foreach(spawned += _)
        check()
      }
      // Calling check once more after exit lets a cancellation that arrives near the end still
      // abort the build.
      check()
      // Waits at most one second for the log copier to finish.
      reader.join(1000)
      require(process.exitValue == 0, s"local build exited with ${process.exitValue}")
      val source = directory.resolve(artifact).toRealPath()
      require(source.startsWith(directory.toRealPath()) && Files.isRegularFile(source),
        "built artifact must be inside operator directory")
      val target = destination.resolve(source.getFileName)
      Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
      target
    } finally {
      // Kill any processes left behind by the build command.
      val descendants = process.toHandle.descendants()
      // Every descendant seen during the run or still present now is killed forcibly, in reverse
      // order of discovery, and the command itself is killed after that.
      try (spawned ++ descendants.iterator.asScala).toVector.reverse.foreach(_.destroyForcibly())
      finally descendants.close()
      if (process.isAlive) process.destroyForcibly()
      process.getInputStream.close()
    }
  }
}

final class JvmLocalBuilder extends LocalOperatorBuilder {
  val id = "jvm"
  def build(directory: Path, settings: JsonNode, destination: Path, check: () => Unit): Path = {
    // Exactly these two keys are accepted, and a node that is not an object has no field names, so
    // it fails.
    require(settings.fieldNames.asScala.toSet == Set("provider", "image"), "JVM local build requires provider and image")
    val image = settings.path("image").asText
    // A leading dash is rejected so the image value cannot be read as a docker option.
    require(image.nonEmpty && !image.startsWith("-"), "invalid JVM build image")
    val src = directory.resolve("src").toRealPath()
    require(src.startsWith(directory.toRealPath()), "source directory escapes operator directory")
    val walk = Files.walk(src)
    val sources = try walk.iterator.asScala
      .filter(p => Files.isRegularFile(p) && p.toString.endsWith(".java"))
      .toVector.sortBy(_.toString)
    finally walk.close()
    require(sources.nonEmpty && sources.forall(_.toRealPath().startsWith(src)),
      "JVM local builder needs src/*.java sources")
    val name = s"xstream-javac-${UUID.randomUUID()}"
    // The container runs as the uid:gid that owns destination, so the class files it writes belong
    // to that owner. This needs the unix file attribute view.
    val user = Files.getAttribute(destination, "unix:uid").toString + ":" +
      Files.getAttribute(destination, "unix:gid").toString
    // The container has no network, a read-only root and no capabilities. Sources are bind-mounted
    // read-only and only /output is writable.
    val args = Seq("docker", "run", "--rm", "--name", name, "--network", "none", "--user", user,
      "--read-only", "--cap-drop", "ALL", "--security-opt", "no-new-privileges",
      "--tmpfs", "/tmp:rw,nosuid,nodev,size=128m", "--mount", s"type=bind,src=$src,dst=/source,readonly",
      "--mount", s"type=bind,src=$destination,dst=/output", "--entrypoint", "/opt/java/bin/javac",
      image, "-proc:none", "-cp", "/opt/lib/*:/opt/xstream/jars/*", "-d", "/output") ++
      sources.map(p => "/source/" + src.relativize(p).toString)
    val build = new ProcessBuilder(args.asJava).inheritIO().start()
    try {
      // Polls every 100 ms so check can stop a compilation that hangs.
      while (!build.waitFor(100, TimeUnit.MILLISECONDS)) check()
      check()
      require(build.exitValue == 0, "Java operator compilation failed")
    } finally {
      if (build.isAlive) build.destroyForcibly()
      // The named container is removed whether the build succeeds or fails, and the wait is capped
      // at 15 seconds.
      val cleanup = new ProcessBuilder("docker", "rm", "-f", name)
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
      cleanup.waitFor(15, TimeUnit.SECONDS)
    }
    val target = destination.resolve("operator.jar")
    val out = new JarOutputStream(Files.newOutputStream(target))
    // The whole destination tree is walked, so any .class file already there also goes into the
    // jar, named relative to destination.
    val files = Files.walk(destination)
    try files.iterator.asScala
      .filter(p => Files.isRegularFile(p) && p.toString.endsWith(".class"))
      .toVector.sortBy(_.toString)
      .foreach { p =>
        out.putNextEntry(new JarEntry(destination.relativize(p).toString))
        Files.copy(p, out); out.closeEntry()
      }
    finally { files.close(); out.close() }
    target
  }
}
