/*
 * Turns a job's optional operators mapping into inline operator definitions keyed by name, failing
 * with IllegalArgumentException from require on the first malformed entry.
 */
package xstream.execution

import com.fasterxml.jackson.databind.JsonNode
import scala.jdk.CollectionConverters.*
import xstream.operator.{OperatorRole, OutputViews}

object InlineOperators:

  def definitions(job: JsonNode): Map[String, InlineOperator] =
    // A job without the key yields an empty map rather than an error.
    if !job.has("operators") then Map.empty
    else
      val definitions = job.get("operators")
      require(
        definitions.isObject && definitions.size <= 64,
        "operators must be a mapping of at most 64 inline definitions"
      )
      definitions
        .fields()
        .asScala
        .map { entry =>
          // Names start with a letter or underscore and run to at most 128 characters in all.
          require(
            entry.getKey.matches("[A-Za-z_][A-Za-z0-9_-]{0,127}"),
            "invalid inline operator name"
          )
          val d = entry.getValue
          require(
            d.isObject && d.path("type").isTextual &&
              d.path("type").asText.matches("[a-z][a-z0-9_-]*"),
            "inline operator requires a type"
          )
          require(
            d.path("runtime").isTextual &&
              d.path("runtime").asText.matches("[A-Za-z_][A-Za-z0-9_.-]{0,127}"),
            "inline operator requires a named runtime"
          )
          val role = OperatorRole.read(d)
          OperatorRole.validateInputs(role, d.path("inputs"))
          OutputViews.validate(d)
          // Each definition is deep-copied, so later edits to the job tree do not reach the stored
          // operator.
          entry.getKey -> InlineOperator(entry.getKey, d.deepCopy())
        }
        .toMap
