/*
 * Lists a ZIP archive's entries after checking them, and copies one entry into a temporary
 * directory for a callback. index rejects archives with too many entries, oversized declared
 * sizes, duplicate or invalid names, or a file that is the parent of another entry. withFile runs
 * index first, streams the entry with a byte cap, then deletes the temporary directory.
 */
package xstream.data.archives

import java.io.FileNotFoundException
import java.nio.file.{Files, Path}
import java.util.zip.ZipFile
import scala.collection.mutable
import xstream.data.{Data, LogicalPath}

/** Bounded ZIP indexing and single-entry extraction to a temporary file. */
object ZipArchive:
  val MaxEntries = 10_000
  val MaxEntryBytes = 512L * 1024 * 1024
  val MaxTotalBytes = 2048L * 1024 * 1024

  case class Entry(
      name: String, directory: Boolean, size: Option[Long],
      modified: Option[Long], created: Option[Long])

  def index(path: Path): Seq[Entry] =
    val zip = new ZipFile(path.toFile)
    try
      val result = Vector.newBuilder[Entry]
      val names = mutable.Set.empty[String]
      var total = 0L
      var count = 0
      val entries = zip.entries()
      while entries.hasMoreElements do
        val entry = entries.nextElement()
        count += 1
        require(count <= MaxEntries, "ZIP entry limit exceeded")
        // Stripping the trailing slash makes a folder "a/" and a file "a" share one name, so the
        // duplicate check rejects them.
        val name = if entry.isDirectory then entry.getName.stripSuffix("/") else entry.getName
        LogicalPath.validate(s"/$name")
        require(name.nonEmpty && names.add(name), "invalid or duplicate ZIP entry")
        require(entry.getSize <= MaxEntryBytes, "ZIP entry size limit exceeded")
        // An unknown size of -1 counts as zero here, so such entries are bounded only by the
        // streaming cap in withFile.
        total = Math.addExact(total, math.max(0L, entry.getSize))
        require(total <= MaxTotalBytes, "ZIP total size limit exceeded")
        result += Entry(name, entry.isDirectory, Option(entry.getSize).filter(_ >= 0),
          Option(entry.getTime).filter(_ >= 0), Option(entry.getCreationTime).map(_.toMillis))
      val indexed = result.result()
      // A regular file must never appear as an ancestor of another entry.
      val files = indexed.filterNot(_.directory).map(e => s"/${e.name}").toSet
      indexed.foreach { entry =>
        var parent = LogicalPath.parent(s"/${entry.name}")
        // For "/a/b/c" this checks "/a/b", then "/a", and stops at the root.
        while parent != "/" do
          require(!files(parent), "ZIP file has children")
          parent = LogicalPath.parent(parent)
      }
      indexed
    finally zip.close()

  def withFile[A](archive: Path, name: String, demand: () => Unit)(f: Path => A): A =
    // The result is discarded; the call only rejects an archive before extraction.
    index(archive)
    val zip = new ZipFile(archive.toFile)
    val temp = Files.createTempDirectory("dacp-zip-")
    try
      val entry = Option(zip.getEntry(name)).getOrElse(throw FileNotFoundException("ZIP entry not found"))
      require(!entry.isDirectory, "folder has no content stream")
      // Only the last name component is kept, so "docs/x.txt" becomes x.txt in the temporary
      // directory.
      val file = temp.resolve(Path.of(name).getFileName.toString)
      val in = zip.getInputStream(entry)
      try
        val out = Files.newOutputStream(file)
        try
          val buffer = new Array[Byte](64 * 1024)
          var total = 0L
          var n = 0
          // demand runs before every read, including the last one that returns -1.
          while { demand(); n = in.read(buffer); n >= 0 } do
            total += n
            require(total <= MaxEntryBytes, "ZIP entry size limit exceeded")
            out.write(buffer, 0, n)
        finally out.close()
      finally in.close()
      // The file is deleted once f returns or throws, so f must not keep the path.
      f(file)
    finally
      Data.deleteTree(temp)
      zip.close()
