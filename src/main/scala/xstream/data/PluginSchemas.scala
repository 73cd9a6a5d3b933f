/*
 * Defines a one-column Arrow schema: a nullable binary field named data.
 */
package xstream.data

import org.apache.arrow.vector.types.pojo.{ArrowType, Field, FieldType, Schema}

import scala.jdk.CollectionConverters._

object PluginSchemas {
  val bytes = new Schema(List(new Field("data", FieldType.nullable(new ArrowType.Binary()), null)).asJava)
}
