package xstream.util

import com.fasterxml.jackson.databind.JsonNode
import org.yaml.snakeyaml.{LoaderOptions, Yaml}

/** Parses YAML text into a JSON tree, refusing duplicate keys; a YAMLException escapes. */
object YamlDocument:
  def parse(text: String): JsonNode =
    val options = LoaderOptions()
    options.setAllowDuplicateKeys(false)
    Json.mapper.valueToTree[JsonNode](Yaml(options).load[Object](text))
