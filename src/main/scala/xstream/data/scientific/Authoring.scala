/*
 * Helpers for scientific views: schema wraps property definitions into a closed JSON Schema
 * object, and numeric decodes the raw bytes of a named numeric type into a JSON array of at most
 * max values.
 */
package xstream.data.scientific

import xstream.data.*
import xstream.data.Data.mapper
import com.fasterxml.jackson.databind.JsonNode
import java.nio.ByteBuffer
import java.math.BigInteger

private[scientific] object Authoring:
  val integer: String = """{"type":"integer","minimum":0}"""

  /**
   * The text is spliced in before parsing, so it must be valid JSON object members;
   * additionalProperties false rejects any field not listed.
   */
  def schema(properties: String): JsonNode =
    mapper.readTree(
      """{"type":"object","properties":{REPLACE},"additionalProperties":false}"""
        .replace("REPLACE", properties)
    )

  def numeric(buffer: ByteBuffer, e: NumericEncoding, max: Int): JsonNode =
    val a = mapper.createArrayNode
    // Reading from a duplicate leaves the caller's buffer position untouched while applying the
    // encoding's byte order.
    val b = buffer.duplicate.order(e.byteOrder)
    var count = 0
    while b.hasRemaining && count < max do e.dataType match
      case "uint16" =>
        // Masking turns the signed short into its unsigned value, e.g. -1 becomes 65535.
        a.add(b.getShort & 0xffff)
        count += 1
      case "uint32" =>
        a.add(Integer.toUnsignedLong(b.getInt))
        count += 1
      case "uint64" =>
        // Values above Long.MaxValue need BigInteger, and the unsigned string keeps them exact.
        a.add(BigInteger(java.lang.Long.toUnsignedString(b.getLong)))
        count += 1
      // non-finite values have no JSON number form, so they are written as text
      case "float32" =>
        val v = b.getFloat
        if v.isNaN || v.isInfinite then a.add(v.toString) else a.add(v)
        count += 1
      case "float64" =>
        val v = b.getDouble
        if v.isNaN || v.isInfinite then a.add(v.toString) else a.add(v)
        count += 1
      case "int8" =>
        a.add(b.get.toInt)
        count += 1
      case "int16" =>
        a.add(b.getShort.toInt)
        count += 1
      case "int32" =>
        a.add(b.getInt)
        count += 1
      case "int64" =>
        a.add(b.getLong)
        count += 1
      case "uint8" =>
        a.add(b.get & 0xff)
        count += 1
    a
