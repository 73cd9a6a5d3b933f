package xstream.data

import java.nio.file.{Files, Path}

/**
 * A local file holding bytes, deleted on close when temporary.
 *
 * @param path local file system path where the bytes are located
 */
final class LocalBytes private[data](val path: Path, temporary: Boolean) extends AutoCloseable {
  /**
   * Closing twice never throws, since deleteIfExists tolerates an already-deleted file.
   */
  override def close(): Unit = if (temporary) Files.deleteIfExists(path)
}
