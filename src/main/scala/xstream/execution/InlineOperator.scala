/*
 * Holds a name together with an unparsed Jackson JSON tree.
 */
package xstream.execution

import com.fasterxml.jackson.databind.JsonNode

/**
 * Case-class equality and hashing use both the name and the JSON tree.
 */
case class InlineOperator(name: String, definition: JsonNode)
