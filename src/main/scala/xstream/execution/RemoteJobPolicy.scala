/*
 * Rejects jobs unfit for a remote server: a top-level operators mapping, or any step whose
 * operator is not text with exactly one @ between two non-empty names, fails with the shared
 * Message.
 */
package xstream.execution

import com.fasterxml.jackson.databind.JsonNode
import scala.jdk.CollectionConverters.*
import xstream.util.YamlDocument

object RemoteJobPolicy:
  val Message =
    "Jobs containing inline definitions or local/source operators cannot be submitted to a remote DACP or Union server; publish the operators first"

  def validateYaml(yaml: String): Unit = validate(YamlDocument.parse(yaml))

  def validate(job: JsonNode): Unit =
    require(job.isObject, "job must be a mapping")
    require(!job.has("operators"), Message)
    // A job with no steps key passes this check, since the missing node has no elements.
    job
      .path("steps")
      .elements()
      .asScala
      .foreach: step =>
        require(
          step.path("operator").isTextual &&
            step.path("operator").asText.matches("[A-Za-z0-9_-][A-Za-z0-9_.-]*@[A-Za-z0-9_-][A-Za-z0-9_.-]*"),
          Message
        )
