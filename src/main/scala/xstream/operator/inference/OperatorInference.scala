/*
 * Infers the output stream descriptors of a resolved operator. Stream endpoints are answered
 * directly from their parameters. Other operators have their inputs checked against the declared
 * ports. The request is then serialized to JSON and sent to a pooled Docker inference worker,
 * chosen by a SHA-256 key over everything that shapes that worker. The reply is validated against
 * output contracts and role rules, and samples survive only when a preview is requested.
 */
package xstream.operator.inference

import com.github.dockerjava.core.{DefaultDockerClientConfig, DockerClientImpl}
import com.github.dockerjava.httpclient5.ApacheDockerHttpClient
import xstream.execution.*
import xstream.operator.{OperatorRole, OutputViews, StreamEndpoint}

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import java.security.MessageDigest

object OperatorInference:
  /**
   * Builds a Docker client from the default configuration, runs f with it, and closes the client
   * and then the transport even if f throws.
   */
  def withDocker[T](f: com.github.dockerjava.api.DockerClient => T): T =
    val dc = DefaultDockerClientConfig.createDefaultConfigBuilder.build
    val transport = new ApacheDockerHttpClient.Builder()
      .dockerHost(dc.getDockerHost)
      .sslConfig(dc.getSSLConfig)
      .build
    val docker = DockerClientImpl.getInstance(dc, transport)
    try f(docker) finally
      docker.close()
      transport.close()
  /**
   * An empty representation set is widened to both bytes and records, so an unconstrained
   * descriptor accepts either.
   */
  def contract(d: StreamDescriptor) = PortContract(if d.representations.isEmpty then Set("bytes", "records") else d.representations, d.formats, d.schema)
  def descriptor(c: PortContract) =
    // Representations survive only if there is exactly one concrete view. For example,
    // {"bytes","records"} becomes empty with status "unknown", {"bytes"} is "known", and
    // {"records"} is "known" only with a schema, which is kept only for records.
    val concrete = if c.representations.size == 1 && c.representations.forall(OutputViews.isConcrete) then c.representations else Set.empty[String]
    StreamDescriptor(concrete, c.formats, if concrete == Set("records") then c.schema else None, if concrete == Set("bytes") || concrete == Set("records") && c.schema.nonEmpty then "known" else "unknown")

  def validateInputs(op: ResolvedOperator, inputs: Map[String, StreamDescriptor]): Unit =
    // Both lists are sorted so the error message is deterministic.
    val missing = (op.inputs.keySet -- inputs.keySet).toVector.sorted
    val unexpected = (inputs.keySet -- op.inputs.keySet).toVector.sorted
    require(missing.isEmpty && unexpected.isEmpty,
      "input ports do not match operator declaration" +
        (if missing.nonEmpty then "; missing: " + missing.mkString(", ") else "") +
        (if unexpected.nonEmpty then "; unexpected: " + unexpected.mkString(", ") else ""))
    inputs.foreach { case (p, d) =>
      val expected = op.inputs(p)
      // A port that declares an Item cardinality accepts only an items view whose structure
      // carries a matching cardinality field.
      expected.cardinality.foreach(c => require(d.representations == Set("items") && d.structure.exists(_.path("cardinality").asText() == c), s"incompatible Item cardinality on input $p"))
      // An input may carry at most one concrete representation. An empty set passes, as does any
      // view on a port accepting "variant"; otherwise the input and port sets must overlap.
      require(d.representations.size <= 1 && d.representations.forall(OutputViews.isConcrete) && (d.representations.isEmpty || expected.representations("variant") || d.representations.intersect(expected.representations).nonEmpty), s"incompatible representation on input $p")
      // An empty format set on either side means unconstrained.
      require(d.formats.isEmpty || expected.formats.isEmpty || d.formats.intersect(expected.formats).nonEmpty, s"incompatible format on input $p")
      // Schemas are compared only when both sides define one.
      for a <- d.schema; b <- expected.schema do require(a == b, s"incompatible schema on input $p")
    }

  def apply(config: OperatorEnvironment, op: ResolvedOperator, request: InferenceRequest, cancel: StreamCancel, source: Boolean = false): InferenceResult =
    run(config, op, request, cancel, source)

  def run(config: OperatorEnvironment, op: ResolvedOperator, request: InferenceRequest, cancel: StreamCancel, source: Boolean = false): InferenceResult =
    // Stream endpoints are inferred directly, without starting a worker.
    OperatorLibrary.streamEndpoint(op).foreach { operation =>
      cancel.active()
      if operation == StreamEndpoint.ClientReceive then
        // A client receiver accepts only an empty JSON object and starts with no outputs before
        // contract validation.
        require(request.params.isObject && request.params.size == 0, "client receiver has no parameters")
        return OperatorOutputContracts.validate(op, request.params, request.inputs, InferenceResult(Map.empty))
      require(request.inputs.isEmpty, "catalog source has no input ports")
      val params = StructureInference.mapper.convertValue(request.params, classOf[java.util.LinkedHashMap[String, Object]])
      ItemSourceParameters.address(params)
      val view = ItemSourceParameters.view(params)
      // The view "auto" leaves the representation open; any other view fixes it.
      val reps = if view == "auto" then Set.empty[String] else Set(view)
      return OperatorOutputContracts.validate(op, request.params, request.inputs, InferenceResult(Map("result" -> StreamDescriptor(reps, Set.empty, None, "unknown"))))
    }
    validateInputs(op, request.inputs)
    val program = op.program.getOrElse(throw IllegalArgumentException("operator has no inference program"))
    val plugin = config.plugins.byId(classOf[OperatorExecutor], op.executor)
    // Source inference calls artifactPath.get, so it requires an artifact path.
    val command = if source then plugin.sourceInferenceWorkerCommand(program, op.artifactPath.get) else plugin.inferenceWorkerCommand(program, op.artifactPath)
    val body = StructureInference.mapper.writeValueAsBytes(StructureInference.json(request))
    // The size limit is enforced before any worker is requested.
    require(body.length <= StructureInference.MaxBytes, "inference request exceeds 1 MiB")
    val key = workerKey(op, command, source, config.inferenceScope)
    // The worker factory is passed as a function, so a DockerInferenceWorker is built only if the
    // pool invokes it for this key.
    val response = config.inferenceWorkerPool.request(key, body, cancel)(() => DockerInferenceWorker(op, command))
    val result = 
      OperatorOutputContracts.validate(op, request.params, request.inputs,
      StructureInference.result(StructureInference.mapper.readTree(response)))
    // A Sink must declare no outputs, any other role at least one, and an operator without a role
    // skips the check.
    op.role.foreach { role =>
      if role == OperatorRole.Sink then
        require(result.outputs.isEmpty, "Sink inference must not declare outputs")
      else
        require(result.outputs.nonEmpty, s"${role.id} inference must declare an output")
    }
    // With a preview, samples are attached; without one, every descriptor's sample is cleared.
    request.preview.map { preview =>
      OutputSamples.attach(result, result.outputs.flatMap((port, d) => d.sample.map(port -> _)), preview)
    }.getOrElse(result.copy(outputs = result.outputs.map((port, d) => port -> d.copy(sample = None))))

  /**
   * Returns the hex SHA-256 key, so any change in image, program, scope, artifact content,
   * command, environment, files or mounts yields a different worker key.
   */
  private[inference] def workerKey(op: ResolvedOperator, command: OperatorCommand, source: Boolean, scope: String = "embedded"): String =
    val digest = MessageDigest.getInstance("SHA-256")
    // Every field is hashed behind its length, so adjacent values cannot run together.
    def bytes(value: Array[Byte]): Unit =
      digest.update(ByteBuffer.allocate(8).putLong(value.length.toLong).array())
      digest.update(value)
    def text(value: String): Unit = bytes(value.getBytes(StandardCharsets.UTF_8))
    // Each file is streamed in 64 KiB chunks into its own hash, and only that 32-byte digest
    // enters the key, so content changes alter the key without buffering the whole file.
    def file(path: Path): Unit =
      val hash = MessageDigest.getInstance("SHA-256")
      val input = Files.newInputStream(path)
      val buffer = Array.ofDim[Byte](65536)
      try
        var read = input.read(buffer)
        while read >= 0 do
          // A read of 0 bytes is skipped; only -1 ends the loop.
          if read > 0 then hash.update(buffer, 0, read)
          read = input.read(buffer)
      finally input.close()
      bytes(hash.digest())
    def strings(values: Seq[String]): Unit =
      // The count prefix keeps list boundaries apart, so ["a","b"] followed by "c" differs from
      // ["a"] followed by "b","c".
      text(values.size.toString)
      values.foreach(text)
    // The artifact-presence flag separates an absent artifact from an empty path.
    text(op.image); text(op.executor); text(source.toString); text(op.program.get.reference); text(op.program.get.entrypoint); text(scope); text(op.artifactPath.getOrElse("")); text(op.artifact.isDefined.toString); op.artifact.foreach(file)
    // The defined flag separates a missing entrypoint from an empty one.
    text(command.executableScratch.toString); text(command.entrypoint.isDefined.toString); strings(command.entrypoint.toVector.flatten); strings(command.arguments)
    // Sorting by key makes the key independent of map iteration order.
    text(command.environment.size.toString); command.environment.toVector.sortBy(_._1).foreach((k, v) => { text(k); text(v) })
    text(command.files.size.toString); command.files.toVector.sortBy(_._1).foreach((k, v) => { text(k); bytes(v) })
    text(command.mounts.size.toString); command.mounts.toVector.sortBy(_._1).foreach((k, v) => { text(k); file(v) })
    // Masking with 255 makes each byte unsigned, yielding 64 lowercase hex characters.
    digest.digest().map(byte => f"${byte & 255}%02x").mkString
