/*
 * Lists and extracts entries of ZIP, GZIP, plain TAR and gzip-compressed TAR containers through
 * the ContainerReader interface: index lists the entries, and withFile hands one entry's bytes to
 * a callback as a temporary file. ZIP work is passed to ZipArchive. GZIP and TAR stream their
 * input through copy, which calls demand before every read and enforces the byte limits. stage
 * creates a temporary directory around each callback and deletes it afterwards. For TAR, a single
 * pass in scan both lists entries and extracts the selected one, and validate then checks the
 * whole listing; checked maps archive IOExceptions to FormatFailure.
 */
package xstream.data.archives

import xstream.data.{ContainerEntry, ContainerReader, Data, FormatFailure, LogicalPath}
import java.io.{FileNotFoundException, FilterInputStream, IOException, InputStream, OutputStream, UncheckedIOException}
import java.nio.file.{Files, Path}
import java.util.Locale
import java.util.zip.GZIPInputStream
import org.apache.commons.compress.archivers.tar.{TarArchiveEntry, TarArchiveInputStream}

object ArchiveReaders {
  val MaxEntries = ZipArchive.MaxEntries
  val MaxEntryBytes = ZipArchive.MaxEntryBytes
  val MaxTotalBytes = ZipArchive.MaxTotalBytes
  /**
   * Allows 16 MiB beyond the entry-content limit, because Limited counts TAR headers, padding and
   * end blocks as well as entry bytes.
   */
  private val MaxTarBytes = MaxTotalBytes + 16L * 1024 * 1024

  /**
   * Only IOException becomes FormatFailure; require failures propagate as
   * IllegalArgumentException, and a missing entry's FileNotFoundException as itself.
   */
  private def checked[A](f: => A): A = try f catch {
    case missing: FileNotFoundException => throw missing
    case _: IOException => throw new FormatFailure("Invalid or unsupported archive or compressed stream.")
  }

  /**
   * Returns the number of bytes copied. Because the size check runs before each write, no chunk
   * past max is written: with max 100, reads of 64 and 64 give a total of 128, which fails before
   * the second write.
   */
  private def copy(in: InputStream, out: OutputStream, max: Long, demand: () => Unit): Long = {
    val buffer = new Array[Byte](64 * 1024)
    var total = 0L
    // addExact throws ArithmeticException on overflow, and require throws
    // IllegalArgumentException; checked converts neither of these into FormatFailure.
    while ({demand(); in.read(buffer) match {case n if n < 0 => false case n => total = Math.addExact(total, n.toLong); require(total <= max, "decompressed size limit exceeded"); out.write(buffer, 0, n); true}}) ()
    total
  }

  private def stage[A](name: String)(f: Path => A): A = {
    val dir = Files.createTempDirectory("dacp-container-")
    // Only the last path segment of name is kept, so "a/b.txt" is staged as dir/b.txt. The
    // directory is deleted even if f throws, so f must not keep the path.
    try f(dir.resolve(Path.of(name).getFileName.toString)) finally Data.deleteTree(dir)
  }

  private def compressed(path: Path): InputStream = {
    val raw = Files.newInputStream(path)
    // The GZIPInputStream constructor reads the header, so a non-gzip file fails here; raw is
    // closed on that failure so the handle does not leak.
    try new GZIPInputStream(raw, 64 * 1024) catch {case t: Throwable => raw.close(); throw t}
  }

  /** ZIP container reader. */
  class ZipReader extends ContainerReader {
    val id = "zip"
    val extensions = Set("zip")

    /**
     * demand is called once before the listing; per-entry fields are copied from ZipArchive's
     * entries unchanged.
     */
    def index(path: Path, publicName: String, demand: () => Unit): Seq[ContainerEntry] = checked {
      demand()
      ZipArchive.index(path).map(entry => ContainerEntry(entry.name, entry.directory, entry.size, entry.modified, entry.created))
    }

    def withFile[A](path: Path, publicName: String, name: String, demand: () => Unit)(f: Path => A): A =
      // The callback's own IOException is carried past checked, which judges only the archive.
      try checked(ZipArchive.withFile(path, name, demand)(file => try f(file) catch { case e: IOException => throw new UncheckedIOException(e) }))
      catch { case e: UncheckedIOException => throw e.getCause }
  }

  /** GZIP stream reader with one content child. */
  class GzipReader extends ContainerReader {
    val id = "gzip"
    val extensions = Set("gz")

    /**
     * Derives the single child name from the public name: "logs/app.log.gz" gives "app.log",
     * "DATA.GZ" gives "DATA", and "x", ".gz" or "..gz" give "content".
     */
    private def child(publicName: String) = {
      val leaf = publicName.split("/").last
      val name = if (leaf.toLowerCase(Locale.ROOT).endsWith(".gz")) leaf.dropRight(3) else "content"
      if (name.nonEmpty && name != "." && name != "..") name else "content"
    }

    def index(path: Path, publicName: String, demand: () => Unit): Seq[ContainerEntry] = checked {
      demand()
      // Opening and closing the stream reads the gzip header, so a bad header fails the listing;
      // the size and times stay None because they are unknown without decompressing.
      compressed(path).close()
      Seq(ContainerEntry(child(publicName), false, None, None))
    }

    def withFile[A](path: Path, publicName: String, name: String, demand: () => Unit)(f: Path => A): A = {
      // Only the name that index reports is accepted; any other name fails with
      // IllegalArgumentException before any work is done.
      require(name == child(publicName), "unknown compressed-stream child")
      stage(name) { file =>
        // Only the extraction is checked, so an IOException from f reaches the caller as it is.
        checked {
          val in = compressed(path)
          try {
            val out = Files.newOutputStream(file)
            try copy(in, out, MaxEntryBytes, demand) finally out.close()
          } finally in.close()
        }
        f(file)
      }
    }
  }

  /**
   * Counts every decompressed byte the TAR parser pulls, headers included, and calls demand before
   * each read.
   */
  private class Limited(in: InputStream, demand: () => Unit) extends FilterInputStream(in) {
    private var total = 0L
    def bytesRead = total
    /**
     * Single-byte reads go through the array read, so they are also counted and limited.
     */
    override def read(): Int = {val b = new Array[Byte](1); if (read(b, 0, 1) < 0) -1 else b(0) & 0xff}
    override def read(b: Array[Byte], off: Int, len: Int): Int = {
      demand()
      val n = super.read(b, off, len)
      if (n > 0) {total += n; require(total <= MaxTarBytes, "TAR decompressed size limit exceeded")}
      n
    }
    /**
     * skip reads and discards bytes rather than delegating, so skipped bytes still pass through
     * demand and the MaxTarBytes check.
     */
    override def skip(n: Long): Long = {
      val b = new Array[Byte](64 * 1024)
      var left = n
      while (left > 0 && {val k = read(b, 0, math.min(left, b.length).toInt); if (k < 0) false else {left -= k; true}}) ()
      n - left
    }
  }

  /**
   * Walks each entry's ancestors up to "/" and rejects any ancestor that is a file entry: for the
   * entries "a" (a file) and "a/b", the parent "/a" is in files, so validation fails.
   */
  private def validate(entries: Seq[ContainerEntry]) = {
    require(entries.size <= MaxEntries, "archive entry limit exceeded")
    require(entries.map(_.name).distinct.size == entries.size, "duplicate archive entry")
    val files = entries.filterNot(_.directory).map("/" + _.name).toSet
    entries.foreach { entry => LogicalPath.validate("/" + entry.name)
      var parent = LogicalPath.parent("/" + entry.name)
      while (parent != "/") {require(!files(parent), "archive file has children"); parent = LogicalPath.parent(parent)}
    }
    entries
  }

  /** TAR reader for plain and gzip-compressed streams. */
  class TarReader(val id: String, gzip: Boolean) extends ContainerReader {
    val extensions = if (gzip) Set("tgz") else Set("tar")
    /**
     * With gzip enabled, both ".tar.gz" and ".tgz" match, even though extensions lists only "tgz".
     */
    override def matchesName(name: String) =
      if (!gzip) super.matchesName(name)
      else {val lower = name.toLowerCase(Locale.ROOT); lower.endsWith(".tar.gz") || lower.endsWith(".tgz")}

    private def open(path: Path, demand: () => Unit) =
      new Limited((if (gzip) compressed(path) else Files.newInputStream(path)), demand)

    private def scan[A](path: Path, selected: Option[(String, Path)], demand: () => Unit)(f: Seq[ContainerEntry] => A): A =
      checked {
        val raw = open(path, demand)
        val in = new TarArchiveInputStream(raw)
        try {
          val result = Vector.newBuilder[ContainerEntry]
          var count = 0
          var total = 0L
          var found = false
          var entry: TarArchiveEntry = in.getNextEntry
          while (entry != null) {
            count += 1
            require(count <= MaxEntries, "archive entry limit exceeded")
            require(entry.isCheckSumOK && in.canReadEntryData(entry), "unsupported TAR entry")
            require(!entry.isSymbolicLink && !entry.isLink && !entry.isSparse &&
              (entry.isDirectory || entry.isFile), "TAR links, sparse files and special entries are unsupported")
            val raw = if (entry.isDirectory) entry.getName.stripSuffix("/") else entry.getName
            // Removes repeated leading "./", so "././x" becomes "x"; a directory named "./"
            // becomes "." after its trailing slash is stripped and is then treated as the root.
            val name = Iterator.iterate(raw)(_.stripPrefix("./")).dropWhile(_.startsWith("./")).next()
            val root = entry.isDirectory && (name.isEmpty || name == ".")
            // Root entries are skipped: they are neither listed nor counted toward size.
            if (!root) {
              LogicalPath.validate("/" + name)
              require(entry.getSize >= 0 && entry.getSize <= MaxEntryBytes, "archive entry size limit exceeded")
              total = Math.addExact(total, entry.getSize)
              require(total <= MaxTotalBytes, "archive total size limit exceeded")
              result += ContainerEntry(name, entry.isDirectory, Some(entry.getSize), Some(entry.getLastModifiedTime.toMillis))
              selected.filter(_._1 == name).foreach {case (_, file) =>
                require(!entry.isDirectory, "folder has no content stream")
                val out = Files.newOutputStream(file)
                try copy(in, out, MaxEntryBytes, demand) finally out.close()
                found = true
              }
            }
            // Drains any bytes of the current entry that are left, so the stream is positioned at
            // the next header; after an extraction, nothing remains to drain.
            copy(in, OutputStream.nullOutputStream(), MaxEntryBytes, demand)
            entry = in.getNextEntry
          }
          // Read any TAR padding/end blocks through the same decompressed-byte limiter.
          copy(raw, OutputStream.nullOutputStream(), MaxTarBytes, demand)
          // A TAR stream ends with at least two 512-byte zero records, so fewer than 1024
          // decompressed bytes in total is rejected.
          require(raw.bytesRead >= 1024, "invalid TAR archive")
          val entries = validate(result.result())
          // Validation runs first, so a malformed archive fails before a missing entry is
          // reported; checked rethrows FileNotFoundException unchanged.
          if (selected.nonEmpty && !found) throw new FileNotFoundException("archive entry not found")
          f(entries)
        } finally in.close()
      }

    def index(path: Path, publicName: String, demand: () => Unit): Seq[ContainerEntry] = scan(path, None, demand)(identity)
    def withFile[A](path: Path, publicName: String, name: String, demand: () => Unit)(f: Path => A): A =
      // The whole archive is scanned and validated before f runs. f runs outside checked, so its
      // own IOException reaches the caller as it is.
      stage(name) {file => scan(path, Some(name -> file), demand)(_ => ()); f(file)}
  }
}

/** Concrete ZIP container reader. */
class ZipContainerReader extends ArchiveReaders.ZipReader
/** Concrete GZIP container reader. */
class GzipContainerReader extends ArchiveReaders.GzipReader
/** Concrete TAR container reader. */
class TarContainerReader extends ArchiveReaders.TarReader("tar", false)
/** Concrete TAR-GZIP container reader. */
class TarGzipContainerReader extends ArchiveReaders.TarReader("tar-gzip", true)
