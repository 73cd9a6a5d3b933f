/*
 * Format handlers keyed by id and file extensions; only the delimited ones read records, passing
 * their id to DelimitedRows to choose a parser.
 */
package xstream.data.formats

import xstream.data._

class DelimitedFormat(
  val id: String,
  val extensions: Set[String]
) extends FormatHandler:
  override val records = true
  /**
   * The id must be csv or ndjson, otherwise reading throws.
   */
  override def rows(path: ByteSource, options: FileOptions) = DelimitedRows.read(path, id)

class CsvFormat extends DelimitedFormat("csv", Set("csv"))
class NdjsonFormat extends DelimitedFormat("ndjson", Set("jsonl", "ndjson"))

class JsonFormat extends FormatHandler:
  val id = "json"
  val extensions = Set("json")

class BinaryFormat extends FormatHandler:
  val id = "bin"
  val extensions = Set.empty[String]
