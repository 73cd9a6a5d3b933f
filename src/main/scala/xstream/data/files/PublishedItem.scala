/*
 * Models items published into a dataset, each either a folder or a data item whose source is a
 * file or an SQL source/table pair, and enforces those shapes at construction. A file item may
 * carry a cached record count keyed to the file's size and modification time, and FileDatasets
 * wraps a list of items as a "mixed" dataset definition.
 */
package xstream.data.files

import java.nio.file.Path
import java.nio.file.attribute.{BasicFileAttributes, FileTime}

import xstream.data.{DatasetDefinition, FileOptions, LogicalPath}

import scala.jdk.CollectionConverters._

case class FileRecordCount(value: Long, size: Long, modified: FileTime) {
  require(value >= 0 && size >= 0, "file count and size must be nonnegative")
  // The cached count is still valid while the file's size and modification time are unchanged.
  def matches(attributes: BasicFileAttributes): Boolean =
    size == attributes.size && modified == attributes.lastModifiedTime
}

case class PublishedItem(
    path: String,
    file: Option[Path] = None,
    sql: Option[String] = None,
    table: Option[String] = None,
    kind: String = "data",
    options: FileOptions = FileOptions(),
    recordCount: Option[FileRecordCount] = None,
    fileRoot: Option[Path] = None
) {
  LogicalPath.validate(path)
  // Counts are allowed only on file-backed data items, so an SQL-backed data item or a folder
  // given a count fails construction.
  require(recordCount.isEmpty || (file.isDefined && kind == "data"), "published counts require a file data source")
  require(path != "/", "root folder is implicit")
  require(kind == "data" || kind == "folder", "unknown item kind")
  // A data item needs exactly one source shape, either a file alone or sql and table together, so
  // sql without a table fails.
  require(
    if (kind == "folder") file.isEmpty && sql.isEmpty && table.isEmpty
    else (file.isDefined && sql.isEmpty && table.isEmpty) || (file.isEmpty && sql.isDefined && table.isDefined),
    "data requires a file or sql source/table mapping; folders have no source"
  )
}

object FileDatasets {
  def mixed(items: Seq[PublishedItem]): DatasetDefinition =
    // The items are handed over as a Java list under the "bindings" key.
    DatasetDefinition("mixed", Map("bindings" -> items.asJava))
}
