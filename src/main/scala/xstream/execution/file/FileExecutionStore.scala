/*
 * Keeps execution records as one JSON file per record id in a directory, named from each record's
 * "record_id" field. A writable store holds an exclusive lock on a lock file from construction
 * until close, and throws if another holder has it; read-only stores take no lock and cannot put.
 * All methods synchronize on the instance, and create runs get and then put under that one
 * monitor.
 */
package xstream.execution.file

import com.fasterxml.jackson.databind.JsonNode
import java.nio.channels.FileChannel
import java.nio.file.{Files, Path, StandardCopyOption, StandardOpenOption}
import scala.jdk.CollectionConverters._
import xstream.data.Data
import xstream.execution.ExecutionStore

final class FileExecutionStore(directory: Path, readOnly: Boolean) extends ExecutionStore {
  Files.createDirectories(directory)
  private var closed = false
  // Writers hold an exclusive lock on the directory; readers take none.
  private val channel = if (!readOnly) {
    Some(FileChannel.open(directory.resolve(".writer.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE))
  } else None
  private val lock = channel map { c =>
    try
      Option(c.tryLock()).getOrElse {
        throw new IllegalStateException("execution history directory is already in use")
      }
    catch {
      case t: Throwable =>
        c.close()
        throw t
    }
  }
  private def file(id: String) = {
    // Ids are limited to letters, digits, underscore and hyphen, so the resolved path always stays
    // a plain file inside the directory.
    require(id.matches("[A-Za-z0-9_-]+"), "invalid record id")
    directory.resolve(s"$id.json")
  }
  def get(id: String) = synchronized {
    require(!closed, "store closed")
    val p = file(id)
    if (Files.exists(p)) Some(Data.mapper.readTree(p.toFile)) else None
  }
  def records = synchronized {
    require(!closed, "store closed")
    val stream = Files.list(directory)
    try
      // The filter skips the lock file and the temp files, and toVector reads every record before
      // the stream is closed.
      stream.iterator.asScala
        .filter(_.getFileName.toString.matches("[A-Za-z0-9_-]+\\.json"))
        .map(p => Data.mapper.readTree(p.toFile))
        .toVector
    finally stream.close()
  }
  def create(record: JsonNode) = synchronized {
    require(get(record.path("record_id").asText).isEmpty, "execution record already exists")
    put(record)
  }
  def put(record: JsonNode) = synchronized {
    require(!closed && !readOnly, "store closed or read-only")
    // Clear the interrupt flag so channel I/O is not aborted, and restore it afterwards.
    val interrupted = Thread.interrupted()
    try {
      val target = file(record.path("record_id").asText)
      val temp = Files.createTempFile(directory, ".record-", ".tmp")
      try {
        // A java.io stream, unlike a channel, is not closed by an interrupt that arrives while it
        // writes, so a step stopped by cancellation still records its final state.
        val out = new java.io.FileOutputStream(temp.toFile)
        try {
          out.write(Data.mapper.writeValueAsBytes(record))
          out.getFD.sync()
        } finally out.close()
        // Replacing the target in one rename means readers see either the old record or the new
        // one, never a partial file.
        Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        // Forcing the directory makes the rename itself durable.
        val parent = FileChannel.open(directory, StandardOpenOption.READ)
        try parent.force(true) finally parent.close()
      } finally Files.deleteIfExists(temp)
    } finally if (interrupted) Thread.currentThread.interrupt()
  }
  def close() = synchronized {
    if (!closed) {
      closed = true
      // The finally closes the channel even if release throws.
      try lock.foreach(l => if (l.isValid) l.release())
      finally channel.foreach(_.close())
    }
  }
}
