package xstream.data

import scala.util.control.NonFatal

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.{DeserializationFeature, ObjectMapper, ObjectReader}

/** Validates and creates durable dataset description JSON text. */
object DatasetDescriptions {
  /**
   * Duplicate keys, such as two "title" fields, fail parsing instead of letting the last value
   * win.
   */
  private val mapper: ObjectMapper = new ObjectMapper().enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION)
  /**
   * Rejects text after the first JSON value, such as two concatenated objects.
   */
  private val reader: ObjectReader = mapper.reader().`with`(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)

  /** Returns a valid object with the given title and an empty description. */
  def default(title: String = "Dataset"): String =
    mapper.writeValueAsString(mapper.createObjectNode().put("title", title).put("description", ""))

  /** Rejects malformed, oversized, or incomplete dataset description JSON. */
  def validate(value: String): Unit = {
    // The limit counts UTF-16 chars, not bytes, and is checked before any parsing.
    require(value != null && value.length <= 32768, "dataset description must be JSON object text of at most 32768 characters")
    // Every parse failure becomes an IllegalArgumentException, without the parser's own message.
    val node = try reader.readTree(value) catch {
      case NonFatal(_) => throw new IllegalArgumentException("dataset description must be valid JSON object text")
    }
    // Rejects arrays, scalars and a null result.
    require(node != null && node.isObject, "dataset description must be a JSON object")
    // A missing field reads as a non-text node, so it fails. A whitespace-only title also fails.
    require(node.path("title").isTextual && node.path("title").asText.trim.nonEmpty, "dataset description requires a nonempty string title")
    require(node.path("description").isTextual, "dataset description requires a string description")
  }
}
