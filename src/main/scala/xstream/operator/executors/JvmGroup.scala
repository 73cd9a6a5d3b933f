/*
 * Decides whether a group of operator steps can run together in one JVM worker process and, if so,
 * builds the command that launches it. For each step, eligible opens the program's jar and follows
 * class-file ancestry through parents until it reaches one of the SDK operator types. command
 * requires every step to pass that check and to have no configuration. It then ships worker (a zip
 * of the class files the worker needs, built once) and definition (the group as JSON) as files,
 * and mounts each step's artifact at its artifact path.
 */
package xstream.operator.executors

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.jar.JarFile
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import scala.collection.mutable
import scala.jdk.CollectionConverters.*
import xstream.execution.OperatorCommand
import xstream.execution.OperatorFrame
import xstream.execution.OperatorGroup
import xstream.operator.*

private[executors] object JvmGroup:
  // Reads the superclass and interface names from the bytes of a class file.
  private def parents(bytes: Array[Byte]): Vector[String] =
    val in = DataInputStream(ByteArrayInputStream(bytes))
    // The magic-number check makes input that is not a class file fail with
    // IllegalArgumentException.
    require(in.readInt == 0xcafebabe)
    in.readUnsignedShort
    in.readUnsignedShort
    // The constant pool count is one more than the number of slots used, and slot 0 is unused,
    // which is why i starts at 1.
    val cp = Array.ofDim[Any](in.readUnsignedShort)
    var i = 1
    while i < cp.length do
      in.readUnsignedByte match
        case 1 => cp(i) = in.readUTF
        case 3 | 4 => in.skipBytes(4)
        // Long and double constants take two slots, so i skips one extra; a long at slot 4 makes
        // the next entry slot 6.
        case 5 | 6 => in.skipBytes(8); i += 1
        // A Class entry keeps only the index of its UTF8 name, which name resolves once the whole
        // pool has been read.
        case 7 => cp(i) = in.readUnsignedShort
        case 8 | 16 | 19 | 20 => in.skipBytes(2)
        case 9 | 10 | 11 | 12 | 17 | 18 => in.skipBytes(4)
        case 15 => in.skipBytes(3)
        case _ => throw IllegalArgumentException("unsupported class constant")
      i += 1
    // Skips the access flags and this_class, leaving super_class as the next value.
    in.readUnsignedShort
    in.readUnsignedShort
    // Index 0 means there is no superclass and yields an empty name.
    def name(index: Int): String = if index == 0 then "" else cp(cp(index).asInstanceOf[Int]).asInstanceOf[String]
    val parent = name(in.readUnsignedShort)
    Vector(parent) ++ Vector.fill(in.readUnsignedShort)(name(in.readUnsignedShort))

  def eligible(p: xstream.execution.OperatorProgram): Boolean =
    p.artifact.exists: path =>
      val jar = JarFile(path.toFile)
      try
        val name = p.entrypoint.replace('.', '/')
        // seen holds only the chain of names leading to the current class, so a cycle in the
        // ancestry ends as false instead of recursing forever.
        def sdk(name: String, seen: Set[String]): Boolean =
          if Set(
            "xstream/operator/Operator",
            "xstream/operator/BytesOperator",
            "xstream/operator/RecordsOperator",
            "xstream/operator/ByteStreamOperator"
          )(name)
          then true
          else if seen(name) then false
          else
            // getSize returns -1 when the size is unknown, so the bounded read below still caps
            // metadata at 1 << 24 = 16,777,216 bytes; reading one extra byte is how oversize input
            // is detected.
            Option(jar.getJarEntry(s"$name.class"))
              .filter(_.getSize <= (1 << 24))
              .exists: e =>
                val in = jar.getInputStream(e)
                val bs = try in.readNBytes((1 << 24) + 1) finally in.close
                require(bs.length <= (1 << 24), "class metadata too large")
                parents(bs).exists(p => sdk(p, seen + name))
        // A Scala object entrypoint compiles to a class named with a trailing $, so that class is
        // tried before the plain name.
        sdk(s"$name$$", Set.empty) || sdk(name, Set.empty)
      finally jar.close

  lazy val worker: Array[Byte] =
    val bytes = ByteArrayOutputStream()
    val zip = ZipOutputStream(bytes)
    val seen = mutable.Set.empty[String]
    // data is by-name, so bytes are read only for a .class entry not yet added; the first
    // occurrence of a name wins and every other file is dropped.
    def add(name: String, data: => Array[Byte]): Unit =
      if name.endsWith(".class") && !seen(name) then
        seen += name
        zip.putNextEntry(ZipEntry(name))
        zip.write(data)
        zip.closeEntry
    // Collects the code-source locations of these classes, deduplicated when they share a jar or
    // directory.
    Vector(classOf[JvmGroupWorker], classOf[Operator], classOf[OperatorFrame])
      .map(c => Path.of(c.getProtectionDomain.getCodeSource.getLocation.toURI))
      .distinct
      .foreach: path =>
        if Files.isDirectory(path) then
          val walk = Files.walk(path)
          try
            walk
              .iterator
              .asScala
              .filter(Files.isRegularFile(_))
              .foreach: f =>
                add(path.relativize(f).toString, Files.readAllBytes(f))
          finally walk.close
        else
          val jar = JarFile(path.toFile)
          try
            jar
              .entries
              .asScala
              .filterNot(_.isDirectory)
              .foreach: e =>
                add(e.getName, { val in = jar.getInputStream(e); try in.readAllBytes finally in.close })
          finally jar.close
    zip.close
    bytes.toByteArray

  def definition(group: OperatorGroup): Array[Byte] =
    val mapper = ObjectMapper()
    val doc = mapper.createObjectNode
    val steps = doc.putArray("steps")
    def contracts(key: String, cs: Map[String, xstream.execution.OperatorGroupContract], n: com.fasterxml.jackson.databind.node.ObjectNode): Unit =
      val all = n.putObject(key)
      cs.foreach: (port, c) =>
        val v = all.putObject(port)
        val r = v.putArray("representations")
        // Sorting makes the JSON the same for equal sets.
        c.representations.toVector.sorted.foreach(r.add)
        val f = v.putArray("formats")
        c.formats.toVector.sorted.foreach(f.add)
        c.schema.foreach(v.put("schema", _))
        c.cardinality.foreach(v.put("cardinality", _))
    group
      .steps
      .foreach: s =>
        val n = steps
          .addObject
          .put("id", s.id)
          .put("entrypoint", s.program.entrypoint)
          .put("artifact", s.artifactPath.get)
        n.set[com.fasterxml.jackson.databind.JsonNode]("params", mapper.valueToTree(s.params))
        val bindings = n.putObject("bindings")
        s
          .bindings
          .foreach: (port, b) =>
            val v = bindings.putObject(port).put("port", b.port)
            b.task.foreach(v.put("task", _))
        contracts("inputs", s.inputs, n)
        contracts("outputs", s.outputs, n)
    val outputs = doc.putObject("outputs")
    group
      .outputs
      .foreach:
        // Each group output maps its port to the producing task and that task's port.
        case (port, (task, source)) =>
          outputs.putObject(port).put("task", task).put("port", source)
    mapper.writeValueAsBytes(doc)

  def command(group: OperatorGroup): Option[OperatorCommand] =
    // A group with no steps passes forall and still gets a command.
    if group.steps.forall(s => s.program.configuration.isEmpty && eligible(s.program)) then
      // group-worker.jar comes first on the classpath. Mounts pair each artifactPath with its
      // artifact, leave out steps missing either, and keep the later step when two steps share a
      // path.
      Some(
        OperatorCommand(
          Some(
            Vector(
              "/opt/java/bin/java",
              "--add-opens=java.base/java.nio=ALL-UNNAMED",
              "-Dio.netty.tryReflectionSetAccessible=true",
              "-cp",
              "/input/group-worker.jar:/opt/lib/*:/opt/xstream/jars/*",
              "xstream.operator.executors.JvmGroupWorker"
            )
          ),
          Vector("/input"),
          files = Map("group-worker.jar" -> worker, "group.json" -> definition(group)),
          mounts = group
            .steps
            .flatMap(s =>
              s.program.artifact
                .zip(s.artifactPath)
                .map { case (file, path) => path -> file }
            )
            .toMap
        )
      )
    else None

/**
 * Gives classOf in worker a class whose code-source location is this module's.
 */
final class JvmGroupWorker

object JvmGroupWorker:
  def main(args: Array[String]): Unit =
    try
      JvmGroupExecution(Path.of(args(0)))
        .run()
      // Exits explicitly so a status is returned even if other threads are still running; any
      // Throwable becomes status 1 after its stack trace is printed.
      System.exit(0)
    catch
      case e: Throwable =>
        e.printStackTrace(System.err)
        System.exit(1)
