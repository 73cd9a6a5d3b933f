package xstream.data.formats

import xstream.data.*
import com.fasterxml.jackson.databind.JsonNode
import org.apache.commons.csv.CSVFormat
import java.nio.charset.StandardCharsets
import java.io.{BufferedReader, InputStreamReader}
import scala.jdk.CollectionConverters.*
import scala.util.chaining.*

object DelimitedRows:

  private val mapper = Data.mapper

  def read(p: ByteSource, format: String): Records.Rows = format match
    case "ndjson" =>
      new Records.Rows:
        private val reader = new BufferedReader(InputStreamReader(p.open(() => ()), StandardCharsets.UTF_8))
        // Whitespace-only lines are skipped, including trailing ones.
        private val lines = Iterator.continually(reader.readLine()).takeWhile(_ != null).filter(_.trim.nonEmpty).buffered
        // The first non-blank line fixes column names and order; head only peeks, so that line is
        // still returned as a row. An empty file gives no names. A malformed first line closes the
        // reader, since the caller gets no object to close.
        val names =
          try if lines.hasNext then parse(lines.head).fieldNames().asScala.toSeq else Seq.empty
          catch { case error: Throwable => reader.close(); throw error }
        val iterator = lines.map { line =>
          val n = parse(line)
          // every line must carry exactly the field set of the first line
          require(n.fieldNames().asScala.toSet == names.toSet, "SCHEMA_CONFLICT: JSON fields changed")
          names.map { k =>
            val v = n.get(k)
            if v.isNull then null
            else if v.isBoolean then v.booleanValue()
            else if v.isIntegralNumber then v.longValue()
            else if v.isFloatingPointNumber then v.doubleValue()
            else if v.isTextual then v.textValue()
            else throw IllegalArgumentException("nested JSON is unsupported")
          }
        }
        private def parse(s: String): JsonNode =
          val n = mapper.readTree(s)
          require(n.isObject, "JSON must be newline-delimited objects")
          n
        def close(): Unit = reader.close()
    case "csv" =>
      new Records.Rows:
        private val reader = new BufferedReader(InputStreamReader(p.open(() => ()), StandardCharsets.UTF_8))
        // The first record is the header and is not returned as a row. A malformed header closes
        // the reader, since the caller gets no object to close.
        private val parser =
          try CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).get().parse(reader)
          catch { case error: Throwable => reader.close(); throw error }
        val names = parser.getHeaderNames.asScala.toSeq
        val iterator = parser.iterator().asScala.map { row =>
          require(row.size() == names.size, "SCHEMA_CONFLICT: CSV column count")
          // Empty cells become null, so an empty string cannot be told apart from a missing value.
          names.map(n => row.get(n).pipe(v => if v.isEmpty then null else v))
        }
        def close(): Unit = parser.close()
    case _ => throw IllegalArgumentException("delimited records require csv or ndjson")
