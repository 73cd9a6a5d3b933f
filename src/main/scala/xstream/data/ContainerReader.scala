/*
 * Plugin contract for container formats: a reader declares an id and extensions, indexes entries
 * at a path, and hands one entry to a callback as a Path.
 */
package xstream.data

import java.nio.file.Path
import java.util.Locale

case class ContainerEntry(name: String, directory: Boolean, size: Option[Long], modified: Option[Long],
  created: Option[Long] = None)

trait ContainerReader extends Plugin:
  def id: String
  def extensions: Set[String]
  /**
   * Only the lowercased text after the last dot is checked; a name without a dot is checked whole.
   */
  def matchesName(name: String) = extensions(name.split("\\.").last.toLowerCase(Locale.ROOT))
  def index(path: Path, publicName: String, demand: () => Unit): Seq[ContainerEntry]
  def withFile[A](path: Path, publicName: String, name: String, demand: () => Unit)(f: Path => A): A
