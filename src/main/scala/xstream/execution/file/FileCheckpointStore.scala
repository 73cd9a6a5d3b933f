/*
 * Keeps named checkpoints as directories of Arrow IPC files, one file per output port, inside a
 * directory that this store holds an exclusive file lock on. `begin` returns a writer that streams
 * start, data and end frames per port into a `.pending-` staging directory, charging every byte
 * against a store-wide and a per-checkpoint quota. `commit` records each file's size and SHA-256
 * digest and renames the staging directory atomically. `get` leases a committed checkpoint whose
 * per-port sources re-verify size and digest before replaying frames. All mutable state is guarded
 * by the store's monitor, and `remove` refuses leased checkpoints.
 */
package xstream.execution.file

import java.nio.*
import java.nio.channels.*
import java.nio.file.*
import java.security.MessageDigest
import org.apache.arrow.memory.RootAllocator
import org.apache.arrow.vector.*
import org.apache.arrow.vector.ipc.*
import scala.jdk.CollectionConverters.*
import xstream.data.PluginSchemas
import xstream.execution.*

final class FileCheckpointStore(
    directory: Path,
    maxBytes: Long,
    maxCheckpointBytes: Long
) extends CheckpointStore:
  require(maxBytes > 0 && maxCheckpointBytes > 0, "invalid checkpoint quota")
  Files.createDirectories(directory)
  private val lockChannel =
    FileChannel.open(
      directory.resolve(".writer.lock"),
      StandardOpenOption.CREATE,
      StandardOpenOption.WRITE
    )
  /**
   * `tryLock` returns null when another program holds the lock, which is turned into an error; on
   * any failure the channel is closed before rethrowing so the lock file handle is not leaked.
   */
  private val lock =
    try
      Option(lockChannel.tryLock)
        .getOrElse(throw IllegalStateException("checkpoint directory is already in use"))
    catch
      case t: Throwable =>
        lockChannel.close()
        throw t
  private val entries = scala.collection.mutable.Map.empty[String, Entry]
  private val writers = scala.collection.mutable.Set.empty[CheckpointWriter]
  /**
   * Bytes held by committed checkpoints plus bytes written by open writers; an uncommitted
   * writer's `close` and `remove` give bytes back.
   */
  private var used = 0L
  private var closed = false

  /**
   * `leases` counts open `CheckpointData` handles, and `remove` requires it to be zero.
   */
  private case class Entry(
      path: Path,
      ports: Set[String],
      sizes: Map[String, Long],
      hashes: Map[String, String],
      bytes: Long,
      var leases: Int = 0
  )

  private def delete(p: Path): Unit =
    if Files.exists(p, LinkOption.NOFOLLOW_LINKS) then
      val walk = Files.walk(p)
      // The walk is reversed so files and subdirectories are deleted before the directories that
      // contain them.
      try walk.iterator.asScala.toVector.reverse.foreach(Files.deleteIfExists)
      finally walk.close()

  /**
   * Entries start empty, so leftover `checkpoint-` and `.pending-` directories from an earlier run
   * are deleted rather than reloaded; on failure the lock is released so the directory can be
   * reopened.
   */
  private val stale = Files.list(directory)
  try
    stale.iterator.asScala
      .filter(p =>
        val name = p.getFileName.toString
        name.startsWith("checkpoint-") || name.startsWith(".pending-")
      )
      .foreach(delete)
  catch
    case t: Throwable =>
      lock.release()
      lockChannel.close()
      throw t
  finally stale.close()

  /**
   * Limiting keys to 1–128 letters, digits, `_` or `-` keeps `checkpoint-$key` a single path
   * element inside the directory.
   */
  private def keyValid(key: String) =
    require(key.matches("[A-Za-z0-9_-]{1,128}"), "invalid checkpoint key")

  /**
   * Calls `check` once per 64 KiB chunk so a caller can abort hashing a large file; each byte
   * becomes two lowercase hex digits, e.g. -1 masks to 255 and prints "ff".
   */
  private def digest(p: Path, check: () => Unit) =
    val hash = MessageDigest.getInstance("SHA-256")
    val in = Files.newInputStream(p)
    val b = new Array[Byte](1 << 16)
    try
      var n = in.read(b)
      while n >= 0 do
        check()
        if n > 0 then hash.update(b, 0, n)
        n = in.read(b)
    finally in.close()
    hash
      .digest()
      .map(x => f"${x & 255}%02x")
      .mkString

  def begin(key: String, ports: Set[String], check: () => Unit) = synchronized:
    require(!closed, "checkpoint store closed")
    keyValid(key)
    require(
      !entries.contains(key) && ports.nonEmpty &&
        ports.forall(_.matches("[A-Za-z_][A-Za-z0-9_-]{0,127}")),
      "invalid checkpoint outputs"
    )
    val staging = Files.createTempDirectory(directory, ".pending-")
    var bytes = 0L
    var done = false
    var poisoned = false

    // per-port phase: 0 = not started, 1 = started, 2 = ended
    val phases = scala.collection.mutable.Map.empty[String, Int]

    // Created lazily on a port's first frame; each frame is written as its own single-row batch.
    final class Port(port: String) extends AutoCloseable:
      val allocator = RootAllocator(128 << 20)
      val root = VectorSchemaRoot.create(PluginSchemas.bytes, allocator)
      val channel = FileChannel.open(
        staging.resolve(s"$port.arrow"),
        StandardOpenOption.CREATE_NEW,
        StandardOpenOption.WRITE
      )
      /**
       * Enforces both quotas before each write, e.g. with `maxCheckpointBytes` 100 and 90 bytes
       * written, a 20-byte buffer is refused. Its `close` does nothing, so `Port.close` closes the
       * file channel itself.
       */
      val limited = new WritableByteChannel:
        def isOpen = channel.isOpen
        def close = ()
        def write(b: ByteBuffer) =
          require(
            b.remaining <= maxBytes - used &&
              b.remaining <= maxCheckpointBytes - bytes,
            "checkpoint quota exceeded"
          )
          check()
          val n = channel.write(b)
          used += n; bytes += n; n
      val writer = ArrowFileWriter(root, null, limited)
      var ended = false; var released = false

      def append(f: OperatorFrame) =
        // `phases` is updated only after a successful append, so a missing entry means this is the
        // port's first frame and the Arrow stream must start.
        if !phases.contains(port) then writer.start()
        root.allocateNew(); root
          .getVector(0)
          .asInstanceOf[VarBinaryVector]
          .setSafe(0, OperatorFrames.encode(f))
        root.setRowCount(1); writer.writeBatch(); root.clear()

      def finish() =
        // Writes the Arrow footer and forces it to disk before `commit` sizes, hashes and renames
        // the file.
        writer.end(); channel.force(true); ended = true

      def close() =
        if !released then
          released = true
          try if ended then writer.close()
          finally
            try channel.close()
            finally
              try root.close()
              finally allocator.close()

    val outputs = scala.collection.mutable.Map.empty[String, Port]

    val result: CheckpointWriter = new CheckpointWriter:
      def append(port: String, frame: OperatorFrame) = FileCheckpointStore.this.synchronized:
        require(
          !closed && !done && !poisoned && ports(port),
          "checkpoint writer unavailable"
        )
        // Any failure poisons the writer, after which only `close` is accepted.
        try
          require(
            frame.metadata.length <= OperatorFrames.maxHeader &&
              frame.data.length <= OperatorFrames.maxData,
            "checkpoint frame exceeds limits"
          )
          val h = StreamProtocol.header(frame)
          require(h.path("port").asText == port, "checkpoint port mismatch")
          val previous = phases.getOrElse(port, 0)
          // Phases only move 0→1 on start, stay 1 on data, and go 1→2 on an end with an empty
          // payload; nothing is accepted once a port has ended.
          val next = h.path("type").asText match
            case "start" => require(previous == 0 && h.path("representation").asText.nonEmpty, "invalid checkpoint start"); 1
            case "data" => require(previous == 1, "invalid checkpoint data"); 1
            case "end" => require(previous == 1 && frame.data.isEmpty, "invalid checkpoint end"); 2
            case _ => throw IllegalArgumentException("checkpoint cannot store control events")
          outputs.getOrElseUpdate(port, Port(port)).append(frame)
          phases(port) = next
        catch
          case t: Throwable => poisoned = true; throw t

      def commit() = FileCheckpointStore.this.synchronized:
        // Every declared port must have been started and ended.
        require(
          !closed && !done && !poisoned && phases.keySet == ports && phases.values.forall(_ == 2),
          "incomplete checkpoint"
        )
        try
          outputs.values.foreach(_.finish())
          outputs.values.foreach(_.close()); outputs.clear()
          // Sizes and digests are taken after the ports are closed, so they cover the complete
          // files including footers.
          val sizes = ports.map(p => p -> Files.size(staging.resolve(s"$p.arrow"))).toMap
          val hashes = ports.map(p => p -> digest(staging.resolve(s"$p.arrow"), check)).toMap
          val target = directory.resolve(s"checkpoint-$key")
          Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE)
          entries(key) = Entry(target, ports, sizes, hashes, bytes)
          // Committed bytes stay counted in `used` until `remove`.
          done = true; writers -= this
        catch
          case t: Throwable => poisoned = true; throw t

      // Collects port close failures and the staging delete failure into one throwable; quota is
      // returned and `done` set only when cleanup succeeded, so a failing close can be retried.
      // After a commit it does nothing.
      def close() = FileCheckpointStore.this.synchronized:
        if !done then
          var failure: Throwable = null
          outputs.values.foreach(p =>
            try p.close()
            catch
              case scala.util.control.NonFatal(e) =>
                if failure == null then failure = e else failure.addSuppressed(e)
          )
          outputs.clear()
          try delete(staging)
          catch
            case scala.util.control.NonFatal(e) =>
              if failure == null then failure = e else failure.addSuppressed(e)
          if failure != null then throw failure
          used -= bytes; done = true; writers -= this
    writers += result
    result

  def get(key: String) = synchronized:
    require(!closed, "checkpoint store closed")
    keyValid(key)
    entries.get(key).map: entry =>
      entry.leases += 1
      new CheckpointData:
        val bytes = entry.bytes
        val ports = entry.ports
        var released = false
        val readers = scala.collection.mutable.Set.empty[FrameSource]
        def open(port: String, check: () => Unit) = FileCheckpointStore.this.synchronized:
          require(!closed && !released && ports(port), "checkpoint unavailable")
          val file = entry.path.resolve(s"$port.arrow")
          // Each open re-reads the whole file and compares it with the size and digest recorded at
          // commit.
          require(
            Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) &&
              Files.size(file) == entry.sizes(port) &&
              digest(file, check) == entry.hashes(port),
            "checkpoint integrity failure"
          )
          val allocator = RootAllocator(128 << 20)
          val reader =
            try ArrowFileReader(FileChannel.open(file, StandardOpenOption.READ), allocator)
            catch
              case t: Throwable => allocator.close(); throw t
          val source = new FrameSource:
            private var ended = false
            private var phase = 0
            // Replays frames under the same phase rules as the writer; running out of batches
            // before an end frame is reported as truncation, otherwise the source closes itself
            // and returns None.
            def next() = FileCheckpointStore.this.synchronized:
              require(!released && !closed, "checkpoint reader unavailable")
              check()
              if ended then None
              else
                if reader.loadNextBatch() then
                  val root = reader.getVectorSchemaRoot
                  require(
                    root.getSchema == PluginSchemas.bytes && root.getRowCount == 1,
                    "invalid checkpoint envelope"
                  )
                  val f =
                    OperatorFrames.decode(root.getVector(0).asInstanceOf[VarBinaryVector].get(0))
                  val h = StreamProtocol.header(f)
                  require(h.path("port").asText == port, "checkpoint port changed")
                  h.path("type").asText match
                    case "start" => require(phase == 0, "duplicate checkpoint start"); phase = 1
                    case "data" => require(phase == 1, "invalid checkpoint data")
                    case "end" => require(phase == 1 && f.data.isEmpty, "invalid checkpoint end"); phase = 2
                    case _ => throw IllegalArgumentException("invalid checkpoint event")
                  Some(f)
                else
                  require(phase == 2, "truncated checkpoint")
                  close()
                  None
            def close() = FileCheckpointStore.this.synchronized:
              if !ended then
                ended = true
                try reader.close()
                finally allocator.close()
          readers += source
          source
        // Closes every source opened from this handle and drops its lease exactly once.
        def close() = FileCheckpointStore.this.synchronized:
          if !released then
            readers.foreach(_.close()); entry.leases -= 1; released = true

  /**
   * Unknown keys are ignored.
   */
  def remove(key: String) = synchronized:
    keyValid(key)
    entries.get(key).foreach: e =>
      require(e.leases == 0, "checkpoint still in use")
      delete(e.path); used -= e.bytes; entries -= key

  def close() = synchronized:
    if !closed then
      writers.toVector.foreach(_.close())
      // `remove` requires zero leases, so an unreleased `CheckpointData` makes this throw while
      // the store stays open and locked.
      entries.keys.toVector.foreach(remove)
      closed = true
      try lock.release()
      finally lockChannel.close()
