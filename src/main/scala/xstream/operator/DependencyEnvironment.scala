/*
 * Caches built dependency environments on disk under a SHA-256 fingerprint of the pinned runtime
 * image and a key-sorted lock tree. A provider first resolves a request into a lock. Then, under a
 * per-fingerprint file lock, the cache builds into a staging directory only when the cached files
 * are missing, moves the result into place and verifies it. Each acquire returns a Lease whose
 * marker file keeps the directory from cleanup until it is closed.
 */
package xstream.operator

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import xstream.data.Plugin

import java.nio.channels.FileChannel
import java.nio.file.attribute.FileTime
import java.nio.file.{Files, Path, StandardCopyOption, StandardOpenOption}
import scala.jdk.CollectionConverters.*

case class DependencyRequest(source: Path, runtimeImage: String, builderImage: String, settings: JsonNode)

trait DependencyEnvironmentProvider extends Plugin {
  def id: String
  /**
   * The returned lock must be a JSON object, or acquire fails; the cache also calls check itself
   * before and between its own steps.
   */
  def resolve(request: DependencyRequest, work: Path, check: () => Unit): JsonNode
  def build(request: DependencyRequest, lock: JsonNode, work: Path, check: () => Unit): (String, Path)
}

case class LockedEnvironment(fingerprint: String, image: String, archive: Path, lock: JsonNode)

object DependencyEnvironments {
  val mapper = new ObjectMapper()
  private val monitors = new java.util.concurrent.ConcurrentHashMap[String, Object]

  // Rebuilds the tree with object keys in sorted order so equal locks serialize identically
  def canonical(n: JsonNode): JsonNode =
    if n.isObject then
      val out = mapper.createObjectNode
      n.fieldNames().asScala.toVector.sorted.foreach(k => out.set(k, canonical(n.get(k))))
      out
    else if n.isArray then
      val out = mapper.createArrayNode
      n.elements().asScala.foreach(v => out.add(canonical(v)))
      out
    else n

  def hash(bytes: Array[Byte]): String =
    java.security.MessageDigest.getInstance("SHA-256").digest(bytes).map(b => "%02x".format(b & 0xff)).mkString

  def fingerprint(base: String, lock: JsonNode): String =
    // An image given by tag rather than by digest fails here with IllegalArgumentException before
    // anything is hashed.
    require(base.matches("""sha256:[a-f0-9]{64}"""), "dependency runtime must be pinned")
    // The format value and the sorted lock are both part of the hashed bytes, so provider key
    // order never changes the key, but any change to the format does.
    val node = mapper.createObjectNode.put("format", 1).put("runtime_image", base)
    node.set[JsonNode]("lock", canonical(lock))
    hash(mapper.writeValueAsBytes(node))

  // Serializes within this process by path, and across processes by a file lock
  def locked[A](path: Path)(f: => A): A =
    // Normalizing makes different spellings of one path share a monitor; the in-JVM monitor is
    // needed because FileChannel.lock throws OverlappingFileLockException when this JVM already
    // holds an overlapping lock.
    val key = path.toAbsolutePath.normalize.toString
    monitors.computeIfAbsent(key, _ => new Object).synchronized {
      Files.createDirectories(path.getParent)
      val channel = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
      val lock = channel.lock()
      try f finally {
        lock.release()
        channel.close()
      }
    }

  def delete(path: Path): Unit =
    if Files.exists(path) then
      val stream = Files.walk(path)
      // Sorting by depth and reversing deletes children before their parents, so each directory is
      // empty when it is deleted.
      try stream.iterator().asScala.toVector.sortBy(_.getNameCount).reverse.foreach(Files.delete)
      finally stream.close()

  def checksum(path: Path): String =
    val digest = java.security.MessageDigest.getInstance("SHA-256")
    val input = Files.newInputStream(path)
    try
      val buffer = Array.ofDim[Byte](65536)
      var count = input.read(buffer)
      while count != -1 do
        digest.update(buffer, 0, count)
        count = input.read(buffer)
    finally input.close()
    digest.digest.map(b => "%02x".format(b & 0xff)).mkString
}

/**
 * The default idle interval of 86400000 ms is 24 hours.
 */
final class DependencyEnvironmentCache(root: Path, idleMillis: Long = 86400000) {
  require(idleMillis > 0, "environment idle interval must be positive")
  Files.createDirectories(root)

  def acquire(provider: DependencyEnvironmentProvider, request: DependencyRequest, check: () => Unit): Lease =
    import DependencyEnvironments.*
    check()
    val work = Files.createTempDirectory(root, "resolve-")
    try
      val lock = provider.resolve(request, work, check)
      require(lock.isObject, "dependency provider must return a lock mapping")
      val key = fingerprint(request.runtimeImage, lock)
      val directory = root.resolve(key)
      locked(root.resolve(s"$key.lock")) {
        check()
        val metadata = directory.resolve("environment.json")
        val archive = directory.resolve("environment.tar")
        // A rebuild happens if either file is missing; a directory holding only one of them is
        // wiped before the move.
        if !Files.isRegularFile(metadata) || !Files.isRegularFile(archive) then
          val stage = Files.createTempDirectory(root, "build-")
          try
            val (image, output) = provider.build(request, lock, work, check)
            require(image.matches("""sha256:[a-f0-9]{64}""") && Files.isRegularFile(output), "invalid built dependency environment")
            val target = stage.resolve("environment.tar")
            // The copy is skipped when the provider already wrote straight to the staged target.
            if output != target then Files.copy(output, target, StandardCopyOption.REPLACE_EXISTING)
            val node = mapper.createObjectNode
              .put("fingerprint", key).put("image", image).put("sha256", checksum(target))
            node.set[JsonNode]("lock", lock)
            Files.write(stage.resolve("environment.json"), mapper.writeValueAsBytes(node))
            // If this final check throws, finally removes the stage and the existing directory
            // stays untouched.
            check()
            delete(directory)
            // Stage and directory both sit under root, so the atomic move stays on one filesystem;
            // afterwards delete(stage) finds nothing.
            Files.move(stage, directory, StandardCopyOption.ATOMIC_MOVE)
          finally delete(stage)
        val node = mapper.readTree(metadata.toFile)
        // This runs for cache hits and fresh builds alike, so every acquire re-hashes the whole
        // archive.
        require(
          node.path("fingerprint").asText == key &&
          node.path("lock") == lock &&
          checksum(archive) == node.path("sha256").asText,
          "dependency cache corrupted"
        )
        // Marker file named after this process keeps the environment alive while leased
        val lease = Files.createTempFile(directory, s"lease-${ProcessHandle.current.pid}-", ".ref")
        Lease(LockedEnvironment(key, node.path("image").asText, archive, lock), directory, lease)
      }
    finally delete(work)

  def cleanup(now: Long = System.currentTimeMillis): Unit =
    import DependencyEnvironments.*
    val stream = Files.list(root)
    try
      stream.iterator.asScala
        .filter(path => Files.isDirectory(path) && path.getFileName.toString.matches("""[a-f0-9]{64}"""))
        .foreach { directory =>
          locked(root.resolve(s"${directory.getFileName}.lock")) {
            if Files.exists(directory) then
              val entries = Files.list(directory)
              val refs = try entries.iterator.asScala.filter(_.toString.endsWith(".ref")).toVector
              finally entries.close()
              // Drop leases whose owning process is gone
              refs.foreach { reference =>
                // For a marker named lease-4242-123.ref, the second dash-separated segment gives
                // pid 4242.
                val pid = reference.getFileName.toString.split("-")(1).toLong
                if ProcessHandle.of(pid).isEmpty then Files.deleteIfExists(reference)
              }
              // Existence is rechecked after stale markers are dropped; idle time counts from the
              // directory mtime, which Lease.close refreshes.
              if !refs.exists(Files.exists(_)) && now - Files.getLastModifiedTime(directory).toMillis > idleMillis then
                delete(directory)
          }
        }
    finally stream.close()

  final class Lease(val value: LockedEnvironment, private val directory: Path, private val marker: Path) extends AutoCloseable {
    /**
     * Close takes the same lock as cleanup, and touching the mtime restarts the idle clock, so the
     * environment survives at least idleMillis after its last release.
     */
    def close(): Unit = DependencyEnvironments.locked(root.resolve(s"${value.fingerprint}.lock")) {
      Files.deleteIfExists(marker)
      if Files.exists(directory) then Files.setLastModifiedTime(directory, FileTime.fromMillis(System.currentTimeMillis))
    }
  }
}
