/*
 * Validates a local operator's source folder, builds its artifact once per source fingerprint, and
 * turns the result into an execution plan. prepare resolves a reference to a folder and checks
 * operator.yaml and local.yaml. It then fingerprints the sources and, under a per-key lock file,
 * either reuses a cached artifact whose checksum still matches or runs the configured builder in a
 * staging folder that is moved into the cache. resolve calls prepare, optionally leases a
 * dependency environment image, and passes everything to OperatorLibrary.plan. The check callback
 * is called repeatedly between chunks of hashing and building work.
 */
package xstream.operator.inference

import com.fasterxml.jackson.databind.JsonNode
import com.github.dockerjava.api.DockerClient
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.{FileVisitResult, Files, Path, SimpleFileVisitor, StandardCopyOption}
import java.security.MessageDigest
import scala.jdk.CollectionConverters._
import xstream.data.Data
import xstream.execution.OperatorPorts
import xstream.operator.{DependencyEnvironmentCache, DependencyEnvironmentProvider, DependencyRequest, LocalOperatorBuilder, OperatorPresentation, OperatorRole, OutputViews, ParameterSchema}
import xstream.util.{Json, YamlDocument}

/**
 * Result of prepare: reference is always name@version from operator.yaml, even when the caller
 * passed a path; artifact sits inside the build cache, and directory is the real path of the
 * sources.
 */
case class PreparedLocalOperator(
  reference: String,
  definition: JsonNode,
  image: String,
  executor: String,
  artifact: Path,
  directory: Path
)

object LocalOperatorLibrary:
  /**
   * Directory names pruned from the source walk at any depth below the root; the root itself is
   * never skipped, even if its name is in this set.
   */
  private val ignored =
    Set(".git", "target", "build", "dist", "__pycache__", ".venv", ".xstream-operators", ".xstream-executions")

  /**
   * Reads the file in 64 KiB chunks, calling check before each chunk is hashed; b & 0xff turns a
   * signed byte such as -1 into 255, printed as ff, so the 32 digest bytes give 64 lowercase hex
   * characters.
   */
  private def checksum(path: Path, check: () => Unit): String =
    val md = MessageDigest.getInstance("SHA-256")
    val in = Files.newInputStream(path)
    try
      val bytes = new Array[Byte](1 << 16)
      Iterator
        .continually(in.read(bytes))
        .takeWhile(_ != -1)
        .foreach { n => check(); md.update(bytes, 0, n) }
    finally
      in.close()
    md.digest().map(b => "%02x".format(b & 0xff)).mkString

  /**
   * Caps the file at 65536 bytes before parsing and insists the YAML root is a mapping; a missing
   * file already fails in Files.size.
   */
  private def document(path: Path): JsonNode =
    require(Files.size(path) <= (64 << 10), "local operator declaration exceeds 64 KiB")
    val n = YamlDocument.parse(Files.readString(path))
    require(n.isObject, "local operator declaration must be a mapping")
    n

  /**
   * Links are not followed by this walk, so a link arrives in visitFile with its own attributes
   * and fails the require. The artifact path, relative to directory, is left out so a built file
   * inside the tree does not feed its own key. Limits of 16384 files and 64 MiB count only kept
   * files, and sorting by path string makes the order independent of walk order.
   */
  private def files(directory: Path, artifact: Option[String]): Vector[Path] =
    val out = Vector.newBuilder[Path]
    var bytes = 0L
    var count = 0
    Files.walkFileTree(
      directory,
      new SimpleFileVisitor[Path]:
        override def preVisitDirectory(p: Path, a: BasicFileAttributes) =
          if p != directory && ignored.contains(p.getFileName.toString) then FileVisitResult.SKIP_SUBTREE
          else FileVisitResult.CONTINUE
        override def visitFile(p: Path, a: BasicFileAttributes) =
          require(!a.isSymbolicLink, "local source trees cannot contain symbolic links")
          if a.isRegularFile && !artifact.contains(directory.relativize(p).toString) then
            count += 1
            bytes += a.size
            require(count <= 16384 && bytes <= (64L << 20), "local sources exceed 16384 files or 64 MiB")
            out += p
          FileVisitResult.CONTINUE
    )
    out.result().sortBy(_.toString)

  // Hashes the directory path plus every source file's relative name, size and content in sorted order.
  private def fingerprint(directory: Path, artifact: Option[String], check: () => Unit): String =
    val md = MessageDigest.getInstance("SHA-256")
    // Mixing in the folder path means identical sources in two different folders get different
    // keys.
    md.update(directory.toString.getBytes(StandardCharsets.UTF_8))
    files(directory, artifact).foreach { p =>
      check()
      val name = directory.relativize(p).toString.getBytes(StandardCharsets.UTF_8)
      // Each name is prefixed by its 4-byte big-endian length and followed by the 8-byte size,
      // keeping entry boundaries unambiguous: "a.py" contributes 00 00 00 04, then its four bytes,
      // then its size.
      md.update(ByteBuffer.allocate(4).putInt(name.length).array)
      md.update(name)
      md.update(ByteBuffer.allocate(8).putLong(Files.size(p)).array)
      val in = Files.newInputStream(p)
      try
        val buffer = new Array[Byte](1 << 16)
        Iterator
          .continually(in.read(buffer))
          .takeWhile(_ != -1)
          .foreach { n => check(); md.update(buffer, 0, n) }
      finally in.close()
    }
    md.digest().map(b => "%02x".format(b & 0xff)).mkString

  def prepare(
    config: OperatorEnvironment,
    base: Path,
    reference: String,
    check: () => Unit
  ): PreparedLocalOperator =
    // synchronized serialises every prepare call on this object, including the build it may run.
    synchronized {
      check()
      require(reference.nonEmpty, "local operator reference must not be empty")
      val versioned = reference.matches("[A-Za-z0-9_-][A-Za-z0-9_.-]*@[A-Za-z0-9_-][A-Za-z0-9_.-]*")
      val directory =
        (if versioned then {
           val p = reference.split("@", -1)
           config.localOperatorLibrary.resolve(p(0)).resolve(p(1))
         } else base.resolve(reference)).toRealPath()
      require(Files.isDirectory(directory), "local operator must be a directory")
      val definition = document(directory.resolve("operator.yaml"))
      val local = document(directory.resolve("local.yaml"))
      require(
        definition.fieldNames.asScala.toSet.subsetOf(
          Set(
            "name",
            "version",
            "role",
            "type",
            "description",
            "icon",
            "inputs",
            "outputs",
            "parameters",
            "language",
            "entrypoint",
            "runtime",
            "source_public",
            "provenance",
            "dependencies",
            "submission",
            "binary",
            "execution_config",
            "documentation"
          )
        ),
        "unknown source operator field"
      )
      val name = definition.path("name").asText()
      val version = definition.path("version").asText()
      require(
        List(name, version).forall(_.matches("[A-Za-z0-9_-][A-Za-z0-9_.-]*")),
        "local operator requires name and version"
      )
      // Only versioned references must match the declared name and version; a path reference may
      // point at any folder.
      require(!versioned || reference == s"$name@$version", "local operator identity mismatch")
      require(
        definition.path("language").isTextual &&
          definition.path("runtime").asText().matches("[A-Za-z0-9_-][A-Za-z0-9_.-]*@[A-Za-z0-9_-][A-Za-z0-9_.-]*"),
        "local operator requires language and versioned runtime"
      )
      require(definition.path("entrypoint").asText().nonEmpty, "local operator entrypoint required")
      OperatorPresentation.validate(definition)
      ParameterSchema.validate(definition.get("parameters"))
      OutputViews.validate(definition)
      OperatorPorts.read(definition.path("inputs"))
      OperatorRole.validateInputs(OperatorRole.read(definition), definition.path("inputs"))
      require(
        local.fieldNames.asScala.toSet.subsetOf(
          Set("image", "executor", "build", "dependency_builder_image")
        ),
        "unknown local runtime setting"
      )
      // image must be non-empty text, while executor only has to be text and may be empty.
      require(
        local.path("image").isTextual && local.path("image").asText().nonEmpty && local.path("executor").isTextual,
        "local image and executor are required"
      )
      val build = local.path("build")
      require(build.isObject, "local build must be a mapping")
      val builder = config.plugins.byId(classOf[LocalOperatorBuilder], build.path("provider").asText())
      // build.artifact, if present, is a path relative to the sources that the fingerprint skips.
      val excluded = Option(build.get("artifact")).map(_.asText())
      val key = fingerprint(directory, excluded, check)
      val parent = config.operatorCache.toAbsolutePath.resolve("local-builds")
      Files.createDirectories(parent)
      val cache = parent.resolve(key)
      val metadataFile = cache.resolve("artifact.json")
      // Reuses a cached build only while its recorded checksum still matches the artifact.
      def existing(): Option[Path] =
        // The cached filename must match the name pattern, which has no slash and cannot start
        // with a dot, so it stays a direct child of the cache folder; size must be positive and
        // within operatorMaxBytes.
        if !Files.isRegularFile(metadataFile) then None
        else
          val metadata = Data.mapper.readTree(metadataFile.toFile)
          val filename = metadata.path("filename").asText()
          require(filename.matches("[A-Za-z0-9_-][A-Za-z0-9_.-]*"), "invalid cached artifact filename")
          val artifact = cache.resolve(filename)
          if !Files.isRegularFile(artifact) || Files.size(artifact) <= 0 ||
            Files.size(artifact) > config.operatorMaxBytes ||
            checksum(artifact, check) != metadata.path("sha256").asText()
          then None
          else Some(artifact)
      // existing() runs again under the per-key lock, so a build finished by another lock holder
      // is reused; otherwise the builder works in a fresh build-* folder beside the cache.
      val artifact = Json.locked(parent.resolve(s"$key.lock")) {
        existing().getOrElse {
          val stage = Files.createTempDirectory(parent, "build-")
          try
            val output = builder.build(directory, build, stage, check).toAbsolutePath.normalize()
            // The output must be a regular file directly inside the stage folder, and it may not
            // be named artifact.json because that name holds the metadata in the same folder.
            require(
              output.getParent == stage && Files.isRegularFile(output) && !Files.isSymbolicLink(output),
              "local builder must return a regular artifact in its destination"
            )
            require(
              output.getFileName.toString.matches("[A-Za-z0-9_-][A-Za-z0-9_.-]*") &&
                Files.size(output) > 0 &&
                Files.size(output) <= config.operatorMaxBytes &&
                output.getFileName.toString != "artifact.json",
              "invalid local artifact name or size"
            )
            // Fingerprinting again after the build fails if the sources changed meanwhile, so an
            // artifact is never cached under a key that describes other sources.
            require(fingerprint(directory, excluded, check) == key, "operator sources changed during build; retry")
            check()
            Files.write(
              stage.resolve("artifact.json"),
              Data.mapper.writeValueAsBytes(
                Data.mapper
                  .createObjectNode()
                  .put("filename", output.getFileName.toString)
                  .put("sha256", checksum(output, check))
              )
            )
            // A stale folder for this key, such as one whose checksum no longer matched, is
            // deleted before the stage is renamed onto it. After a successful move the stage is
            // gone, so the finally clause only cleans up failed builds.
            if Files.exists(cache) then Data.deleteTree(cache)
            Files.move(stage, cache, StandardCopyOption.ATOMIC_MOVE)
            cache.resolve(output.getFileName)
          finally if Files.exists(stage) then Data.deleteTree(stage)
        }
      }
      PreparedLocalOperator(
        s"$name@$version",
        definition,
        local.path("image").asText(),
        local.path("executor").asText(),
        artifact,
        directory
      )
    }

  /**
   * If operator.yaml has a dependencies section, an environment is leased from the provider with
   * the matching id, and its image replaces the operator image; otherwise the operator image ID is
   * used as is.
   */
  def resolve(
    config: OperatorEnvironment,
    base: Path,
    reference: String,
    docker: DockerClient,
    check: () => Unit
  ) =
    val prepared = prepare(config, base, reference, check)
    check()
    // Pins the image by its Docker ID; inspect throws if the image is not present in the daemon.
    val image = docker.inspectImageCmd(prepared.image).exec().getId
    val settings = prepared.definition.path("dependencies")
    var environment = Option.empty[JsonNode]
    var selected = image
    if !settings.isMissingNode then
      val providers = config.plugins.services(classOf[DependencyEnvironmentProvider])
      val provider = providers
        .find(_.id == settings.path("provider").asText())
        .getOrElse(throw new IllegalArgumentException("dependency environment provider unavailable"))
      // The folder that prepare fingerprinted and built.
      val directory = prepared.directory
      val cache = DependencyEnvironmentCache(config.operatorCache.resolve("dependency-environments"))
      cache.cleanup()
      val lease = cache.acquire(
        provider,
        DependencyRequest(
          directory,
          image,
          docker.inspectImageCmd {
            // local.yaml is read again here; asText with a default returns the operator image when
            // dependency_builder_image is absent.
            document(directory.resolve("local.yaml")).path("dependency_builder_image").asText(prepared.image)
          }.exec().getId,
          settings
        ),
        check
      )
      try
        val e = lease.value
        selected = e.image
        // The inspect result is discarded; if the environment image is unknown to the daemon, it
        // is loaded from the lease's archive instead.
        try docker.inspectImageCmd(selected).exec()
        catch
          case _: com.github.dockerjava.api.exception.NotFoundException =>
            val in = Files.newInputStream(e.archive)
            try docker.loadImageCmd(in).exec()
            finally in.close()
        // The record of fingerprint, image and lock is built while the lease is still held, before
        // finally closes it.
        val node = Data.mapper
          .createObjectNode()
          .put("fingerprint", e.fingerprint)
          .put("image", e.image)
        node.set[JsonNode]("lock", e.lock)
        environment = Some(node)
      finally lease.close()
    // get returns null for a missing execution_config, which Option turns into an empty object.
    val configuration = Option(prepared.definition.get("execution_config")).getOrElse(Data.mapper.createObjectNode())
    // Both the artifact path and its bare filename go to plan, and the leased environment, if any,
    // is attached to the returned plan.
    OperatorLibrary
      .plan(
        config,
        prepared.reference,
        selected,
        prepared.executor,
        prepared.definition.path("entrypoint").asText(),
        Some(prepared.artifact),
        Some(prepared.artifact.getFileName.toString),
        prepared.definition,
        configuration
      )
      .copy(dependencyEnvironment = environment)
