/*
 * Builds a temporary dataset of plain folders, a malformed zip, and zip, tar, gzipped tar and
 * gzipped ndjson files, then runs one-step read jobs through the runner and checks both the items
 * listing and the decoded contents. Each helper goes through RunnerSupport.run with the same
 * config, so every check is a full runner invocation whose stdout is inspected. items decodes that
 * stdout as Arrow streams and reduces each one to a (relative uri, kind, format) triple.
 */
package xstream.data

import java.io.OutputStream
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.zip.{GZIPOutputStream, ZipEntry, ZipOutputStream}
import org.apache.commons.compress.archivers.tar.{TarArchiveEntry, TarArchiveOutputStream}
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import scala.util.Using
import xstream.RunnerSupport.*

/** Folders and archives listed through the `items` view, archive entries read by their own format. */
class ArchivesTest:
  private val work = Files.createTempDirectory("archives")
  private val data = work.resolve("data")
  private val csv = "name,n\nAnn,1\nBob,2\n"
  private val ndjson = "{\"a\":1}\n{\"a\":2}\n"
  write(data, "sub/x.txt", "hi")
  write(data, "sub/deep/y.csv", csv)
  write(data, "bad.zip", "not a zip")
  /**
   * Using.resource closes the file stream after the callback, so archive trailers are on disk
   * before any test reads them.
   */
  private def file(name: String)(f: OutputStream => Unit) = Using.resource(Files.newOutputStream(data.resolve(name)))(f)
  file("a.zip") { out =>
    Using.resource(ZipOutputStream(out)) { zip =>
      for (name, text) <- Seq("in/people.csv" -> csv, "r.ndjson" -> ndjson) do
        zip.putNextEntry(ZipEntry(name)); zip.write(text.getBytes(UTF_8)); zip.closeEntry()
    }
  }
  private def tar(out: OutputStream) = Using.resource(TarArchiveOutputStream(out)) { tar =>
    for (name, text) <- Seq("in/people.csv" -> csv, "in/r.ndjson" -> ndjson) do
      // A tar entry needs its size before its data; text.length equals the byte count here only
      // because the content is ASCII.
      val entry = TarArchiveEntry(name); entry.setSize(text.length)
      tar.putArchiveEntry(entry); tar.write(text.getBytes(UTF_8)); tar.closeArchiveEntry()
  }
  file("a.tar")(tar)
  // The same tar is written under both the .tgz and .tar.gz names, so both compressed-tar suffixes
  // get exercised.
  file("a.tgz")(out => tar(GZIPOutputStream(out)))
  file("b.tar.gz")(out => tar(GZIPOutputStream(out)))
  file("c.ndjson.gz")(out => Using.resource(GZIPOutputStream(out))(_.write(ndjson.getBytes(UTF_8))))
  private val config = xstream.RunnerSupport.config(work, data)

  private def read(params: String) =
    val r = run(config, readJob(work, params)); assertEquals(None, r.failure, r.message); r
  private def items(uri: String, selection: String = "{}") =
    // Each listed item arrives as its own Arrow stream, and its first row describes the item;
    // removing the context prefix keeps the expected triples short.
    ArrowOutput.streams(read(s"{uri: \"context:/data/$uri\", view: items, selection: $selection}").out).map { s =>
      assertEquals("items", s.view); val r = s.rows.head; (r("uri").stripPrefix("context:/data/"), r("kind"), r("format"))
    }

  @Test def foldersListTheirChildren(): Unit =
    assertEquals(Vector(("sub/deep", "folder", ""), ("sub/x.txt", "data", "bin")), items("sub"))
    assertEquals(Vector(("sub/deep", "folder", ""), ("sub/deep/y.csv", "data", "csv"), ("sub/x.txt", "data", "bin")),
      items("sub", "{recursive: true}"))

  @Test def archivesListEntriesReadByTheirOwnFormat(): Unit =
    assertEquals(Vector(("a.zip/in", "folder", ""), ("a.zip/r.ndjson", "data", "ndjson")), items("a.zip"))
    assertEquals(Vector(("a.zip/in/people.csv", "data", "csv")), items("a.zip/in"))
    // Every tar entry sits under in/, so the tar's root lists one folder, while the zip also has a
    // top-level ndjson entry.
    assertEquals(Vector(("a.tar/in", "folder", "")), items("a.tar"))
    assertEquals(Vector(("a.tgz/in/people.csv", "data", "csv"), ("a.tgz/in/r.ndjson", "data", "ndjson")), items("a.tgz/in"))
    // A gzip of a single file lists one entry, whose name is the archive's name without .gz.
    assertEquals(Vector(("c.ndjson.gz/c.ndjson", "data", "ndjson")), items("c.ndjson.gz"))
    val records = "{\"name\":\"Ann\",\"n\":1}\n{\"name\":\"Bob\",\"n\":2}\n"
    assertEquals(records, read("{uri: \"context:/data/a.zip/in/people.csv\"}").text)
    assertEquals(records, read("{uri: \"context:/data/a.tar/in/people.csv\"}").text)
    assertEquals("{\"a\":2}\n", read("{uri: \"context:/data/a.tgz/in/r.ndjson\", sql: \"SELECT a FROM source WHERE a > 1\"}").text)
    assertEquals(ndjson, read("{uri: \"context:/data/c.ndjson.gz/c.ndjson\", view: bytes}").text)
    assertEquals(csv, read("{uri: \"context:/data/b.tar.gz/in/people.csv\", view: bytes}").text)
    // The bytes view of an archive returns the archive file unchanged, not its entries.
    assertArrayEquals(Files.readAllBytes(data.resolve("a.zip")), read("{uri: \"context:/data/a.zip\", view: bytes}").out)
    val bad = run(config, readJob(work, "{uri: \"context:/data/bad.zip\", view: items}"))
    // The FormatFailure may be wrapped, so the cause chain is walked until a null cause.
    assertTrue(Iterator.iterate(bad.failure.get)(_.getCause).takeWhile(_ != null).exists(_.isInstanceOf[FormatFailure]), bad.message)
