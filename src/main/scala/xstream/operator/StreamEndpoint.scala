/*
 * Reads a small JSON endpoint program and returns its operation, which must be one of the two
 * named operations and equal the expected entrypoint.
 */
package xstream.operator

import java.nio.file.{Files, Path}

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.ObjectMapper
import scala.jdk.CollectionConverters.*

object StreamEndpoint:
  val CatalogRead = "catalog.read"
  val ClientReceive = "client.receive"
  private val mapper = new ObjectMapper()

  def read(path: Path, entrypoint: String): String =
    // The file must be a regular file of at most 4096 bytes, checked before any parsing.
    require(Files.isRegularFile(path) && Files.size(path) <= 4096, "invalid stream endpoint program")
    val parser = mapper.getFactory.createParser(path.toFile)
    // A repeated key fails the parse instead of the later value replacing the earlier one.
    parser.enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION)
    val value =
      try
        val v = mapper.readTree[com.fasterxml.jackson.databind.JsonNode](parser)
        // Any token after the first value, such as a second object, is rejected.
        require(parser.nextToken == null, "trailing stream endpoint content")
        v
      finally parser.close()
    // The object must have exactly these two fields, with no extras and none missing.
    require(value != null && value.isObject && value.fieldNames.asScala.toSet == Set("api_version", "operation"),
      "invalid stream endpoint fields")
    require(value.path("api_version").isIntegralNumber && value.path("api_version").asInt == 1,
      "unsupported stream endpoint program")
    val operation = value.path("operation").asText
    require(Set(CatalogRead, ClientReceive)(operation) && operation == entrypoint,
      "stream endpoint operation mismatch")
    operation
