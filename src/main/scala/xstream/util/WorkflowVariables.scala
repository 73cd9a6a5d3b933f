package xstream.util

import com.fasterxml.jackson.databind.JsonNode
import java.util.regex.Matcher

/** Replaces each `${name}` in a job's text with the scalar text of that variable. */
object WorkflowVariables:
  private val placeholder = """\$\{([A-Za-z0-9_.-]+)\}""".r

  def resolve(jobText: String, variables: JsonNode): String =
    placeholder.replaceAllIn(jobText, m =>
      val value = variables.get(m.group(1))
      require(value != null && value.isValueNode && !value.isNull, s"unknown variable: ${m.group(1)}")
      Matcher.quoteReplacement(value.asText))
