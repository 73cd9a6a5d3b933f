/*
 * Provides byte objects that can be streamed whole or, for local files, read by byte range, with a
 * caller-supplied check callback run before opens, reads and skips. `local` wraps a file path,
 * `withCheck` layers an extra check over another source, and `checked` wraps a stream so the
 * callback runs ahead of each read or skip. `materialize` yields a local file, either reusing the
 * source's path or copying the whole stream into a temporary file.
 */
package xstream.data

import java.io.InputStream
import java.nio.file.{Files,Path}

/** An ordered, replayable byte object.
  *
  * A local object exposes its path; sources may also support range reads.
  */
trait ByteSource {
  def name: String
  def size: Option[Long]
  def version: Option[String] = None
  /** Opens the complete object for streaming. */
  def open(check: () => Unit): InputStream
  /** True only when `readRange` is supported. */
  def supportsRanges: Boolean = false
  /** Opens exactly `length` bytes at `offset`. */
  def readRange(offset: Long, length: Long, check: () => Unit): InputStream =
    throw new UnsupportedOperationException("range reads unavailable")
  /** Present when this byte source is backed by a local file. */
  def localPath: Option[Path] = None
}

object ByteSource {
  /** Runs `check` before source operations other than `name` and `supportsRanges`. */
  def withCheck(source: ByteSource, check: () => Unit): ByteSource =
    new ByteSource {
      def name = source.name
      def size = { check(); source.size }
      override def version = { check(); source.version }
      override def supportsRanges = source.supportsRanges
      override def localPath = { check(); source.localPath }
      private def active[A](next: () => Unit)(operation: => A): A =
        { check(); next(); operation }
      def open(next: () => Unit): InputStream =
        // The inner source is handed a check that runs both `check` and `next`, and the stream it
        // returns is wrapped so that each read or skip runs both again.
        active(next) { checked(source.open(() => active(next)(())), () => active(next)(())) }
      override def readRange(offset: Long, length: Long, next: () => Unit): InputStream =
        active(next) { checked(source.readRange(offset, length, () => active(next)(())), () => active(next)(())) }
    }

  def local(path: Path): ByteSource = new ByteSource {
    def name = path.getFileName.toString
    def size = Some(Files.size(path))
    // Joins the last-modified time in milliseconds and the size, so a change to either one gives a
    // different version string.
    override def version = Some(s"${Files.getLastModifiedTime(path).toMillis}:${Files.size(path)}")
    override def localPath = Some(path)
    def open(check: () => Unit) = { check(); checked(Files.newInputStream(path), check) }
    override def supportsRanges = true
    override def readRange(offset: Long, length: Long, check: () => Unit) = {
      // For a 100-byte file, offset 90 with length 10 passes, while length 11 fails here with
      // IllegalArgumentException before any channel is opened.
      require(offset >= 0 && length >= 0 && offset <= Files.size(path) &&
        length <= Files.size(path) - offset, "invalid byte range")
      // On success the returned stream takes over the channel; the catch below closes it only when
      // setup throws.
      check(); val channel = Files.newByteChannel(path)
      try {
        channel.position(offset)
        checked(new java.io.FilterInputStream(java.nio.channels.Channels.newInputStream(channel)) {
          // Counts the bytes still allowed, so reads return -1 once the range is used up even if
          // the file holds more bytes.
          private var remaining = length
          override def skip(n: Long) = {
            val skipped = in.skip(math.max(0L, math.min(n, remaining)))
            remaining -= skipped; skipped
          }
          override def available() = math.min(in.available(), remaining).toInt
          override def read(): Int =
            if (remaining == 0) -1 else { val n = super.read(); if (n >= 0) remaining -= 1; n }
          override def read(b: Array[Byte], o: Int, n: Int): Int =
            if (n == 0) 0 else if (remaining == 0) -1 else {
              // Caps the request at the remaining count; with 10 bytes left, a 4096-byte request
              // reads at most 10.
              val k = in.read(b, o, math.min(n, remaining.toLong).toInt)
              if (k > 0) remaining -= k; k
            }
        }, check)
      } catch {
        // Closes the channel if positioning or wrapping throws, then rethrows the same error.
        case t: Throwable => channel.close(); throw t
      }
    }
  }

  /** Runs the check before every read and skip. */
  def checked(input: InputStream, check: () => Unit): InputStream =
    new java.io.FilterInputStream(input) {
      override def read() = { check(); in.read() }
      override def read(b: Array[Byte], o: Int, n: Int) =
        { check(); in.read(b, o, n) }
      override def skip(n: Long) = { check(); in.skip(n) }
    }

  /** Returns the local path when present; otherwise copies the object to a
    * temporary file.
    */
  def materialize(source: ByteSource, check: () => Unit): LocalBytes =
    source.localPath match {
      case Some(path) => check(); new LocalBytes(path, false)
      case None =>
        val path = Files.createTempFile("dacp-format-", ".tmp")
        try {
          val in = source.open(check)
          try {
            val out = Files.newOutputStream(path)
            try {
              val b = new Array[Byte](1 << 16); var n = 0
              // The check runs before each read of up to 64 KiB; a zero-byte read writes nothing,
              // and the loop ends at -1.
              while ({ check(); n = in.read(b); n >= 0 })
                if (n > 0) out.write(b, 0, n)
            } finally out.close()
          } finally in.close()
          new LocalBytes(path, true)
        } catch { case t: Throwable => Files.deleteIfExists(path); throw t }
    }
}
