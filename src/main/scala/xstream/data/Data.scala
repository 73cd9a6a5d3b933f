/*
 * Holds one shared Jackson mapper and deletes a tree by removing walked paths in reverse order, so
 * children go before their parents.
 */
package xstream.data

import com.fasterxml.jackson.databind.ObjectMapper
import scala.jdk.CollectionConverters.*
import java.nio.file.{Files, Path}

object Data:
  val mapper = new ObjectMapper()

  def deleteTree(p: Path): Unit = if Files.exists(p) then
    val s = Files.walk(p)
    try s.iterator.asScala.toSeq.reverse.foreach(Files.deleteIfExists(_))
    finally s.close()
