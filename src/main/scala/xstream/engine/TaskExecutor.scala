/*
 * Runs one step of a stream job, either by copying frames straight from a bound item or by
 * starting the step's operator in a Docker container and exchanging frames with it. For a
 * container step, each input port is streamed as Arrow IPC into a named pipe in a temporary
 * directory mounted at /input. The container's stdout is parsed as operator frames, checked
 * against the declared output ports, and passed to `emit`. Sink operators end differently: after
 * staging they hand the container and temporary files to a `SinkSession`, and that session
 * releases them later. Every resource taken is recorded so that `cleanup` can release it whatever
 * the outcome.
 */
package xstream.engine

import com.fasterxml.jackson.databind.JsonNode
import com.github.dockerjava.api.async.ResultCallback
import com.github.dockerjava.api.exception.NotFoundException
import com.github.dockerjava.api.model.{AccessMode, Bind, Frame, HostConfig, LogConfig, StreamType, Volume}
import com.github.dockerjava.core.{DefaultDockerClientConfig, DockerClientImpl}
import com.github.dockerjava.httpclient5.ApacheDockerHttpClient
import java.io.{ByteArrayInputStream, FilterOutputStream, PipedInputStream, PipedOutputStream}
import java.nio.channels.{Channels, FileChannel}
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path, StandardOpenOption}
import java.util.concurrent.TimeoutException
import org.apache.arrow.memory.BufferAllocator
import org.apache.arrow.vector.{VarBinaryVector, VectorLoader, VectorSchemaRoot, VectorUnloader}
import org.apache.arrow.vector.dictionary.{Dictionary, DictionaryProvider}
import org.apache.arrow.vector.ipc.{ArrowStreamReader, ArrowStreamWriter}
import scala.jdk.CollectionConverters.*
import xstream.data.{Data, PluginSchemas}
import xstream.util.Json.obj
import xstream.execution.*
import xstream.operator.OperatorRole
import xstream.operator.inference.*
import scala.util.control.NonFatal

class TaskExecutor(config: EngineEnvironment, allocator: BufferAllocator):
  /**
   * Resolves a repository operator ahead of execution with a Docker client that exists only for
   * this call; inline and local operators are rejected because `execute` resolves them itself.
   */
  def prepare(task: Task, cancel: StreamCancel) =
    Jobs.authorizeSource(config, task)
    require(task.inlineOperator.isEmpty && task.localOperator.isEmpty, "preparation requires a repository operator")
    cancel.active()
    val dc = DefaultDockerClientConfig.createDefaultConfigBuilder.build
    val transport = ApacheDockerHttpClient
      .Builder()
      .dockerHost(dc.getDockerHost)
      .sslConfig(dc.getSSLConfig)
      .build
    val docker = DockerClientImpl.getInstance(dc, transport)
    try
      val resolved = OperatorLibrary.resolve(config, task.operator, docker)
      cancel.active()
      resolved
    finally
      // The client and its HTTP transport are closed even when resolution fails or cancellation is
      // signalled.
      docker.close()
      transport.close()

  /**
   * Streams `inputs` into the task and sends its output frames to `emit`, returning once all
   * outputs have ended and the container has exited. For a Sink, it instead returns once the Sink
   * reports `sink_prepared`. Any failure is passed to `cancel.fail` and then rethrown.
   */
  def execute(
      task: Task,
      inputs: Map[String, FrameSource],
      emit: OperatorFrame => Unit,
      cancel: StreamCancel,
      resolved: Option[ResolvedOperator] = None,
      onEvent: Option[JsonNode => Unit] = None,
      onRuntime: Option[JsonNode => Unit] = None,
      resources: ExecutionResources = ExecutionResources(),
      sinks: Option[SinkTransactions] = None,
      attemptId: String = "",
      jobId: String = ""
  ): Unit =
    config.executionResourceLimits.validate(resources)
    Jobs.authorizeSource(config, task)
    // With a read binding the task is an item source: the item's frames are sent on port "result"
    // and no container is used, so the method returns before any Docker client is built.
    Jobs.readBinding(task) match
      case Some(binding) =>
        RepositoryEndpoints.source(config, task.operator)
        require(inputs.isEmpty, "item_source has no input ports")
        val stream = cancel.add(config.openItem(allocator, binding, cancel))
        try
          var f = stream.next()
          while f.nonEmpty do
            cancel.active()
            emit(StreamProtocol.rename(f.get, "result"))
            f = stream.next()
        finally stream.close()
        return
      case None =>
    val dc = DefaultDockerClientConfig.createDefaultConfigBuilder.build
    val transport = ApacheDockerHttpClient
      .Builder()
      .dockerHost(dc.getDockerHost)
      .sslConfig(dc.getSSLConfig)
      .build
    val docker = DockerClientImpl.getInstance(dc, transport)
    val temporary = Files.createTempDirectory("dacp-stream-input-")
    // These start as null and are filled in as each step succeeds, so `cleanup` releases only what
    // was actually acquired.
    var itemReads: ItemReadService = null
    var container: String = null
    var sink: SinkSession = null
    // Set once a Sink session has been registered with the coordinator; from then on, the
    // coordinator's decision (commit or abort) runs cleanup, so the outer finally block skips it.
    var retained = false
    val handles = scala.collection.mutable.ArrayBuffer.empty[FileChannel]
    // Container stdout is copied into this 64 KiB pipe by the attach callback and read by the
    // output loop below. A full pipe blocks the callback, which throttles the container to the
    // reader's pace.
    val pipe = PipedInputStream(64 * 1024)
    val stdout = PipedOutputStream(pipe)
    var callback: ResultCallback.Adapter[Frame] = null
    val stderr = StringBuilder()

    // Releases everything that was acquired; failures are collected and only rethrown for a Sink.
    def cleanup(): Unit =
      var failure: Throwable = null
      def release(action: => Unit): Unit =
        try action
        catch case NonFatal(e) =>
          if failure == null then failure = e
          else failure.addSuppressed(e)
      // Force-removing the container also kills it if it is still running; a container that is
      // already gone is not counted as a failure.
      if container != null then release:
        try docker.removeContainerCmd(container).withForce(true).exec()
        catch case _: NotFoundException => ()
      if callback != null then release(callback.close())
      release(pipe.close())
      release(stdout.close())
      handles.foreach(channel => release(channel.close()))
      if itemReads != null then release(itemReads.close())
      release(docker.close())
      release(transport.close())
      release(Data.deleteTree(temporary))
      if sink != null && failure != null then throw failure

    try
      // Definition lookup order: an explicitly passed `resolved`, then a prepared inline operator,
      // then inline source, then a local reference, then the repository.
      val definition = resolved
        .orElse(task.preparedInline)
        .getOrElse(
          task.inlineOperator match
            case Some(op) =>
              InlineOperatorLibrary.resolve(
                config,
                config.inlineRuntimes,
                config.localOperatorBase.get,
                op,
                docker,
                temporary.resolve("inline"),
                () => cancel.active()
              )
            case None =>
              task.localOperator match
                case Some(reference) =>
                  LocalOperatorLibrary.resolve(
                    config,
                    config.localOperatorBase.get,
                    reference,
                    docker,
                    () => cancel.active()
                  )
                case None => OperatorLibrary.resolve(config, task.operator, docker)
        )
      onRuntime.foreach(_(OperatorLibrary.runtimeDescriptor(definition)))
      require(inputs.keySet == definition.inputs.keySet, "input ports do not match operator declaration")
      require(definition.role.forall(_ != OperatorRole.Sink) || task.outputPorts.isEmpty, "Sink cannot expose output ports")
      // Inputs are sorted by port name, so a port's index, and with it its pipe name, is fixed:
      // ports "b" and "a" become 0.arrow for "a" and 1.arrow for "b". Each port's first frame must
      // be a start header accepted by the declared input; its data is kept as a possible
      // dictionary header.
      val starts = inputs.toVector
        .sortBy(_(0))
        .map: (port, source) =>
          val f = source.next().getOrElse(throw IllegalArgumentException("missing input metadata"))
          val h = StreamProtocol.header(f)
          require(h.path("type").asText == "start", "input must start with metadata")
          definition.inputs(port).accept(h)
          (port, source, h, f.data)
      // Each input port is bound to the single representation named in its start header; output
      // contracts are derived from these and the task parameters.
      val portMap =
        starts.map((port, _, h, _) => port -> Set(h.path("representation").asText)).toMap
      val op = OperatorOutputContracts.bind(
        definition,
        Data.mapper.valueToTree[JsonNode](task.params),
        portMap,
        availableViews = OperatorPorts.representations(config.plugins)
      )
      val isSink = op.role.contains(OperatorRole.Sink)
      if isSink then
        require(sinks.nonEmpty && attemptId.nonEmpty && jobId.nonEmpty, "Sink requires an attempt lifecycle coordinator")
        // The callback waits for the container to stop, polling every 10 ms until the nanoTime
        // deadline. On commit it also requires exit code 0; on discard it only waits.
        sink = SinkSession(
          task.id,
          temporary,
          (commit, deadline) =>
            while docker.inspectContainerCmd(container).exec.getState.getRunning do
              if System.nanoTime >= deadline then throw TimeoutException("Sink process did not stop")
              Thread.sleep(10)
            if commit then
              require(
                docker
                  .inspectContainerCmd(container)
                  .exec
                  .getState
                  .getExitCodeLong == 0,
                "Sink process failed after commit acknowledgment"
              )
          ,
          () => cleanup()
        )
        val abort = sinks.get.register(sink)
        retained = true
        cancel.add(abort)
      val manifest = Data.mapper.createArrayNode()
      // Each input is handed to the container through a named pipe listed in the manifest.
      starts.zipWithIndex.foreach:
        case ((port, _, h, _), i) =>
          val filename = s"$i.arrow"
          val path = temporary.resolve(filename)
          // mkfifo creates a named pipe. Opening it for both reading and writing keeps the open
          // from blocking on Linux while no reader is attached yet.
          require(ProcessBuilder("mkfifo", path.toString).start().waitFor() == 0, "mkfifo failed")
          val channel = FileChannel.open(path, StandardOpenOption.READ, StandardOpenOption.WRITE)
          handles += channel
          cancel.add(channel)
          val e = manifest.addObject
          e.put("port", port).put("file", filename).put("format", h.path("format").asText)
            .put("representation", h.path("representation").asText)
          if h.has("schema") then e.put("schema", h.path("schema").asText)
      // A sink may open an input only after cancellation closed the handle above. A second handle,
      // held until cleanup, keeps that open from blocking, so the sink still answers its discard.
      if isSink then starts.indices.foreach(i =>
        handles += FileChannel.open(temporary.resolve(s"$i.arrow"), StandardOpenOption.READ, StandardOpenOption.WRITE))
      // The manifest and params are written after the pipes, so the checks below can reject
      // runtime files that would overwrite any of them.
      Files.write(temporary.resolve("manifest.json"), Data.mapper.writeValueAsBytes(manifest))
      Files.write(temporary.resolve("params.json"), Data.mapper.writeValueAsBytes(task.params))
      itemReads = cancel.add(
        ItemReadService(temporary, allocator, cancel, (binding, token) => config.openItem(allocator, binding, token))
      )
      op.command.files.foreach: (name, bytes) =>
        // Names are a single path segment that does not begin with a dot: "model.bin" is accepted,
        // while "../x" and ".env" are rejected.
        require(name.matches("[A-Za-z0-9_-][A-Za-z0-9_.-]*"), "invalid runtime resource name")
        require(!Files.exists(temporary.resolve(name)), "runtime resource shadows input")
        Files.write(temporary.resolve(name), bytes)
      op.command.mounts.keys.foreach(path => require(path.matches("/operator/[A-Za-z0-9_-][A-Za-z0-9_.-]*"), "invalid runtime mount"))
      // Everything mounted is read-only. An artifact is bound only when both the file and its
      // target path exist, because `zip` on two Options is empty if either is empty.
      val binds = Seq(Bind(temporary.toAbsolutePath.toString, Volume("/input"), AccessMode.ro)) ++
        op.artifact.zip(op.artifactPath).map((file, path) => Bind(file.toAbsolutePath.toString, Volume(path), AccessMode.ro)) ++
        op.command.mounts.toVector.map((path, file) => Bind(file.toAbsolutePath.toString, Volume(path), AccessMode.ro))
      val scratch = Map("/tmp" -> resources.tmpMount) ++
        (if op.command.executableScratch then Map("/operator-work" -> "rw,exec,nosuid,nodev,size=512m") else Map.empty)
      // The container has no network, a memory cap from `resources`, at most 128 processes, a
      // read-only root apart from the tmpfs mounts, and no Docker logging; output is read only
      // through the attach stream.
      val host = HostConfig
        .newHostConfig
        .withBinds(binds.asJava)
        .withNetworkMode("none")
        .withMemory(resources.memoryBytes)
        .withPidsLimit(128L)
        .withReadonlyRootfs(true)
        .withTmpFs(scratch.asJava)
        .withLogConfig(LogConfig(LogConfig.LoggingType.NONE))
      val labels = Map(
        "xstream.execution_mode" -> (if onEvent.nonEmpty then "shared_process" else "isolated_step"),
        "xstream.step" -> task.id
      )
      // Because `+` on a Map replaces existing keys, the XSTREAM_* entries override any variable
      // of the same name in the operator's environment.
      val create = docker.createContainerCmd(op.image).withHostConfig(host)
        .withLabels(labels.asJava)
        .withEnv(
          (op.command.environment +
            ("XSTREAM_OPERATOR" -> task.operator) +
            ("XSTREAM_ITEM_SOCKET" -> s"/input/${ItemReadProtocol.SocketName}") ++
            (if isSink then Map(
               "XSTREAM_SINK_SOCKET" -> s"/input/${SinkProtocol.SocketName}",
               "XSTREAM_ATTEMPT_ID" -> attemptId,
               "XSTREAM_JOB_ID" -> jobId
             ) else Map.empty))
            .map((k, v) => s"$k=$v")
            .toSeq
            .asJava
        )
        .withCmd(op.command.arguments.asJava)
      op.command.entrypoint.foreach(e => create.withEntrypoint(e.asJava))
      container = create.exec.getId
      val id = container
      // For non-Sink runs, cancellation removes the container and closes both pipe ends, which
      // unblocks the output loop. A Sink's cancellation goes through the abort hook registered
      // above.
      if !isSink then
        cancel.add((() =>
          try docker.removeContainerCmd(id).withForce(true).exec()
          catch case _: Throwable => ()
        ): AutoCloseable)
        cancel.add(pipe)
        cancel.add(stdout)
      // Attached before the container starts, so no output is missed. Stderr is kept only for the
      // failure message and stops growing once it reaches 64K characters.
      callback = new ResultCallback.Adapter[Frame]:
        override def onNext(f: Frame): Unit =
          if f.getStreamType == StreamType.STDOUT then stdout.write(f.getPayload)
          else
            stderr.synchronized:
              if stderr.length < 64 * 1024 then stderr.append(String(f.getPayload, StandardCharsets.UTF_8))

        override def onComplete(): Unit =
          // Closing the writing end lets the output loop reach end of stream once the container's
          // output finishes.
          stdout.close()
          super.onComplete()

        override def onError(t: Throwable): Unit =
          cancel.fail(t)
          try stdout.close()
          finally super.onError(t)

      docker
        .attachContainerCmd(container)
        .withStdOut(true)
        .withStdErr(true)
        .withFollowStream(true)
        .exec(callback)
        .awaitStarted()
      if isSink then sink.markStarted()
      docker.startContainerCmd(container).exec()
      // One thread per input port turns incoming frames into an Arrow stream written into that
      // port's pipe.
      val writers = starts.zipWithIndex.map:
        case ((_, source, h, initial), i) =>
          StreamProtocol.thread(cancel) {
              val repr = h.path("representation").asText
              val schema =
                if repr != "bytes" then StreamProtocol.schema(h)
                else PluginSchemas.bytes
              val root = VectorSchemaRoot.create(schema, allocator)
              // The write override passes whole arrays through instead of the default byte-by-byte
              // writes. Close only flushes, so the pipe channel stays open until cleanup, and the
              // operator sees the end from the Arrow end-of-stream marker.
              val output = new FilterOutputStream(Channels.newOutputStream(handles(i))):
                override def write(bytes: Array[Byte], offset: Int, length: Int): Unit =
                  out.write(bytes, offset, length)
                override def close(): Unit = flush()
              val initialReader =
                Option.when(initial.nonEmpty)(ArrowStreamReader(ByteArrayInputStream(initial), allocator))
              var dictionaries: DictionaryProvider = initialReader.orNull
              // Dictionary lookups are delegated to whichever reader is current: the reader for
              // the frame being written, or else the initial header. A frame's dictionary-encoded
              // columns are therefore written with that frame's own dictionaries.
              val provider = new DictionaryProvider:
                override def lookup(id: Long): Dictionary =
                  if dictionaries == null then null else dictionaries.lookup(id)
                override def getDictionaryIds: java.util.Set[java.lang.Long] =
                  if dictionaries == null then java.util.Collections.emptySet()
                  else dictionaries.getDictionaryIds
              val writer = ArrowStreamWriter(root, provider, output)
              try
                initialReader.foreach: r =>
                  val readerSchema = r.getVectorSchemaRoot.getSchema
                  // An initial header may carry dictionaries only: it must have the declared
                  // schema and contain no record batch.
                  require(readerSchema == schema && !r.loadNextBatch(), "invalid input dictionary header")
                writer.start()
                var done = false
                while !done do
                  cancel.active()
                  val f = source.next().getOrElse(throw IllegalArgumentException("truncated input"))
                  val meta = StreamProtocol.header(f)
                  meta.path("type").asText match
                    case "end" => done = true
                    // With the bytes representation, each data frame becomes one single-row batch
                    // in a one-column binary vector.
                    case "data" if repr == "bytes" =>
                      root.clear()
                      root.allocateNew()
                      root.getVector(0).asInstanceOf[VarBinaryVector].setSafe(0, f.data)
                      root.setRowCount(1)
                      writer.writeBatch()
                    case "data" =>
                      val reader = ArrowStreamReader(ByteArrayInputStream(f.data), allocator)
                      try
                        require(reader.getVectorSchemaRoot.getSchema == schema, "input schema changed")
                        require(reader.loadNextBatch(), "empty record frame")
                        val batch = VectorUnloader(reader.getVectorSchemaRoot).getRecordBatch
                        try VectorLoader(root).load(batch) finally batch.close()
                        dictionaries = reader
                        writer.writeBatch()
                        require(!reader.loadNextBatch(), "one record batch per frame required")
                      finally
                        // Restored before the reader is closed, so the provider never refers to a
                        // closed reader.
                        dictionaries = initialReader.orNull
                        reader.close()
                    case _ => throw IllegalArgumentException("unexpected input event")
                writer.end()
              finally
                try writer.close()
                finally
                  try root.close()
                  finally initialReader.foreach(_.close())
          }
      // `begun` and `ended` track the lifecycle of each output port: start, then any number of
      // data frames, then end. A second start or a frame after end is rejected.
      var begun = Set.empty[String]
      var ended = Set.empty[String]
      var next = OperatorFrames.read(pipe)
      while next.nonEmpty do
        cancel.active()
        val f = next.get
        val h = StreamProtocol.header(f)
        val port = h.path("port").asText
        // A Sink sends this after staging. All input writers must have finished before
        // `sink.prepare`. Returning leaves the container running, and because `retained` is set,
        // teardown is left to the session.
        if isSink && h.path("type").asText == "sink_prepared" then
          require(f.data.isEmpty && h.path("port").asText.isEmpty, "invalid Sink preparation event")
          writers.foreach: t =>
            while t.isAlive do
              cancel.active()
              t.join(100)
          cancel.active()
          sink.prepare()
          onRuntime.foreach(_(obj().put("sink_state", "prepared")))
          return
        // State and metric events go to `onEvent` only when it is provided; otherwise they are
        // handled like port frames.
        if Set("task_state", "task_metric").contains(h.path("type").asText) && onEvent.nonEmpty then onEvent.get(h)
        else
          require(port.matches("[A-Za-z_][A-Za-z0-9_-]{0,127}"), "invalid output port")
          h.path("type").asText match
            case "start" =>
              require(op.role.forall(_ != OperatorRole.Sink), "Sink cannot emit output streams")
              require(!begun.contains(port), "duplicate output start")
              op.outputs.getOrElse(port, throw IllegalArgumentException(s"undeclared output port: $port")).accept(h)
              begun += port
              emit(f)
            case "data" =>
              require(begun.contains(port) && !ended.contains(port), "output data before metadata or after end")
              emit(f)
            case "end" =>
              require(begun.contains(port) && !ended.contains(port), "invalid output end")
              ended += port
              emit(f)
            case _ => throw IllegalArgumentException("invalid operator output event")
        next = OperatorFrames.read(pipe)
      // End of stdout does not mean the process has exited, so its state is polled every 25 ms
      // before the exit code is read.
      while docker.inspectContainerCmd(container).exec.getState.getRunning do
        cancel.active()
        Thread.sleep(25)
      if docker
          .inspectContainerCmd(container)
          .exec
          .getState
          .getExitCodeLong != 0
      then throw RuntimeException(s"operator failed: ${stderr.synchronized(stderr.toString)}")
      // A Sink that gets here stopped without ever sending `sink_prepared`.
      require(!isSink, "Sink exited without staging and waiting for the Job decision")
      // Every started port must have ended, and every port that the operator or the task declares
      // must have ended as well.
      require(
        ended == begun && op.outputs.keySet.subsetOf(ended) && task.outputPorts.toSet.subsetOf(ended),
        "operator output stream incomplete"
      )
      // The container has stopped, so nothing reads the FIFOs any more. A writer still running
      // holds input the operator never read; the interrupt ends its blocked write or read.
      writers.foreach(_.interrupt())
      writers.foreach: t =>
        while t.isAlive do
          cancel.active()
          t.join(100)
      cancel.active()
    catch
      case t: Throwable =>
        // Signalled first so that writer threads and any other work registered on `cancel` stop
        // before the exception is rethrown.
        cancel.fail(t)
        throw t
    finally
      // An unretained Sink session exists only when registering it failed; closing the session
      // runs the cleanup it was given.
      if !retained then
        if sink != null then sink.close()
        else cleanup()
