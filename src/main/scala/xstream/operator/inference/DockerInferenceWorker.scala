package xstream.operator.inference

import com.github.dockerjava.api.async.ResultCallback
import com.github.dockerjava.api.exception.NotFoundException
import com.github.dockerjava.api.model.{AccessMode, Bind, Frame, HostConfig, Volume}
import com.github.dockerjava.core.{DefaultDockerClientConfig, DockerClientImpl}
import com.github.dockerjava.httpclient5.ApacheDockerHttpClient
import java.io.{DataInputStream, DataOutputStream}
import java.nio.channels.{Channels, FileChannel}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, StandardOpenOption}
import scala.jdk.CollectionConverters.*
import xstream.data.Data
import xstream.engine.ExecutionResources
import xstream.execution.{OperatorCommand, StructureInference}

/**
 * A long-lived inference worker: a container from the operator's image running the worker command,
 * with the command's files at /input beside the request and response FIFOs. Each request is a
 * 4-byte big-endian length and JSON each way, after the worker's handshake length 0. Closing it
 * removes the container.
 */
final class DockerInferenceWorker(op: ResolvedOperator, command: OperatorCommand) extends InferenceWorker:
  @volatile private var current = "worker start"
  override def phase: String = current

  private val config = DefaultDockerClientConfig.createDefaultConfigBuilder.build
  private val transport = ApacheDockerHttpClient.Builder().dockerHost(config.getDockerHost).sslConfig(config.getSSLConfig).build
  private val docker = DockerClientImpl.getInstance(config, transport)
  private val temporary = Files.createTempDirectory("xstream-inference-")
  private var channels = Vector.empty[FileChannel]
  private val stderr = StringBuilder()
  private var container: String = null
  private var started = false

  // Both FIFOs are opened for reading and writing, so neither open waits for the container; close
  // releases a read still blocked on them.
  private def fifo(name: String) =
    val path = temporary.resolve(name)
    require(ProcessBuilder("mkfifo", path.toString).start().waitFor() == 0, "mkfifo failed")
    val channel = FileChannel.open(path, StandardOpenOption.READ, StandardOpenOption.WRITE)
    channels :+= channel
    channel

  private val (requests, responses) =
    try
      val out = DataOutputStream(Channels.newOutputStream(fifo("requests.fifo")))
      val in = DataInputStream(Channels.newInputStream(fifo("responses.fifo")))
      command.files.foreach((name, bytes) => Files.write(temporary.resolve(name), bytes))
      val resources = ExecutionResources()
      val binds = Seq(Bind(temporary.toAbsolutePath.toString, Volume("/input"), AccessMode.ro)) ++
        op.artifact.zip(op.artifactPath).map((file, path) => Bind(file.toAbsolutePath.toString, Volume(path), AccessMode.ro)) ++
        command.mounts.toVector.map((path, file) => Bind(file.toAbsolutePath.toString, Volume(path), AccessMode.ro))
      val scratch = Map("/tmp" -> resources.tmpMount) ++
        (if command.executableScratch then Map("/operator-work" -> "rw,exec,nosuid,nodev,size=512m") else Map.empty)
      val host = HostConfig.newHostConfig.withBinds(binds.asJava).withNetworkMode("none")
        .withMemory(resources.memoryBytes).withPidsLimit(128L).withReadonlyRootfs(true).withTmpFs(scratch.asJava)
      // Named after the temporary folder, so close also finds a container whose interrupted create
      // never returned its id.
      val create = docker.createContainerCmd(op.image).withName(temporary.getFileName.toString).withHostConfig(host)
        .withLabels(Map("xstream.execution_mode" -> "inference_worker").asJava)
        .withEnv(command.environment.map((k, v) => s"$k=$v").toSeq.asJava)
        .withCmd(command.arguments.asJava)
      command.entrypoint.foreach(e => create.withEntrypoint(e.asJava))
      container = create.exec.getId
      // The worker's stderr is kept for its error. Its stream ends when the container exits, and
      // closing the FIFOs then ends a read or write still waiting on the worker.
      docker.attachContainerCmd(container).withStdErr(true).withFollowStream(true).exec(new ResultCallback.Adapter[Frame]:
        override def onNext(f: Frame) = stderr.synchronized(if stderr.length < 64 * 1024 then stderr.append(String(f.getPayload, UTF_8)))
        override def onComplete() = channels.foreach(_.close())
      ).awaitStarted()
      docker.startContainerCmd(container).exec()
      (out, in)
    catch
      case t: Throwable =>
        close()
        throw t

  private def read(): Array[Byte] =
    val length = responses.readInt()
    require(length > 0 && length <= StructureInference.MaxBytes, "invalid inference response length")
    val bytes = new Array[Byte](length)
    responses.readFully(bytes)
    bytes

  def request(bytes: Array[Byte]): Array[Byte] =
    try
      if !started then
        current = "worker handshake"
        require(responses.readInt() == 0, "invalid inference worker handshake")
        started = true
      current = "inference"
      requests.writeInt(bytes.length)
      requests.write(bytes)
      requests.flush()
      read()
    catch case e: java.io.IOException if !Thread.currentThread.isInterrupted =>
      throw RuntimeException(s"operator failed: ${stderr.synchronized(stderr.toString)}", e)

  def close(): Unit =
    // A worker cancelled while it starts is closed on an interrupted thread, where docker-java
    // refuses the remove; the flag is cleared around it and restored.
    val interrupted = Thread.interrupted()
    try docker.removeContainerCmd(Option(container).getOrElse(temporary.getFileName.toString)).withForce(true).exec()
    catch case _: NotFoundException => ()
    finally
      if interrupted then Thread.currentThread.interrupt()
      channels.foreach(c => try c.close() catch case _: Throwable => ())
      try docker.close()
      finally
        transport.close()
        Data.deleteTree(temporary)
