/*
 * Stores a task's output frames on local disk as Arrow IPC files and replays them later. A writer
 * from begin stages each port's start, data and end frames as numbered Arrow file segments in a
 * hidden ".pending-" directory, charging the bytes to per-task and whole-store quotas. Its commit
 * writes a manifest with SHA-256 checksums and an expiry time, then atomically renames the
 * directory to its key. get hands out a leased task whose per-port readers check each segment and
 * turn it back into frames in the same order. The quota counter, leases and open writers are all
 * guarded by the store's monitor.
 */
package xstream.execution.file

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.nio.ByteBuffer
import java.nio.channels.{FileChannel, WritableByteChannel}
import java.nio.file._
import java.security.MessageDigest
import java.util.Base64
import org.apache.arrow.memory.RootAllocator
import org.apache.arrow.vector.{VarBinaryVector, VectorSchemaRoot}
import org.apache.arrow.vector.ipc.{ArrowFileReader, ArrowFileWriter, ArrowStreamReader, ArrowStreamWriter}
import org.apache.arrow.vector.types.pojo.Schema
import scala.jdk.CollectionConverters._
import xstream.data.{ArrowIpc, ArrowStreamMetadata, Data, PluginSchemas}
import xstream.execution._

class FileMaterializationStoreProvider extends MaterializationStoreProvider:
  val id = "file"
  /**
   * Only the four known keys are accepted and "directory" is required; an unknown key fails the
   * first require before any parsing.
   */
  def open(settings: Map[String, Object]): MaterializationStore =
    require(settings.keySet.subsetOf(Set("directory", "max_bytes", "max_task_bytes", "retention_seconds")) &&
      settings.contains("directory"), "invalid file materialization settings")
    // Reads a setting through toString.toLong, so a value such as "abc" throws
    // NumberFormatException while 0 or a negative value fails the require. Defaults are 1 GiB for
    // the store, 256 MiB per task and 86400 seconds (one day).
    def positive(k: String, default: Long) =
      val v = settings.get(k).map(_.toString.toLong).getOrElse(default)
      require(v > 0, s"$k must be positive")
      v
    FileMaterializationStore(Path.of(settings("directory").toString), positive("max_bytes", 1073741824L),
      positive("max_task_bytes", 268435456L), positive("retention_seconds", 86400L))

final class FileMaterializationStore(directory: Path, maxBytes: Long, maxTaskBytes: Long, retentionSeconds: Long)
    extends MaterializationStore:
  // The retention bound is Long.MaxValue divided by 1000, so the later retentionSeconds * 1000 in
  // commit stays within Long range.
  require(maxBytes > 0 && maxTaskBytes > 0 && retentionSeconds > 0 && retentionSeconds <= 9223372036854775L)
  Files.createDirectories(directory)
  // Exclusive lock file: only one store may write into the directory at a time.
  private val channel = FileChannel.open(directory.resolve(".writer.lock"), StandardOpenOption.CREATE,
    StandardOpenOption.WRITE)
  private val lock =
    // tryLock returns null when another process holds the lock, which is turned into an error. The
    // channel is closed on any failure so the lock file handle does not stay open.
    try Option(channel.tryLock).getOrElse(throw new IllegalStateException("materialization directory already in use"))
    catch case t: Throwable => { channel.close(); throw t }
  private var closed = false
  // Open readers per task directory; leased tasks are skipped by cleanup.
  private val leases = scala.collection.mutable.Map.empty[Path, Int]
  /**
   * Writers that are neither committed nor closed, so that close() on the store can discard their
   * staging directories.
   */
  private val writers = scala.collection.mutable.Set.empty[MaterializationWriter]
  /**
   * Snapshots the top-level entries into a Vector and closes the directory stream before anything
   * is deleted or resized.
   */
  private def listing =
    val s = Files.list(directory)
    try s.iterator.asScala.toVector finally s.close()
  private def size(p: Path) =
    val s = Files.walk(p)
    // Sums the sizes of regular files only, so directory entries add nothing to the quota.
    try s.iterator.asScala.filter(Files.isRegularFile(_)).map(Files.size).sum finally s.close()
  private def delete(p: Path) =
    val s = Files.walk(p)
    // Reversing the walk order deletes files and subdirectories before the directories that
    // contain them.
    try s.iterator.asScala.toVector.reverse.foreach(Files.deleteIfExists)
    finally s.close()
  // Staging directories left over from an earlier run are discarded.
  listing.filter(_.getFileName.toString.startsWith(".pending-")).foreach(delete)
  /**
   * Starting quota usage is the on-disk size of every stored task, measured after stale staging
   * directories are gone.
   */
  private var used = listing.filter(Files.isDirectory(_)).map(size).sum
  private def path(key: String) =
    // Keys are limited to ASCII letters, digits, underscore and hyphen, so a key can never contain
    // a path separator or "..".
    require(key.matches("[A-Za-z0-9_-]{1,256}"), "invalid materialization key")
    directory.resolve(key)
  /**
   * Lowercase hex with two digits per byte, e.g. byte -1 becomes 255 and then "ff".
   */
  private def digest(bytes: Array[Byte]) = bytes.map(b => f"${b & 255}%02x").mkString
  private def fileDigest(path: Path) =
    val hash = MessageDigest.getInstance("SHA-256")
    val in = Files.newInputStream(path)
    val buffer = new Array[Byte](65536)
    try
      var n = in.read(buffer)
      // read returns -1 at end of stream; a zero-length read is skipped rather than hashed.
      while n >= 0 do { if n > 0 then hash.update(buffer, 0, n); n = in.read(buffer) }
    finally in.close()
    digest(hash.digest)

  def cleanup(): Unit = synchronized:
    require(!closed, "materialization store closed")
    // Dot-named entries (staging directories and the lock file) and directories with an active
    // lease are never expired.
    listing.filter(p => Files.isDirectory(p) && !p.getFileName.toString.startsWith(".") && !leases.contains(p))
      .foreach: p =>
        val m = Data.mapper.readTree(p.resolve("manifest.json").toFile)
        // A manifest without expires_at_ms reads as 0 through Jackson's missing node, so such a
        // task counts as already expired.
        if m.path("expires_at_ms").asLong <= System.currentTimeMillis then
          // The size is measured before deletion so that exactly the freed bytes leave the quota.
          val bytes = size(p); delete(p); used -= bytes

  def begin(key: String, metadata: JsonNode, ports: Set[String]) = synchronized:
    // Expired tasks are removed first so their space is available to this new task.
    cleanup()
    val target = path(key)
    require(!Files.exists(target), "materialized task already exists")
    require(metadata.isObject && ports.nonEmpty && ports.forall(_.matches("[A-Za-z_][A-Za-z0-9_-]{0,127}")),
      "invalid materialization ports")
    val staging = Files.createTempDirectory(directory, ".pending-")
    val outputs = scala.collection.mutable.Map.empty[String, ObjectNode]
    var bytes = 0L
    var done = false
    var failed = false
    // Comparing against the remaining headroom avoids overflowing bytes + count. With a 256 MiB
    // task limit and 200 MiB already written, a 60 MiB write fails.
    def reserve(count: Long) =
      require(count >= 0 && count <= maxTaskBytes - bytes && count <= maxBytes - used,
        "materialization quota exceeded")
    def segment(port: String, root: VectorSchemaRoot, dictionaries: org.apache.arrow.vector.dictionary.DictionaryProvider, batch: Boolean): Unit =
      val ps = outputs(port)
      val segments = ps.withArray("segments")
      // Segment names carry a zero-padded index in append order, e.g. the third segment of port
      // "out" is "out-00000002.arrow"; index 0 is always the schema-only start segment.
      val name = s"$port-${f"${segments.size}%08d"}.arrow"
      val file = staging.resolve(name)
      val channel = FileChannel.open(file, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
      // Counts every written byte against the task and store quotas.
      val limited = new WritableByteChannel:
        def isOpen = channel.isOpen
        // close does nothing so ArrowFileWriter cannot close the real channel before force(true)
        // runs; the finally below closes it.
        def close = ()
        def write(b: ByteBuffer) =
          // The quota check comes before the write, so a write that would exceed a limit throws
          // and nothing is counted for it.
          reserve(b.remaining)
          val n = channel.write(b)
          bytes += n; used += n
          n
      val writer = ArrowFileWriter(root, dictionaries, limited)
      try
        writer.start()
        if batch then writer.writeBatch()
        writer.end(); writer.close(); channel.force(true)
      finally try writer.close() finally channel.close()
      // Size and checksum are taken from the finished file on disk, and readers check both before
      // opening the segment.
      segments.addObject().put("file", name).put("bytes", Files.size(file)).put("sha256", fileDigest(file))
        .put("batches", if batch then 1 else 0)
    val writer = new MaterializationWriter:
      // Any exception while handling a frame sets failed, after which append and commit refuse;
      // only close remains and it returns the staged bytes to the quota.
      def append(port: String, frame: OperatorFrame): Unit = FileMaterializationStore.this.synchronized:
        require(!closed && !done && !failed && ports(port) && frame.metadata.length <= OperatorFrames.maxHeader &&
          frame.data.length <= OperatorFrames.maxData, "invalid materialization frame")
        try
          val h = Data.mapper.readTree(frame.metadata); require(h.isObject && h.path("port").asText == port, "invalid materialization port")
          // Each frame gets its own 64 MiB allocator, which is closed once the frame is stored.
          val allocator = new RootAllocator(64L * 1024 * 1024)
          try h.path("type").asText match {
          case "start" =>
            require(!outputs.contains(port), "duplicate materialization start")
            val view = h.path("representation").asText
            require(view.nonEmpty, "missing output view")
            // The bytes view uses a fixed schema; any other view must supply its schema as a
            // Base64-encoded Arrow schema message.
            val original = if view == "bytes" then PluginSchemas.bytes else
              Schema.deserializeMessage(ByteBuffer.wrap(Base64.getDecoder.decode(h.path("schema").asText)))
            // The stored schema is built from the original schema, the view and a structure
            // object: a media type for bytes, an empty object for records, or the header's own
            // structure.
            val schema = ArrowStreamMetadata.schema(original, view,
              if view == "bytes" then Data.mapper.createObjectNode.put("media_type", "application/octet-stream")
              else if view == "records" then Data.mapper.createObjectNode else h.path("structure"))
            // The start header and the stored schema are kept in the port's manifest entry; the
            // header is replayed unchanged as the first frame.
            val state = Data.mapper.createObjectNode(); state.set[JsonNode]("start", h)
            state.put("arrow_schema", Base64.getEncoder.encodeToString(schema.serializeAsMessage))
            state.putArray("segments"); outputs(port) = state
            // A start payload may only carry the schema and dictionaries. It is written as a
            // zero-row segment with the reader as dictionary provider so dictionaries are saved.
            if frame.data.nonEmpty then
              val reader = ArrowStreamReader(new ByteArrayInputStream(frame.data), allocator)
              try
                require(reader.getVectorSchemaRoot.getSchema == original, "start IPC schema mismatch")
                require(!reader.loadNextBatch, "start event contains business data")
                val root = VectorSchemaRoot(schema, reader.getVectorSchemaRoot.getFieldVectors, 0)
                segment(port, root, reader, true)
              finally reader.close()
            else
              // Without a payload an empty zero-row root is written, so segment 0 exists for every
              // port.
              val root = VectorSchemaRoot.create(schema, allocator)
              try segment(port, root, null, true) finally root.close()
          case "data" =>
            require(outputs.contains(port) && !outputs(port).has("end"), "invalid materialization data")
            val state = outputs(port)
            val schema = Schema.deserializeMessage(ByteBuffer.wrap(Base64.getDecoder.decode(state.path("arrow_schema").asText)))
            // For the bytes view each data frame becomes one row holding the raw payload in the
            // single binary column.
            if state.path("start").path("representation").asText == "bytes" then
              val root = VectorSchemaRoot.create(schema, allocator)
              try
                root.allocateNew(); root.getVector(0).asInstanceOf[VarBinaryVector].setSafe(0, frame.data)
                root.setRowCount(1); segment(port, root, null, true)
              finally root.close()
            else
              val reader = ArrowStreamReader(new ByteArrayInputStream(frame.data), allocator)
              try
                val original = Schema.deserializeMessage(ByteBuffer.wrap(Base64.getDecoder.decode(state.path("start").path("schema").asText)))
                // A non-bytes data frame must be an Arrow stream with the start schema and at
                // least one batch; the vectors are then relabelled with the stored schema.
                require(reader.getVectorSchemaRoot.getSchema == original && reader.loadNextBatch,
                  "invalid materialization batch")
                val source = reader.getVectorSchemaRoot
                segment(port, VectorSchemaRoot(schema, source.getFieldVectors, source.getRowCount), reader, true)
                // A second batch is rejected only after the first was written, and the exception
                // then sets failed.
                require(!reader.loadNextBatch, "expected one Arrow batch per data event")
              finally reader.close()
          case "end" =>
            // end carries no payload and may be sent once per port; after it, data for that port
            // is rejected.
            require(outputs.contains(port) && !outputs(port).has("end") && frame.data.isEmpty,
              "invalid materialization end")
            outputs(port).set[JsonNode]("end", h)
          case _ => throw new IllegalArgumentException("control events cannot be materialized as data")
          }
          finally allocator.close()
        catch case t: Throwable => { failed = true; throw t }
      def commit(): Unit = FileMaterializationStore.this.synchronized:
        // Every declared port must have been started and ended, and no append may have failed.
        require(!closed && !done && !failed && outputs.keySet == ports && outputs.values.forall(_.has("end")),
          "incomplete materialization")
        val m = metadata.deepCopy[ObjectNode]; val ps = m.putObject("stored_ports")
        // Ports are written in sorted order so the manifest layout does not depend on set
        // iteration order.
        ports.toVector.sorted.foreach(p => ps.set[JsonNode](p, outputs(p)))
        m.put("storage_format", "arrow-ipc-segments-v1").put("complete", true)
        // addExact and multiplyExact throw on overflow instead of producing a wrapped expiry time.
        m.put("expires_at_ms", Math.addExact(System.currentTimeMillis,
          Math.multiplyExact(retentionSeconds, 1000L)))
        // The manifest is charged to both quotas like any segment.
        val json = Data.mapper.writeValueAsBytes(m); reserve(json.length)
        Files.write(staging.resolve("manifest.json"), json); used += json.length; bytes += json.length
        // Manifest contents and the staging directory entry are flushed to disk before the rename
        // makes the task visible.
        val c = FileChannel.open(staging.resolve("manifest.json"), StandardOpenOption.WRITE); try c.force(true) finally c.close()
        val sc = FileChannel.open(staging, StandardOpenOption.READ); try sc.force(true) finally sc.close()
        // The staging directory becomes visible under its key in one atomic step.
        Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE); done = true; writers -= this
        val parent = FileChannel.open(directory, StandardOpenOption.READ)
        // Flushing the parent directory records the rename itself.
        try parent.force(true) finally parent.close()
      def close(): Unit = FileMaterializationStore.this.synchronized:
        // After commit this does nothing, so committed bytes stay counted until cleanup deletes
        // the task.
        if !done then
          done = true
          // used is reduced by everything this writer charged, even when deleting the staging
          // directory throws.
          try if Files.exists(staging) then delete(staging) finally { used -= bytes; writers -= this }
    writers += writer; writer

  def get(key: String) = synchronized:
    // Expired tasks are removed before the lookup, and an expired manifest found here still yields
    // None.
    cleanup()
    val p = path(key)
    if !Files.isDirectory(p) then None else
      val m = Data.mapper.readTree(p.resolve("manifest.json").toFile)
      if m.path("expires_at_ms").asLong <= System.currentTimeMillis then None
      else
        // The lease count stops cleanup from deleting this directory until the returned task is
        // closed. Each reader from open replays one port: the start header with segment 0's
        // dictionary payload (or an empty payload), then one data frame per later segment, then
        // the stored end header, and then None.
        leases(p) = leases.getOrElse(p, 0) + 1
        Some(new MaterializedTask:
          private var released = false
          private val readers = scala.collection.mutable.Set.empty[MaterializedFrames]
          def metadata = m.deepCopy
          def open(port: String) = FileMaterializationStore.this.synchronized:
            require(!closed && !released && m.path("stored_ports").has(port), "materialized port unavailable")
            val expected = m.path("stored_ports").path(port)
            val segments = expected.path("segments").elements.asScala.toVector
            require(m.path("storage_format").asText == "arrow-ipc-segments-v1" &&
              m.path("complete").asBoolean && segments.nonEmpty, "incomplete materialization manifest")
            require(segments.zipWithIndex.forall { case (n, i) =>
              // Segment i must be named after the port with i padded to eight digits and record
              // exactly one batch, e.g. port "out" index 3 needs "out-00000003.arrow". Each file's
              // name, size and SHA-256 are checked again in readSegment before Arrow reads it, and
              // data segments are re-encoded as Arrow streams under the original schema unless the
              // view is bytes.
              n.path("file").asText == s"$port-${f"$i%08d"}.arrow" && n.path("batches").asInt == 1
            }, "invalid Arrow segment order")
            val schema = Schema.deserializeMessage(ByteBuffer.wrap(Base64.getDecoder.decode(expected.path("arrow_schema").asText)))
            val start = expected.path("start")
            val bytesView = start.path("representation").asText == "bytes"
            val original = if bytesView then PluginSchemas.bytes else
              Schema.deserializeMessage(ByteBuffer.wrap(Base64.getDecoder.decode(start.path("schema").asText)))
            var index = 0
            var phase = 0
            var ended = false
            // Verifies name, size and checksum of a segment before reading it.
            def readSegment(n: JsonNode)(read: ArrowFileReader => Array[Byte]) =
              val name = n.path("file").asText
              require(name.matches(java.util.regex.Pattern.quote(port) + "-[0-9]{8}\\.arrow"), "invalid segment name")
              val file = p.resolve(name)
              require(Files.isRegularFile(file) && Files.size(file) == n.path("bytes").asLong &&
                fileDigest(file) == n.path("sha256").asText, "materialized output integrity failure")
              val allocator = new RootAllocator(64L * 1024 * 1024)
              try
                val in = ArrowFileReader(FileChannel.open(file, StandardOpenOption.READ), allocator)
                try
                  require(in.getVectorSchemaRoot.getSchema == schema, "materialized schema changed")
                  read(in)
                finally in.close()
              finally allocator.close()
            def ipc(in: ArrowFileReader, batch: Boolean, original: Schema) =
              if !batch then ArrowIpc.header(original, in, in.lookup(in.getDictionaryIds.iterator.next)
                .getVector.getAllocator)
              else
                val source = in.getVectorSchemaRoot
                val root = VectorSchemaRoot(original, source.getFieldVectors, source.getRowCount)
                val out = ByteArrayOutputStream()
                val writer = ArrowStreamWriter(root, in, out)
                try
                  writer.start(); if batch then writer.writeBatch(); writer.end(); out.toByteArray
                finally writer.close()
            // Replays the start frame, one frame per data segment, then the end frame.
            val reader = new MaterializedFrames:
              def next() = FileMaterializationStore.this.synchronized:
                require(!closed && !ended, "materialized reader closed")
                if phase == 0 then
                  phase = 1; index = 1
                  val payload = readSegment(segments.head): in =>
                    require(in.loadNextBatch && in.getVectorSchemaRoot.getRowCount == 0,
                      "invalid initial Arrow segment")
                    val result = if !in.getDictionaryIds.isEmpty then ipc(in, false, original)
                      else Array.emptyByteArray
                    require(!in.loadNextBatch, "unexpected initial Arrow batch")
                    result
                  Some(OperatorFrame(Data.mapper.writeValueAsBytes(start), payload))
                else if index < segments.size then
                  val n = segments(index); index += 1
                  val data = readSegment(n): in =>
                    require(in.loadNextBatch, "missing materialized batch")
                    val root = in.getVectorSchemaRoot
                    val result = if bytesView then
                      require(root.getRowCount == 1, "invalid byte segment")
                      root.getVector(0).asInstanceOf[VarBinaryVector].get(0)
                    else ipc(in, true, original)
                    require(!in.loadNextBatch, "unexpected materialized batch")
                    result
                  val header = Data.mapper.createObjectNode.put("type", "data").put("port", port)
                  Some(OperatorFrame(Data.mapper.writeValueAsBytes(header), data))
                else if phase == 1 then
                  phase = 2
                  Some(OperatorFrame(Data.mapper.writeValueAsBytes(expected.path("end"))))
                else
                  close()
                  None
              def close() = FileMaterializationStore.this.synchronized { ended = true }
            readers += reader; reader
          def close() = FileMaterializationStore.this.synchronized:
            if !released then
              released = true
              readers.foreach(_.close())
              val n = leases(p) - 1
              if n == 0 then leases -= p else leases(p) = n)

  def close() = synchronized:
    if !closed then
      // Unfinished writers are discarded before closed is set, because their close() still updates
      // the quota. Afterwards every method and reader call fails its closed check.
      writers.toVector.foreach(_.close()); closed = true
      // The lock is released before its channel is closed, and the channel is closed even if
      // releasing throws.
      try lock.release() finally channel.close()
