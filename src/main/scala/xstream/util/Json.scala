package xstream.util

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.fasterxml.jackson.databind.node.ObjectNode
import java.nio.file.Path
import java.util.UUID
import scala.jdk.CollectionConverters.*
import xstream.data.Data
import xstream.operator.DependencyEnvironments

/** JSON helpers shared by the engine, the runner and operator inference. */
object Json:
  val mapper: ObjectMapper = Data.mapper

  def obj(): ObjectNode = mapper.createObjectNode()

  /** Epoch milliseconds. */
  def now: Long = System.currentTimeMillis

  def uuid: String = UUID.randomUUID.toString

  /** A record id: letters, digits, '_' and '-' only, so it stays one path segment. */
  def id(s: String): String =
    if s == null || !s.matches("[A-Za-z0-9_-]+") then throw IllegalArgumentException(s"invalid id: $s")
    s

  /** An object holding every required key and no key outside required and allowed. */
  def fields(n: JsonNode, required: Set[String], allowed: Set[String] = Set.empty): Unit =
    require(n != null && n.isObject, "expected an object")
    val keys = n.fieldNames.asScala.toSet
    required.foreach(k => require(keys(k), s"missing key: $k"))
    keys.foreach(k => require(required(k) || allowed(k), s"unknown key: $k"))

  /** An integral value in [min, max]; the error names the key. */
  def number(n: JsonNode, key: String, min: Long, max: Long): Long =
    val x = n.get(key)
    require(x != null && x.isIntegralNumber && x.canConvertToLong, s"$key must be an integer")
    require(x.longValue >= min && x.longValue <= max, s"$key must be between $min and $max")
    x.longValue

  def locked[T](file: Path)(f: => T): T = DependencyEnvironments.locked(file)(f)
