/*
 * Resolves an operator reference of the form name@version into a ResolvedOperator that says which
 * Docker image, artifact and command to run. resolve first tries a local YAML manifest, when those
 * are allowed and its image is already known to Docker, then each configured remote library in
 * turn. For a remote library, remote caches the JSON manifest and prepare caches content-addressed
 * blobs on disk under file locks, loading an image archive into Docker when needed. Both paths end
 * in plan, which validates the declaration, reads the ports and asks the executor plugin for the
 * command.
 */
package xstream.operator.inference

import com.fasterxml.jackson.databind.JsonNode
import com.github.dockerjava.api.DockerClient
import com.github.dockerjava.api.exception.NotFoundException
import java.net.{HttpURLConnection, URI}
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path, StandardCopyOption, StandardOpenOption}
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.{LinkedHashMap => JMap}
import org.yaml.snakeyaml.{LoaderOptions, Yaml}
import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal
import xstream.data.Data
import xstream.execution._
import xstream.operator.{DependencyEnvironments, OperatorPresentation, OperatorRole, OutputViews, ParameterSchema, StreamEndpoint}

/** Resolves operator@version to a runtime image and artifact. */
object OperatorLibrary {
  /**
   * One runtime catalog per library base URL, kept for the life of the process; if the fetch
   * inside computeIfAbsent throws, nothing is stored, so a later lookup tries again.
   */
  private val runtimeCatalogs = new ConcurrentHashMap[String, JsonNode]

  /**
   * Only "stream" executors yield a value, taken from the command environment; CatalogRead
   * requires the Source role and every other operation requires Sink, and a missing variable or
   * wrong role throws.
   */
  def streamEndpoint(op: ResolvedOperator): Option[String] =
    if (op.executor != "stream") None else {
      val operation = op.command.environment.getOrElse(
        "XSTREAM_STREAM_ENDPOINT",
        throw new IllegalArgumentException("stream endpoint adapter unavailable")
      )
      val expected =
        if (operation == StreamEndpoint.CatalogRead) OperatorRole.Source else OperatorRole.Sink
      require(op.role.contains(expected), "stream endpoint role mismatch")
      Some(operation)
    }

  /**
   * Non-stream operators give None from streamEndpoint, so they fail this check just like an
   * endpoint with the wrong operation.
   */
  def requireStreamEndpoint(
      config: OperatorEnvironment,
      reference: String,
      operation: String
  ): ResolvedOperator =
    OperatorInference.withDocker { docker =>
      val op = resolve(config, reference, docker)
      require(
        streamEndpoint(op).contains(operation),
        s"operator must publish the expected stream endpoint: $reference"
      )
      op
    }

  /**
   * b & 255 turns the signed byte into 0..255, so -1 prints as "ff", giving 64 lowercase hex
   * characters.
   */
  private def sha(bytes: Array[Byte]): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).map(b => f"${b & 255}%02x").mkString
  /**
   * Reads the file in 1 MiB chunks so large blobs are never held whole in memory; the output
   * format matches sha.
   */
  private def digest(path: Path): String = {
    val md = MessageDigest.getInstance("SHA-256")
    val in = Files.newInputStream(path)
    try {
      val buffer = new Array[Byte](1 << 20)
      var n = in.read(buffer)
      while (n != -1) { md.update(buffer, 0, n); n = in.read(buffer) }
    } finally in.close()
    md.digest().map(b => f"${b & 255}%02x").mkString
  }

  /**
   * Picks the catalog entry whose image matches and whose executors list contains executor; any
   * non-fatal failure, including a 2-second timeout, gives None, so runtime details stay optional.
   */
  private def runtimeInfo(base: String, image: String, executor: String): Option[JsonNode] =
    try {
      val catalog = runtimeCatalogs.computeIfAbsent(base, _ => {
        val connection = URI.create(s"${base.stripSuffix("/")}/v1/runtimes").toURL.openConnection()
        connection.setConnectTimeout(2000)
        connection.setReadTimeout(2000)
        val in = connection.getInputStream
        try Data.mapper.readTree(in) finally in.close()
      })
      catalog.elements.asScala.find { runtime =>
        runtime.path("image").asText == image &&
        runtime.path("executors").elements.asScala.exists(_.asText == executor)
      }.map(_.deepCopy[JsonNode])
    } catch { case NonFatal(_) => None }

  /**
   * When there is no dependency environment, the fingerprint is computed from the image and a
   * provider of "runtime", so every descriptor carries one; dependency_lock appears only with an
   * environment.
   */
  def runtimeDescriptor(op: ResolvedOperator): JsonNode = {
    val n = Data.mapper.createObjectNode.put("runtime_image", op.image)
      .put("runtime_executor", op.executor)
    op.runtime.foreach { r =>
      n.put("runtime_name", r.path("name").asText).put("runtime_version", r.path("version").asText)
      if (r.has("dependencies")) n.set[JsonNode]("runtime_dependencies", r.path("dependencies").deepCopy[JsonNode])
    }
    val environment = op.dependencyEnvironment
    n.put("dependency_environment",
      environment.map(_.path("fingerprint").asText).getOrElse(DependencyEnvironments.fingerprint(
        op.image, Data.mapper.createObjectNode.put("provider", "runtime"))))
    n.put("process_count", 1)
    environment.foreach(e => n.set[JsonNode]("dependency_lock", e.path("lock")))
    n
  }

  /**
   * Redirects are not followed and only HTTP 200 is accepted; a 404 while fetching a manifest
   * becomes MissingOperator so resolve moves to the next library.
   */
  private def fetch(url: String, file: Path, limit: Long, manifest: Boolean = false): Unit = {
    val c = URI.create(url).toURL.openConnection().asInstanceOf[HttpURLConnection]
    c.setConnectTimeout(15000); c.setReadTimeout(60000); c.setInstanceFollowRedirects(false)
    try {
      if (c.getResponseCode == 404 && manifest) throw new MissingOperator
      require(c.getResponseCode == 200, s"operator library HTTP ${c.getResponseCode}: $url")
      val in = c.getInputStream
      try {
        val out = Files.newOutputStream(file)
        try {
          val buffer = new Array[Byte](1 << 20); var total = 0L; var n = in.read(buffer)
          // The running total is checked before each write, so an oversized body fails after at
          // most one extra chunk; the caller deletes the partial file.
          while (n != -1) { total += n; require(total <= limit, "operator download exceeds size limit"); out.write(buffer, 0, n); n = in.read(buffer) }
        } finally out.close()
      } finally in.close()
    } finally c.disconnect()
  }

  /**
   * Holds an exclusive OS lock on the lock file while f runs, creating its directory first, which
   * callers rely on before making temp files beside it.
   */
  private def locked[T](file: Path)(f: => T): T = {
    Files.createDirectories(file.getParent)
    val c = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
    val lock = c.lock()
    try f finally { lock.release(); c.close() }
  }

  /** Build the execution plan for an operator declaration. */
  private[inference] def plan(
      config: OperatorEnvironment,
      reference: String,
      image: String,
      executor: String,
      entrypoint: String,
      artifact: Option[Path],
      filename: Option[String],
      declaration: JsonNode,
      configuration: JsonNode
  ): ResolvedOperator = {
    val target = filename.map { name =>
      // The first character cannot be a dot and slashes are excluded, so the name cannot be ".."
      // or escape /operator.
      require(name.matches("[A-Za-z0-9_-][A-Za-z0-9_.-]*"), "invalid artifact filename")
      s"/operator/$name"
    }
    // The mapping becomes the settings map handed to the executor plugin through OperatorProgram.
    require(configuration.isObject, "executor_config must be a mapping")
    val settings = Data.mapper.convertValue(configuration, classOf[JMap[String, AnyRef]])
      .asScala.toMap
    OperatorPresentation.validate(declaration)
    ParameterSchema.validate(declaration.get("parameters"))
    OutputViews.validate(declaration)
    val inputs = OperatorPorts.read(
      declaration.path("inputs"),
      OperatorPorts.representations(config.plugins)
    )
    val outputs = OperatorOutputContracts.ports(
      declaration,
      Data.mapper.createObjectNode,
      Map.empty,
      true
    )
    OperatorRole.validateInputs(OperatorRole.read(declaration), declaration.path("inputs"))
    // Ports are passed to the program only as their representation names.
    val program = OperatorProgram(
      reference,
      entrypoint,
      artifact,
      settings,
      inputs.map { case (name, port) => name -> port.representations },
      outputs.map { case (name, port) => name -> port.representations }
    )
    // The executor id picks the plugin that builds the command; target is the in-container
    // artifact path, or None.
    val command = config.plugins.byId(classOf[OperatorExecutor], executor).command(program, target)
    ResolvedOperator(
      image,
      artifact,
      target,
      command,
      inputs,
      outputs,
      executor,
      Some(program),
      role = Some(OperatorRole.read(declaration)),
      declaration = Some(declaration.deepCopy[JsonNode])
    )
  }

  /**
   * synchronized serialises resolutions inside this JVM. With limit -1, "a@" splits into two parts
   * and the empty version then fails the pattern, while "a@b@c" gives three parts and is rejected.
   */
  def resolve(config: OperatorEnvironment, reference: String, docker: DockerClient): ResolvedOperator = synchronized {
    val p = reference.split("@", -1)
    require(p.length == 2 && p.forall(_.matches("[A-Za-z0-9_-][A-Za-z0-9_.-]*")), "operator must be name@version")
    val local = config.localOperatorLibrary.resolve(p(0)).resolve(p(1)).resolve("operator.yaml")
    if (config.allowLocalOperatorManifests && Files.exists(local)) {
      // Duplicate YAML keys are rejected rather than silently overwritten.
      val options = new LoaderOptions(); options.setAllowDuplicateKeys(false)
      val in = Files.newInputStream(local)
      val m = try new Yaml(options).load[JMap[String, Any]](in).asScala.toMap
        finally in.close()
      require(m.keySet.subsetOf(Set("name", "version", "role", "image", "description", "icon", "executor", "entrypoint", "artifact",
        "inputs", "outputs", "parameters", "executor_config", "provenance", "documentation")), "unknown operator setting")
      OperatorPresentation.validate(Data.mapper.valueToTree(m.asJava))
      ParameterSchema.validate(Data.mapper.valueToTree(m.getOrElse("parameters", null)))
      // m("name") and m("version") throw if either key is absent.
      require(m("name").toString == p(0) && m("version").toString == p(1), "operator identity mismatch")
      val artifact = m.get("artifact")
        .map(v => local.getParent.resolve(v.toString).toAbsolutePath.normalize)
      artifact.foreach { f =>
        require(Files.isRegularFile(f) && Files.size(f) > 0L &&
          Files.size(f) <= config.operatorMaxBytes, "invalid operator artifact size")
      }
      try {
        // The local image must already exist in Docker; NotFoundException below falls through to
        // the remote libraries instead of failing.
        val image = docker.inspectImageCmd(m("image").toString).exec().getId
        return plan(
          config,
          reference,
          image,
          m.getOrElse("executor", "container").toString,
          m.getOrElse("entrypoint", "").toString,
          artifact,
          artifact.map(_.getFileName.toString),
          Data.mapper.valueToTree(m.asJava),
          Data.mapper.valueToTree(m.getOrElse("executor_config", new JMap[String, Any]))
        )
      } catch {
        case _: NotFoundException => ()
      }
    }
    // Libraries are tried in order and the return exits resolve on the first success; only
    // MissingOperator skips a library, other errors stop the search.
    config.remoteOperatorLibraryUrls.foreach { base =>
      try return remote(base, config, p, reference, docker)
      catch { case _: MissingOperator => () }
    }
    throw new IllegalArgumentException(s"operator not found locally or in configured libraries: $reference")
  }

  private class MissingOperator extends RuntimeException

  /**
   * Accepts only api_version 2 manifests whose name and version match the reference and whose
   * runtime image is a pinned sha256 ID.
   */
  private def metadata(file: Path, p: Array[String]): JsonNode = {
    val m = Data.mapper.readTree(file.toFile)
    require(m.path("api_version").asInt == 2 && m.path("name").asText == p(0) &&
      m.path("version").asText == p(1), "operator identity mismatch or unsupported manifest")
    OperatorPresentation.validate(m)
    ParameterSchema.validate(m.get("parameters"))
    require(m.path("runtime").path("image").asText.matches("sha256:[a-f0-9]{64}"),
      "operator runtime must be pinned by ID")
    m
  }

  private def validateBlob(file: Path, size: Long, hash: String): Unit =
    require(Files.size(file) == size && digest(file) == hash, "operator artifact checksum/size mismatch")

  /**
   * Blobs are stored under their hash, which the pattern keeps path-safe. A per-hash lock guards
   * the download, which goes to a temp file in the same directory and is verified before an atomic
   * move, so no reader sees a partial blob; a cached blob is re-verified on every use.
   */
  private def blob(a: JsonNode, config: OperatorEnvironment, base: String): Path = {
    val hash = a.path("sha256").asText; val size = a.path("size").asLong(-1L)
    require(hash.matches("[a-f0-9]{64}") && size > 0L && size <= config.operatorMaxBytes, "invalid operator artifact size/digest")
    val path = config.operatorCache.resolve("blobs/sha256").resolve(hash)
    locked(path.resolveSibling(s"$hash.lock")) {
      if (!Files.exists(path)) {
        val temporary = Files.createTempFile(path.getParent, "download-", ".tmp")
        try {
          fetch(
            s"${base.stripSuffix("/")}/v1/blobs/sha256/$hash",
            temporary,
            size
          )
          validateBlob(temporary, size, hash)
          Files.move(temporary, path, StandardCopyOption.ATOMIC_MOVE)
        } finally Files.deleteIfExists(temporary)
      } else validateBlob(path, size, hash)
      path
    }
  }

  /**
   * Stream endpoints need no runtime archive. A dependency environment must match the fingerprint
   * recomputed from the runtime image and its lock, and must be pinned; its image and archive then
   * replace the runtime's.
   */
  private def prepare(
      m: JsonNode,
      config: OperatorEnvironment,
      reference: String,
      docker: DockerClient,
      base: String
  ): ResolvedOperator = {
    val runtime = m.path("runtime")
    val endpoint = m.path("execution").path("executor").asText == "stream"
    val archive = if (endpoint) None else Some(blob(runtime.path("archive"), config, base))
    val artifact = Option(m.get("artifact")).map(a => blob(a, config, base))
    val execution = m.path("execution")
    val environment = Option(m.get("environment"))
    environment.foreach { e =>
      val lock = e.path("lock")
      require(e.path("fingerprint").asText == DependencyEnvironments.fingerprint(
        runtime.path("image").asText,
        lock
      ), "dependency environment fingerprint mismatch")
      require(e.path("image").asText.matches("sha256:[a-f0-9]{64}"), "dependency image must be pinned")
    }
    val image = environment.map(_.path("image").asText)
      .getOrElse(runtime.path("image").asText)
    require(!endpoint || environment.isEmpty, "stream endpoint cannot have a dependency image")
    val executableArchive = environment
      .map(e => blob(e.path("archive"), config, base))
      .orElse(archive)
    val resolved = plan(
      config,
      reference,
      image,
      execution.path("executor").asText,
      execution.path("entrypoint").asText,
      artifact,
      Option(m.get("artifact")).map(_.path("filename").asText),
      m,
      Option(execution.get("config")).getOrElse(Data.mapper.createObjectNode)
    )
    // Docker loads the archive only when it lacks the image; the second inspect fails if the
    // archive did not provide that image ID. executableArchive is always set for non-endpoints.
    if (!endpoint) try docker.inspectImageCmd(image).exec() catch {
      case _: NotFoundException =>
        val in = Files.newInputStream(executableArchive.get)
        try docker.loadImageCmd(in).exec() finally in.close()
        docker.inspectImageCmd(image).exec()
    }
    // The result is ignored; the call checks the endpoint variable and role.
    if (endpoint) streamEndpoint(resolved)
    // The catalog is matched on the runtime image, not the dependency image.
    val runtimeEntry = runtimeInfo(
      base,
      runtime.path("image").asText,
      execution.path("executor").asText
    )
    resolved.copy(runtime = runtimeEntry, dependencyEnvironment = environment)
  }

  private def remote(
      base: String,
      config: OperatorEnvironment,
      p: Array[String],
      reference: String,
      docker: DockerClient
  ): ResolvedOperator = {
    // Hashing the base URL keeps manifests from different libraries apart in the cache.
    val parent = config.operatorCache.resolve("manifests").resolve(sha(base.getBytes(StandardCharsets.UTF_8))).resolve(p(0))
    locked(parent.resolve(s"${p(1)}.lock")) {
      val entry = parent.resolve(s"${p(1)}.json")
      // A cached manifest is reused without refetching.
      if (Files.exists(entry)) prepare(metadata(entry, p), config, reference, docker, base)
      else {
        val temporary = Files.createTempFile(parent, "download-", ".json")
        try {
          fetch(
            s"${base.stripSuffix("/")}/v1/operators/${p(0)}/${p(1)}",
            temporary,
            64L << 10,
            manifest = true
          )
          // The manifest is moved into the cache only after prepare succeeds, so failed operators
          // are fetched again next time; the limit is 64 KiB.
          val result = prepare(metadata(temporary, p), config, reference, docker, base)
          Files.move(temporary, entry, StandardCopyOption.ATOMIC_MOVE)
          result
        } finally Files.deleteIfExists(temporary)
      }
    }
  }
}
