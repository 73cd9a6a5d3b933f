/*
 * Reads and writes the small JSON descriptors that scientific data views use, all built with the
 * shared Jackson mapper. Each reader checks its input with require, so bad input throws
 * IllegalArgumentException instead of yielding a partial value. Writers mirror readers: section,
 * encoding and base each have a parser and a builder, and put and addAttrs are the inverses of
 * longs and attrs.
 */
package xstream.data.scientific

import xstream.data.*
import xstream.data.Data.mapper
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.nio.*
import scala.jdk.CollectionConverters.*

private[scientific] object Json:
  def obj(): ObjectNode = mapper.createObjectNode()

  /**
   * Rejects null, non-objects and any key outside allowed; an empty object passes.
   */
  def fields(n: JsonNode, allowed: Set[String]): Unit =
    require(
      n != null && n.isObject && n.fieldNames.asScala.forall(allowed),
      "invalid view selection"
    )

  /**
   * A missing key, a fraction such as 1.5 and a numeric string all fail here.
   */
  def number(n: JsonNode, key: String): Long =
    val x = n.get(key)
    // canConvertToLong rejects integers outside the 64-bit range, so longValue below never wraps.
    require(x != null && x.isIntegralNumber && x.canConvertToLong, s"expected integer: $key")
    x.longValue

  /**
   * Every element must be an integer that fits a Long, and an empty array gives an empty vector.
   */
  def longs(n: JsonNode, key: String): Vector[Long] =
    val x = n.get(key)
    require(x != null && x.isArray, s"expected array: $key")
    x.elements.asScala.map { v =>
      require(v.isIntegralNumber && v.canConvertToLong, "expected integer array")
      v.longValue
    }.toVector

  def put(n: ObjectNode, key: String, values: Iterable[Long]): Unit =
    val a = n.putArray(key)
    values.foreach(a.add)

  /**
   * A missing attributes key gives an empty map, but an attributes value that is present and not
   * an object throws.
   */
  def attrs(n: JsonNode): Map[String, JsonNode] =
    Option(n.get("attributes")).map { x =>
      require(x.isObject, "invalid attributes")
      x.fields.asScala.map(e => e.getKey -> e.getValue).toMap
    }.getOrElse(Map.empty)

  def addAttrs(n: ObjectNode, attrs: Map[String, JsonNode]): Unit =
    val a = n.putObject("attributes")
    attrs.foreach { case (k, v) => a.set[JsonNode](k, v) }

  /**
   * Only byte_order is checked here, and data_type passes through as whatever text the node holds.
   */
  def encoding(n: JsonNode): NumericEncoding =
    val order = n.path("byte_order").asText
    // A missing or misspelled byte_order fails here rather than defaulting to an order.
    require(Set("little", "big")(order), "invalid byte order")
    NumericEncoding(
      n.path("data_type").asText,
      if order == "little" then ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN
    )

  def addEncoding(n: ObjectNode, e: NumericEncoding): Unit =
    n.put("data_type", e.dataType)
    n.put("byte_order", if e.byteOrder == ByteOrder.LITTLE_ENDIAN then "little" else "big")

  def bytes(b: ByteBuffer): Array[Byte] =
    require(b.remaining <= DataViewSupports.MaxBlockBytes, "data block too large")
    val out = new Array[Byte](b.remaining)
    // Reads from a duplicate so the caller's buffer position is left as it was.
    b.duplicate.get(out)
    out

  /**
   * A missing version reads as 0 through asInt, so it fails the check just as a wrong version
   * does.
   */
  def base(n: JsonNode, view: String): Unit =
    require(
      n.path("version").asInt == 1 &&
        n.path("view").asText == view,
      "unsupported view descriptor"
    )

  def base(view: String): ObjectNode = obj().put("version", 1).put("view", view)

  /**
   * If stride is absent, it is 1 on every axis, so shape [4, 5] gives stride [1, 1], and the
   * lengths of origin and stride are not checked against shape here.
   */
  def section(n: JsonNode): ArraySection =
    fields(n, Set("origin", "shape", "stride"))
    val shape = longs(n, "shape")
    ArraySection(
      longs(n, "origin"),
      shape,
      if n.has("stride") then longs(n, "stride") else Vector.fill(shape.size)(1L)
    )

  /**
   * The builder always writes stride, so a parsed-then-written section carries its stride
   * explicitly even where the input left it to the default.
   */
  def section(s: ArraySection): ObjectNode =
    val n = obj()
    put(n, "origin", s.origin)
    put(n, "shape", s.shape)
    put(n, "stride", s.stride)
    n
