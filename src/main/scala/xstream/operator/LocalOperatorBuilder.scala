/*
 * Plugin contract: build takes a directory, JSON settings, a destination and a check callback, and
 * returns a Path.
 */
package xstream.operator

import com.fasterxml.jackson.databind.JsonNode
import java.nio.file.Path

import xstream.data.Plugin

trait LocalOperatorBuilder extends Plugin:
  def build(directory: Path, settings: JsonNode, destination: Path, check: () => Unit): Path
