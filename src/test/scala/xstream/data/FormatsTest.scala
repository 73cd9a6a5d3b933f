/*
 * Writes a dataset of csv, ndjson, jsonl, json, an unrecognised binary file and several Excel
 * workbooks, then reads them with item_source through the runner. Reader overrides give people.csv
 * a typed schema and choose sheets and header rows for the workbooks. Most tests compare the
 * runner's stdout as newline-separated JSON records, and the items test decodes it as Arrow
 * streams. Some tests call library pieces directly instead: scan predicates over unsigned Arrow
 * columns, Parquet filter building, ItemReferences.qualify, ArrowIpc writing and reading, and
 * DelimitedRows on malformed input.
 */
package xstream.data

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, FileOutputStream, IOException}
import java.nio.channels.Channels
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.util.concurrent.CancellationException
import java.util.zip.{ZipEntry, ZipInputStream, ZipOutputStream}
import org.apache.arrow.memory.RootAllocator
import org.apache.arrow.vector.{UInt2Vector, UInt4Vector, UInt8Vector, VectorSchemaRoot}
import org.apache.arrow.vector.dictionary.DictionaryProvider
import org.apache.arrow.vector.ipc.{ArrowFileReader, InvalidArrowFileException}
import org.apache.arrow.vector.util.ByteArrayReadableSeekableByteChannel
import org.apache.arrow.vector.types.pojo.{ArrowType, Field, Schema}
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.poifs.filesystem.POIFSFileSystem
import org.apache.poi.ss.usermodel.Workbook
import org.apache.parquet.filter2.predicate.SchemaCompatibilityValidator
import org.apache.parquet.schema.MessageTypeParser
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import scala.jdk.CollectionConverters.*
import scala.util.Using
import scala.util.chaining.*
import xstream.data.parquet.ParquetScanPlan
import xstream.RunnerSupport.*

/** csv, ndjson, json, bin and excel items read by item_source through the runner. */
class FormatsTest:
  private val work = Files.createTempDirectory("formats")
  private val data = work.resolve("data")
  // The second row's age and the fourth row's city are empty cells, which the typed schema turns
  // into JSON nulls in csvRecordsSqlAndBytes.
  write(data, "people.csv", "name,age,city\nAnn,31,Oslo\nBob,,Rome\nCid,45,Oslo\nDee,27,\n")
  // The manifest mixes a relative path, a path starting at the dataset root and an absolute URL,
  // and each one is resolved differently by the items view.
  write(data, "refs.csv", "path,label\nsub/x.txt,one\n/people.csv,two\nhttps://example.org/a.csv,three\n")
  write(data, "r.ndjson", "{\"a\":1,\"b\":\"x\"}\n{\"a\":2,\"b\":null}\n")
  write(data, "r.jsonl", "{\"a\":true}\n")
  write(data, "d.json", "{\"k\":[1,2]}")
  Files.write(data.resolve("blob.xyz"), Array[Byte](104, 105, 0, -1))
  // Named like a workbook but holding plain text, for the FormatFailure check in
  // refusedParametersAndMalformedFiles.
  write(data, "bad.xlsx", "not a workbook")
  book(XSSFWorkbook(), "book.xlsx"); book(HSSFWorkbook(), "book.xls")
  // bare.xlsx: book.xlsx with its cells' optional r references left out, as some writers do.
  Using.resources(ZipInputStream(Files.newInputStream(data.resolve("book.xlsx"))), ZipOutputStream(Files.newOutputStream(data.resolve("bare.xlsx")))) { (in, out) =>
    // Copies every zip entry and rewrites only the worksheet XML, so the other parts stay byte for
    // byte the same.
    Iterator.continually(in.getNextEntry).takeWhile(_ != null).foreach { e =>
      out.putNextEntry(ZipEntry(e.getName)); val bytes = in.readAllBytes()
      out.write(if e.getName.startsWith("xl/worksheets/") then String(bytes, UTF_8).replaceAll("<c r=\"[A-Z]+[0-9]+\"", "<c").getBytes(UTF_8) else bytes)
    }
  }
  // chart.xls: a chart sheet before the worksheets, made by marking the first sheet's BOF as a chart's.
  book(HSSFWorkbook().tap(_.createSheet("chart")), "chart.xls")
  Using.resource(POIFSFileSystem(Files.newInputStream(data.resolve("chart.xls")))) { fs =>
    // indexOfSlice returns the first match of the pattern; if there were no match it would return
    // -1 and the write would land at index 5, so the pattern must be present in the stream.
    val stream = fs.createDocumentInputStream("Workbook").readAllBytes(); val bof = Array[Byte](9, 8, 16, 0, 0, 6, 16, 0)
    stream(stream.indexOfSlice(bof) + 6) = 0x20
    // The changed stream replaces the Workbook document and the whole filesystem is written back
    // over chart.xls.
    fs.createOrUpdateDocument(ByteArrayInputStream(stream), "Workbook"); Using.resource(FileOutputStream(data.resolve("chart.xls").toFile))(fs.writeFilesystem)
  }
  /**
   * Overrides are keyed by the item's path in the dataset; the newlines are removed because
   * ArrowOutput.config splices the mapping into a single config line.
   */
  private val config = ArrowOutput.config(work, data,
    """{"/people.csv": {schema: [{name: name, type: string}, {name: age, type: int64}, {name: city, type: string}]},
      |"/book.xlsx": {options: {sheet: second, header_row: 2}}, "/book.xls": {options: {sheet: first}},
      |"/bare.xlsx": {options: {sheet: first}}, "/chart.xls": {options: {sheet: first}}}""".stripMargin.replace("\n", " "))

  /** Two sheets: "first" with its header on row 1, "second" with a title row above its header. */
  private def book(wb: Workbook, name: String): Unit =
    // The same layout is built for both workbook types; for chart.xls an extra sheet is created
    // first, so "first" is not the first sheet there.
    val first = wb.createSheet("first")
    first.createRow(0).createCell(0).setCellValue("name"); first.getRow(0).createCell(1).setCellValue("n")
    first.createRow(1).createCell(0).setCellValue("x"); first.getRow(1).createCell(1).setCellValue(2.5)
    val second = wb.createSheet("second")
    second.createRow(0).createCell(0).setCellValue("title")
    second.createRow(1).createCell(0).setCellValue("id"); second.getRow(1).createCell(1).setCellValue("ok")
    // Data rows start at index 2, below the title at 0 and the header at 1, which is what
    // header_row: 2 selects for book.xlsx when it is counted from one.
    for (id, ok, i) <- Seq((7, true, 2), (8, false, 3)) do
      // The ids are stored as doubles, yet excelSheetsAndHeaderRows expects them back as 7 and 8,
      // while 2.5 in "first" keeps its fraction.
      val row = second.createRow(i); row.createCell(0).setCellValue(id.toDouble); row.createCell(1).setCellValue(ok)
    // wb.write runs while the file stream is open; the workbook is closed only after the stream
    // has been closed.
    Using.resource(FileOutputStream(data.resolve(name).toFile))(wb.write); wb.close()

  private def read(params: String) = run(config, readJob(work, params))
  private def text(params: String) =
    // text fails the test on any runner failure and returns stdout; failure does the reverse and
    // shows stdout if the run unexpectedly succeeds.
    val r = read(params); assertEquals(None, r.failure, r.message); r.text
  private def failure(params: String) =
    val r = read(params); assertTrue(r.failure.nonEmpty, r.text); r

  @Test def csvRecordsSqlAndBytes(): Unit =
    assertEquals("""{"name":"Ann","age":31,"city":"Oslo"}
                   |{"name":"Bob","age":null,"city":"Rome"}
                   |{"name":"Cid","age":45,"city":"Oslo"}
                   |{"name":"Dee","age":27,"city":null}
                   |""".stripMargin, text("{uri: \"context:/data/people.csv\"}"))
    def sql(q: String) = text(s"{uri: \"context:/data/people.csv\", sql: \"$q\"}")
    // Trace: the first row (31, Oslo) passes, the second has a null age so the comparison does not
    // match and its city is not null, the third (45, Oslo) passes, and the fourth has a null city;
    // LIMIT 5 is above the three matches.
    assertEquals("{\"name\":\"Ann\",\"age\":31}\n{\"name\":\"Cid\",\"age\":45}\n{\"name\":\"Dee\",\"age\":27}\n",
      sql("SELECT name, age FROM source WHERE (age > 30 and city in ('Oslo', 'Rome')) or city is null LIMIT 5"))
    // not age >= 31 keeps only age 27; the null-age row does not match the negated comparison and
    // comes back only through age is null.
    assertEquals("{\"name\":\"Bob\"}\n{\"name\":\"Dee\"}\n", sql("SELECT name FROM source WHERE not age >= 31 or age is null"))
    // name >= 'B' drops the first row, and not city in ('Rome') drops the second and also the
    // null-city fourth, leaving the third; LIMIT 2 does not cut anything.
    assertEquals("{\"city\":\"Oslo\"}\n", sql("SELECT city FROM source WHERE name >= 'B' and not city in ('Rome') LIMIT 2"))
    // The conditions remove the null-age row, the row with that name and the row with age 45, so
    // one row is left before LIMIT 1 applies.
    assertEquals("{\"name\":\"Dee\"}\n", sql("SELECT name FROM source WHERE age is not null and name <> 'Ann' and age != 45 LIMIT 1"))
    assertEquals(Files.readString(data.resolve("people.csv")), text("{uri: \"context:/data/people.csv\", view: bytes}"))
    // Builds a scan with a single gt predicate whose integer literal is given as text, so it can
    // exceed the Long range.
    def gt(column: String, n: String) = Scan(Some(Predicate("gt", column, Seq(Literal("integer", n)))))
    // Unsigned cells compare by their unsigned value, here each column's maximum.
    Using.resource(RootAllocator()) { allocator =>
      val unsigned = Schema(Seq(16, 32, 64).map(bits => Field.nullable(s"u$bits", ArrowType.Int(bits, false))).asJava)
      Using.resource(VectorSchemaRoot.create(unsigned, allocator)) { root =>
        // Writing -1 sets all bits, which the 32- and 64-bit unsigned vectors hold as their
        // maximum; 0xffff is the 16-bit maximum.
        root.getVector(0).asInstanceOf[UInt2Vector].setSafe(0, 0xffff); root.getVector(1).asInstanceOf[UInt4Vector].setSafe(0, -1)
        root.getVector(2).asInstanceOf[UInt8Vector].setSafe(0, -1L); root.setRowCount(1)
        // Each literal is the column's maximum minus one, for example 4294967295 > 4294967294;
        // read as signed, the 32- and 64-bit cells would be -1 and fail.
        assertTrue(Seq("u16" -> "65534", "u32" -> "4294967294", "u64" -> "18446744073709551614").forall((c, n) => gt(c, n).bind(unsigned).matches(root, 0)))
      }
    }
    // Parquet filters on signed integer columns fit the column's physical type.
    for (bits, physical) <- Seq(32 -> "int32", 64 -> "int64") do
      // filter yields an Option, and get requires that a filter was built; Parquet's validate then
      // throws if the literal's type does not fit the int32 or int64 column.
      val filter = ParquetScanPlan.filter(gt("n", "5"), Schema(Seq(Field.nullable("n", ArrowType.Int(bits, true))).asJava))
      SchemaCompatibilityValidator.validate(filter.get, MessageTypeParser.parseMessageType(s"message m { optional $physical n; }"))

  @Test def csvManifestListsItsReferences(): Unit =
    // uri_column names the column that holds each reference; the other columns become the item's
    // metadata, as the third row shows.
    val r = read("{uri: \"context:/data/refs.csv\", view: items, selection: {uri_column: path}}")
    assertEquals(None, r.failure, r.message)
    val rows = ArrowOutput.streams(r.out).map { s => assertEquals("items", s.view); s.rows.head }
    // The relative path resolves beside refs.csv, the leading-slash path resolves from the dataset
    // root, and the absolute URL stays as given.
    assertEquals(Vector("context:/data/sub/x.txt", "context:/data/people.csv", "https://example.org/a.csv"), rows.map(_("uri")))
    assertEquals(Vector("x.txt", "people.csv", "a.csv"), rows.map(_("name")))
    assertEquals("{\"label\":\"three\"}", rows(2)("metadata"))
    // Without uri_column the manifest needs a "uri" column.
    assertTrue(failure("{uri: \"context:/data/refs.csv\", view: items}").message.contains("CSV URI column not found: uri"))
    // A batch of several items is qualified row by row without disturbing the rows after each one.
    Using.resource(RootAllocator()) { allocator =>
      Using.resource(VectorSchemaRoot.create(ItemReferences.schema, allocator)) { root =>
        // Two rows whose uris have different lengths, both relative to the list passed to qualify
        // below.
        root.allocateNew(); ItemReferences.write(root, 0, ItemReference("a", "a")); ItemReferences.write(root, 1, ItemReference("bb", "bb")); root.setRowCount(2)
        var uris = Vector.empty[String]
        // Both uris are read inside accept, after qualify has rewritten the whole batch, and they
        // are expected to resolve into the dir folder that holds list.csv.
        val qualified = ItemReferences.qualify(new ArrowConsumer:
          def start(s: Schema, d: DictionaryProvider) = ()
          def accept(b: ArrowBatch) = uris = Vector(0, 1).map(ItemReferences.read(b.root, _).uri)
        , "context:/data/dir/list.csv")
        // A null dictionary provider is passed because neither consumer uses it.
        qualified.start(root.getSchema, null); qualified.accept(ArrowBatch(root))
        assertEquals(Vector("context:/data/dir/a", "context:/data/dir/bb"), uris)
      }
    }

  @Test def jsonLinesJsonAndUnknownFiles(): Unit =
    assertEquals("{\"a\":1,\"b\":\"x\"}\n{\"a\":2,\"b\":null}\n", text("{uri: \"context:/data/r.ndjson\"}"))
    assertEquals("{\"a\":2}\n", text("{uri: \"context:/data/r.ndjson\", sql: \"SELECT a FROM source WHERE b is null\"}"))
    assertEquals("{\"a\":true}\n", text("{uri: \"context:/data/r.jsonl\"}"))
    assertEquals(Files.readString(data.resolve("r.ndjson")), text("{uri: \"context:/data/r.ndjson\", view: bytes}"))
    assertEquals("{\"k\":[1,2]}", text("{uri: \"context:/data/d.json\"}"))
    // An unknown extension is served as raw bytes, so stdout is compared as an array and not as
    // text.
    val blob = read("{uri: \"context:/data/blob.xyz\"}")
    assertArrayEquals(Files.readAllBytes(data.resolve("blob.xyz")), blob.out)
    // A whole JSON document is served as-is, and a records view of it is refused.
    assertTrue(failure("{uri: \"context:/data/d.json\", view: records}").message.contains("does not support requested view: records"))

  @Test def excelSheetsAndHeaderRows(): Unit =
    // The book.xlsx override selects the "second" sheet with its header on the second row, so the
    // title row is skipped.
    assertEquals("{\"id\":7,\"ok\":true}\n{\"id\":8,\"ok\":false}\n", text("{uri: \"context:/data/book.xlsx\"}"))
    assertEquals("{\"id\":8}\n", text("{uri: \"context:/data/book.xlsx\", sql: \"SELECT id FROM source WHERE ok = false\"}"))
    assertEquals("{\"name\":\"x\",\"n\":2.5}\n", text("{uri: \"context:/data/book.xls\"}"))
    // Cells with no r reference must still land in their columns, in document order.
    assertEquals("{\"name\":\"x\",\"n\":2.5}\n", text("{uri: \"context:/data/bare.xlsx\"}"))
    // Even with a chart sheet ahead of it, the worksheet is found by the name given in sheet:
    // first.
    assertEquals("{\"name\":\"x\",\"n\":2.5}\n", text("{uri: \"context:/data/chart.xls\"}"))

  @Test def arrowIpcWritesAndReads(): Unit =
    Using.resource(RootAllocator()) { allocator =>
      val context = StreamContext(allocator)
      Using.resource(VectorSchemaRoot.create(ItemReferences.schema, allocator)) { root =>
        root.allocateNew(); ItemReferences.write(root, 0, ItemReference("a", "a")); root.setRowCount(1)
        // Delivers one batch and then, if asked to, throws after it.
        def source(fail: Boolean) = ArrowDataStream { c => c.start(root.getSchema, null); c.accept(ArrowBatch(root)); if fail then throw IOException("source failed") }
        // A source that fails after a batch leaves a file without its footer, which no reader takes as complete.
        val cut = ByteArrayOutputStream()
        // writeFile passes the source's IOException on after some bytes have already been written
        // to cut.
        assertThrows(classOf[IOException], () => ArrowIpc.writeFile(source(fail = true), Channels.newChannel(cut), context))
        // Reading the record blocks needs the footer, which the truncated bytes lack.
        assertThrows(classOf[InvalidArrowFileException], () => Using.resource(ArrowFileReader(ByteArrayReadableSeekableByteChannel(cut.toByteArray), allocator))(_.getRecordBlocks))
        // A stream closed from another thread while a batch is delivered keeps that batch readable until consume ends.
        val whole = ByteArrayOutputStream()
        ArrowIpc.writeStream(source(fail = false), whole, context)
        val stream = ArrowIpc.readStream(ByteArrayInputStream(whole.toByteArray), context)
        var uri = ""
        // close runs on another thread and is joined inside accept, so it finishes while the batch
        // is still in use; the row is read after that, and consume then ends with
        // CancellationException.
        assertThrows(classOf[CancellationException], () => stream.consume(new ArrowConsumer:
          def start(s: Schema, d: DictionaryProvider) = ()
          def accept(b: ArrowBatch) = { Thread(() => stream.close()).tap(_.start()).join(); uri = ItemReferences.read(b.root, 0).uri }
        ))
        // The value read after the close is still the row that was written.
        assertEquals("a", uri)
      }
    }

  @Test def refusedParametersAndMalformedFiles(): Unit =
    assertTrue(failure("{uri: \"context:/data/people.csv\", view: nope}").message.contains("does not support requested view: nope"))
    assertTrue(failure("{uri: \"context:/data/people.csv\", view: bytes, sql: \"SELECT * FROM source\"}")
      .message.contains("sql requires records view"))
    assertTrue(failure("{uri: \"context:/data/people.csv\", view: records, selection: {ids: [a]}}")
      .message.contains("selection requires a scientific view"))
    val bad = failure("{uri: \"context:/data/bad.xlsx\"}")
    // Walks the cause chain for a FormatFailure, and also checks that the workbook error reaches
    // the joined message.
    assertTrue(Iterator.iterate(bad.failure.get)(_.getCause).takeWhile(_ != null).exists(_.isInstanceOf[FormatFailure]), bad.message)
    assertTrue(bad.message.contains("Invalid Excel workbook."), bad.message)
    // A file whose first line or header is malformed has its input closed before the failure is thrown.
    for (format, content) <- Seq("ndjson" -> "[1]\n", "csv" -> "a,\n1,2\n") do
      var closed = false
      // An in-memory source that records whether close was called, so the test can check it after
      // the failure.
      val source = new ByteSource:
        def name = s"bad.$format"; def size = None
        def open(check: () => Unit) = new ByteArrayInputStream(content.getBytes(UTF_8)) { override def close() = closed = true }
      // The ndjson line is a JSON array, not an object, and the csv header has an empty second
      // column name.
      assertThrows(classOf[IllegalArgumentException], () => formats.DelimitedRows.read(source, format))
      assertTrue(closed, format)
