/*
 * Streams the rows of one sheet of an .xls or .xlsx workbook as a header of column names followed
 * by data rows. A background thread checks the file's content to pick POI's SAX reader for xlsx or
 * its HSSF record listener for xls, and hands each sheet row to emit as a sparse map from column
 * to value. emit turns the configured header row into unique names and later non-empty rows into
 * dense vectors, which pass through a bounded queue to the consumer. The consumer reads the names
 * in the constructor, then rows through the iterator; close() stops the worker.
 */
package xstream.data.excel

import java.nio.file.Path
import java.util.concurrent.ArrayBlockingQueue

import scala.collection.mutable
import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

import org.apache.poi.hssf.eventusermodel.{HSSFEventFactory, HSSFListener, HSSFRequest}
import org.apache.poi.hssf.record.{BlankRecord, BOFRecord, BoolErrRecord, BoundSheetRecord, EOFRecord, FormulaRecord, LabelRecord, LabelSSTRecord, MulBlankRecord, MulRKRecord, NumberRecord, RKRecord, Record, SSTRecord, StringRecord}
import org.apache.poi.openxml4j.opc.{OPCPackage, PackageAccess}
import org.apache.poi.poifs.filesystem.{FileMagic, POIFSFileSystem}
import org.apache.poi.ss.util.CellReference
import org.apache.poi.util.XMLHelper
import org.apache.poi.xssf.eventusermodel.XSSFReader
import org.xml.sax.{Attributes, InputSource}
import org.xml.sax.helpers.DefaultHandler

import xstream.data._

class ExcelFormat extends FormatHandler {
  /**
   * Producer and consumer share the queue: Right(Some(v)) carries the header or a row, Right(None)
   * marks the end, and Left carries a failure that is rethrown on the consumer's thread.
   */
  private class ExcelRows(path: Path, options: FileOptions) extends Records.Rows {
    private val queue = new ArrayBlockingQueue[Either[Throwable, Option[Vector[Any]]]](16)
    /**
     * Volatile because close() writes it on the consumer's thread while the worker reads it.
     */
    @volatile private var stopped = false

    // A bounded queue keeps memory flat. Interrupt lets close() unblock put().
    private def send(value: Either[Throwable, Option[Vector[Any]]]): Unit =
      // A thrown InterruptedException unwinds the parser and is swallowed at the worker's top
      // level.
      if (!stopped && !Thread.currentThread().isInterrupted) queue.put(value)
      else throw new InterruptedException()

    /**
     * An interruption here is ignored, so a worker failing during close() exits quietly.
     */
    private def sendError(error: FormatFailure): Unit =
      try if (!stopped) send(Left(error)) catch { case _: InterruptedException => () }

    private val worker = new Thread(
      new Runnable {
        def run(): Unit = {
          var names: Vector[String] = null
          var count = 0
          // index is zero-based while header_row is one-based, so with header_row 2 the row at
          // index 1 is the header.
          def emit(index: Int, cells: Map[Int, Any]): Unit = {
            if (stopped || Thread.currentThread().isInterrupted) throw new InterruptedException()
            if (index + 1 == headerRow(options)) {
              if (cells.isEmpty) throw new FormatFailure("Excel header row is empty.")
              // The width comes from the highest header column present: header cells at columns 0
              // and 3 give count 4, with columns 1 and 2 named column_2 and column_3.
              count = cells.keys.max + 1
              val seen = mutable.Set.empty[String]
              names = (0 until count).map { col =>
                val base = Option(cells.getOrElse(col, null)).map(_.toString.trim).filter(_.nonEmpty)
                  .getOrElse(s"column_${col + 1}")
                var name = base
                var suffix = 2
                // Repeated names get numbered suffixes, so id, id, id becomes id, id_2, id_3.
                while (!seen.add(name)) { name = s"${base}_$suffix"; suffix += 1 }
                name
              }.toVector
              send(Right(Some(names)))
            } else if (index + 1 > headerRow(options) && cells.values.exists(_ != null)) {
              if (names == null) throw new FormatFailure("Excel header row was not found.")
              // Null cells past the header width are tolerated; only real values there fail.
              if (cells.exists { case (col, value) => col >= count && value != null })
                throw new FormatFailure("Excel data extends beyond the header columns.")
              // Missing columns are filled with null, so every row has exactly count entries.
              send(Right(Some((0 until count).map(col => cells.getOrElse(col, null)).toVector)))
            }
          }
          try {
            // The type is decided by the file's signature bytes, not its extension.
            FileMagic.valueOf(path.toFile) match {
              case FileMagic.OLE2 => readXls(path, options, emit)
              case FileMagic.OOXML => readXlsx(path, options, emit)
              case _ => throw new FormatFailure("Invalid Excel workbook.")
            }
            // Fails when the sheet ends before the header row is reached.
            if (names == null) throw new FormatFailure("Excel header row was not found.")
            send(Right(None))
          } catch {
            // Interruption means close() was called, so the worker ends without sending anything.
            case _: InterruptedException => ()
            case error: FormatFailure => sendError(error)
            // Any other failure is replaced by a generic message; the original exception is not
            // passed on.
            case NonFatal(_) => sendError(new FormatFailure(
              "Unable to read Excel workbook. Check the file and sheet configuration."))
          }
        }
      },
      "dacp-excel-reader")
    // A daemon thread does not keep the JVM alive if a reader is never closed.
    worker.setDaemon(true)
    worker.start()

    /**
     * Blocks until the worker's first message. That is the header, because emit rejects data rows
     * before names is set. On failure the reader is closed before rethrowing.
     */
    val names: Seq[String] =
      try nextMessage().getOrElse(throw new FormatFailure("Excel header row was not found.")).map(_.toString)
      catch { case error: Throwable => close(); throw error }

    val iterator: Iterator[Seq[Any]] = new Iterator[Seq[Any]] {
      // null means no message has been fetched yet, Some holds a fetched row, and None means the
      // end.
      private var current: Option[Vector[Any]] = null
      private var done = false
      def hasNext: Boolean = {
        // Fetching only when nothing is buffered makes repeated hasNext calls take a single
        // message, and done stays set after the end.
        if (current == null && !done) {
          current = nextMessage()
          done = current.isEmpty
        }
        !done
      }
      def next(): Seq[Any] =
        if (hasNext) { val row = current.get; current = null; row }
        else throw new NoSuchElementException
    }

    /**
     * Blocks until the worker sends. A failure closes the reader first, so the worker is stopped
     * before the error reaches the caller.
     */
    private def nextMessage(): Option[Vector[Any]] = queue.take() match {
      case Right(value) => value
      case Left(error) => close(); throw error
    }

    def close(): Unit = {
      // The flag is set before the interrupt, so a send woken from a blocked put sees stopped and
      // throws instead of putting again.
      stopped = true
      worker.interrupt()
      // The wait is bounded to one second, and the worker thread never joins itself.
      if (Thread.currentThread() != worker) worker.join(1000)
    }
  }

  val id = "excel"
  val extensions = Set("xls", "xlsx")
  override val records = true

  /**
   * Only the sheet and header_row keys are accepted; calling headerRow applies its checks.
   */
  override def validateOptions(options: FileOptions): Unit = {
    require(options.parameters.keySet.subsetOf(Set("sheet", "header_row")),
      "unknown Excel reader parameter")
    require(options.parameters.get("sheet").forall(_.isInstanceOf[String]),
      "sheet must be a string")
    headerRow(options)
  }

  private def sheet(options: FileOptions): Option[String] =
    options.parameters.get("sheet").map(_.toString)

  private def headerRow(options: FileOptions): Int = {
    val raw = options.parameters.getOrElse("header_row", 1)
    // The value must be a Number whose text is only digits: 2 passes, while 2.0 and -1 are
    // rejected; 0 passes here and fails at the next check.
    require(raw.isInstanceOf[Number] && raw.toString.matches("[0-9]+"),
      "header_row must be a positive integer")
    val value = raw.toString.toInt
    require(value > 0, "header_row must be positive")
    value
  }

  override def rows(source: ByteSource, options: FileOptions): Records.Rows = {
    validateOptions(options)
    // POI reads from a file path, so the source is first written to a local copy.
    val local = ByteSource.materialize(source, () => ())
    // If the reader fails to start, for example with no header row, the local copy is released
    // before rethrowing.
    try {
      val reader = new ExcelRows(local.path, options)
      new Records.Rows {
        val names = reader.names
        val iterator = reader.iterator
        // The reader is stopped before its local file is released.
        def close(): Unit = try reader.close() finally local.close()
      }
    } catch { case error: Throwable => local.close(); throw error }
  }

  // Choose exactly one sheet before emitting rows.
  private def select(names: Seq[String], options: FileOptions): String =
    // A configured name must match exactly; without one, only a single-sheet workbook is accepted.
    sheet(options) match {
      case Some(name) if names.contains(name) => name
      case Some(_) => throw new FormatFailure("Configured Excel sheet was not found.")
      case None if names.size == 1 => names.head
      case None => throw new FormatFailure(
        "Excel workbooks with multiple sheets require a configured sheet.")
    }

  /**
   * Whole values become Long and others stay Double: "3.0" gives 3 and "2.5" gives 2.5.
   */
  private def number(value: String): Any = {
    val n = value.toDouble
    // The upper bound is strict because Long.MaxValue as a double rounds up to 2^63, which is past
    // the Long range.
    if (n.isWhole && n >= Long.MinValue && n < Long.MaxValue) n.toLong else n
  }

  private def readXlsx(
      path: Path,
      options: FileOptions,
      emit: (Int, Map[Int, Any]) => Unit): Unit = {
    val pkg = OPCPackage.open(path.toFile, PackageAccess.READ)
    try {
      val reader = new XSSFReader(pkg)
      val names = mutable.ArrayBuffer.empty[String]
      val workbook = reader.getWorkbookData
      try {
        // The first pass reads only the workbook part, collecting sheet names in document order
        // for select.
        val parser = XMLHelper.newXMLReader()
        parser.setContentHandler(new DefaultHandler {
          override def startElement(uri: String, local: String, q: String, a: Attributes): Unit =
            if (local == "sheet") names += a.getValue("name")
        })
        parser.parse(new InputSource(workbook))
      } finally workbook.close()
      val selected = select(names.toSeq, options)
      val strings = reader.getSharedStringsTable
      val sheets = reader.getSheetsData.asInstanceOf[XSSFReader.SheetIterator]
      var found = false
      // Sheet parts are scanned until the selected name is found; each stream is closed whether or
      // not it was read.
      while (sheets.hasNext && !found) {
        val in = sheets.next()
        try if (sheets.getSheetName == selected) {
          found = true
          val parser = XMLHelper.newXMLReader()
          parser.setContentHandler(new DefaultHandler {
            // Starting at -1 makes a first row without an r attribute land at index 0.
            private var row = -1
            private var column = 0
            private var cellType = ""
            private var collecting = false
            private var text = new StringBuilder
            private val cells = mutable.Map.empty[Int, Any]
            override def startElement(uri: String, local: String, q: String, a: Attributes): Unit = {
              if (Thread.currentThread().isInterrupted) throw new InterruptedException()
              local match {
                case "row" =>
                  // r holds the one-based row number, so r="5" gives index 4; when it is absent,
                  // the row follows the previous one.
                  row = Option(a.getValue("r")).map(_.toInt - 1).getOrElse(row + 1)
                  cells.clear()
                  // Reset to -1 so a first cell without r lands in column 0.
                  column = -1
                case "c" =>
                  // r is optional too. When it is absent, the cell follows the previous one in its row.
                  column = Option(a.getValue("r")).map(new CellReference(_).getCol.toInt).getOrElse(column + 1)
                  cellType = Option(a.getValue("t")).getOrElse("")
                  text = new StringBuilder
                // Every t element's text is appended, so an inline string split into several runs
                // is joined.
                case "v" | "t" => collecting = true
                case _ =>
              }
            }
            override def characters(ch: Array[Char], start: Int, length: Int): Unit =
              if (collecting) text.appendAll(ch, start, length)
            override def endElement(uri: String, local: String, q: String): Unit =
              local match {
                case "v" | "t" => collecting = false
                case "c" =>
                  val raw = text.toString
                  // An empty value gives null. Shared strings are looked up by index, booleans are
                  // "1" or "0", date cells keep their text, and untyped or numeric cells go
                  // through number.
                  cells(column) = if (raw.isEmpty) null else cellType match {
                    case "s" => strings.getItemAt(raw.toInt).getString
                    case "inlineStr" | "str" => raw
                    case "b" => raw == "1"
                    case "e" => throw new FormatFailure("Excel contains a cell error.")
                    case "d" => raw
                    case _ => number(raw)
                  }
                // emit gets an immutable snapshot because cells is cleared when the next row
                // starts.
                case "row" => emit(row, cells.toMap)
                case _ => ()
              }
          })
          parser.parse(new InputSource(in))
        } finally in.close()
      }
    } finally pkg.close()
  }

  private def readXls(
      path: Path,
      options: FileOptions,
      emit: (Int, Map[Int, Any]) => Unit): Unit = {
    // The file system is opened read-only.
    val fs = new POIFSFileSystem(path.toFile, true)
    try {
      val bounds = mutable.ArrayBuffer.empty[BoundSheetRecord]
      var strings: SSTRecord = null
      var sheet = -1
      // Substreams begun and not yet ended: a sheet's own BOF comes when none is open, while an
      // embedded chart's BOF comes inside its sheet.
      var open = 0
      var selected = ""
      var active = false
      var row = -1
      // Column of a formula whose cached string arrives in the next StringRecord.
      var pendingString = -1
      val cells = mutable.Map.empty[Int, Any]
      // A buffered row is emitted when a record for another row arrives, at the active sheet's
      // EOF, and once more after the whole stream.
      def flush(): Unit = if (row >= 0) { emit(row, cells.toMap); cells.clear(); row = -1 }
      def cell(r: Int, c: Int, value: Any): Unit = {
        // Each row's records are expected to follow one another; a row that reappears later is
        // emitted again as a separate row.
        if (row != r) { flush(); row = r }
        cells(c) = value
      }
      val request = new HSSFRequest
      request.addListenerForAllRecords(new HSSFListener {
      def processRecord(record: Record): Unit = {
        if (Thread.currentThread().isInterrupted) throw new InterruptedException()
        // The counter changes before the match below, so a sheet's own BOF is seen with open equal
        // to 1.
        record match { case _: BOFRecord => open += 1; case _: EOFRecord => open -= 1; case _ => () }
        record match {
          case bound: BoundSheetRecord => bounds += bound
          case table: SSTRecord => strings = table
          // The workbook globals BOF also arrives at depth 1 and is excluded by its type.
          case bof: BOFRecord if open == 1 && bof.getType != BOFRecord.TYPE_WORKBOOK =>
            // The sheet is chosen once, at the first sheet, from the bound sheets seen by then.
            if (selected.isEmpty) selected = select(bounds.map(_.getSheetname).toSeq, options)
            sheet += 1
            // The nth sheet BOF, chart sheets included, is matched to the nth bound sheet in stream
            // position order; only a worksheet is read.
            val ordered = BoundSheetRecord.orderByBofPosition(bounds.asJava)
            // Chart and macro sheets take part in the count but are never active.
            active = bof.getType == BOFRecord.TYPE_WORKSHEET && sheet < ordered.length && ordered(sheet).getSheetname == selected
          case _: EOFRecord if active => flush(); active = false
          // Once a case reaches here, records outside the selected sheet are ignored; bound sheets
          // and the string table are handled above regardless.
          case _ if !active => ()
          case n: NumberRecord => cell(n.getRow, n.getColumn, number(n.getValue.toString))
          case rk: RKRecord => cell(rk.getRow, rk.getColumn, number(rk.getRKNumber.toString))
          case mul: MulRKRecord => for (i <- 0 until mul.getNumColumns)
            cell(mul.getRow, mul.getFirstColumn + i, number(mul.getRKNumberAt(i).toString))
          case label: LabelSSTRecord => cell(label.getRow, label.getColumn,
            strings.getString(label.getSSTIndex).getString)
          case label: LabelRecord => cell(label.getRow, label.getColumn, label.getValue)
          case b: BoolErrRecord if b.isBoolean => cell(b.getRow, b.getColumn, b.getBooleanValue)
          case _: BoolErrRecord => throw new FormatFailure("Excel contains a cell error.")
          // The cell holds null until the following StringRecord provides the cached text.
          case f: FormulaRecord if f.hasCachedResultString =>
            cell(f.getRow, f.getColumn, null); pendingString = f.getColumn
          // cached result type codes: 3 blank, 4 boolean, 5 error
          case f: FormulaRecord if f.getCachedResultType == 3 =>
            cell(f.getRow, f.getColumn, null)
          case f: FormulaRecord if f.getCachedResultType == 4 =>
            cell(f.getRow, f.getColumn, f.getCachedBooleanValue)
          case f: FormulaRecord if f.getCachedResultType == 5 =>
            throw new FormatFailure("Excel contains a cell error.")
          case f: FormulaRecord => cell(f.getRow, f.getColumn, number(f.getValue.toString))
          // A StringRecord has no row or column of its own, so it writes straight into the
          // buffered row at the remembered column.
          case s: StringRecord if pendingString >= 0 =>
            cells(pendingString) = s.getString; pendingString = -1
          case blank: BlankRecord => cell(blank.getRow, blank.getColumn, null)
          case blank: MulBlankRecord => for (c <- blank.getFirstColumn to blank.getLastColumn)
            cell(blank.getRow, c, null)
          case _ => ()
        }
      }
      })
      // Records are delivered to the listener synchronously on this thread, in stream order.
      new HSSFEventFactory().processWorkbookEvents(request, fs)
      flush()
    } finally fs.close()
  }
}
