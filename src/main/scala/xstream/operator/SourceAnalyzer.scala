/*
 * Declares three contracts over source archives: analyzing a named file into JSON, unpacking it
 * into a destination, and a build recipe whose artifact is checked against an entrypoint.
 */
package xstream.operator

import java.nio.file.Path

import com.fasterxml.jackson.databind.JsonNode

trait SourceAnalyzer:
  def id: String
  def supports(filename: String): Boolean
  def analyze(archive: Path, filename: String): JsonNode

trait SourceArchive:
  def supports(filename: String): Boolean
  def unpack(archive: Path, filename: String, destination: Path): Unit

trait SourceBuildRecipe:
  def language: String
  def executor: String
  def artifactFilename: String
  def command: Seq[String]
  def verifyArtifact(path: Path, entrypoint: String): Unit
