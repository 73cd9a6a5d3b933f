/*
 * Holds an optional format name, optional column schema and reader parameters, and rejects at
 * construction any schema whose column names are absent, empty or repeated.
 */
package xstream.data

import org.apache.arrow.vector.types.pojo.Schema

import scala.jdk.CollectionConverters._

/** Options shared by file-backed providers. */
case class FileOptions(
  format: Option[String] = None,
  columns: Option[Schema] = None,
  parameters: Map[String, Object] = Map.empty
) {
  columns.foreach { schema =>
    val names = schema.getFields().asScala.map(_.getName)
    require(
      names.nonEmpty && names.forall(_.nonEmpty) && names.distinct.size == names.size,
      "schema requires unique nonempty column names"
    )
  }

  /**
   * Prints neither the schema nor the parameter map.
   */
  override def toString: String = "FileOptions(<private settings>)"
}
