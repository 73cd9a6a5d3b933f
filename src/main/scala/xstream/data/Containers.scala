/*
 * Finds container readers in the plugin environment, checking on first use that each id is
 * lowercase-dash form and unique, and picks one by id or file name.
 */
package xstream.data

import java.util.Locale

final class Containers(environment: PluginEnvironment):
  private lazy val readers: Seq[ContainerReader] =
    val all = environment.services(classOf[ContainerReader])
    require(all.forall(_.id.matches("[a-z][a-z0-9-]*")), "invalid container reader id")
    require(all.map(_.id).distinct.size == all.size, "duplicate container reader id")
    all
  def registered = readers
  def supports(id: String) = readers.exists(_.id == id)
  def byId(id: String) = readers.find(_.id == id).getOrElse(throw new IllegalArgumentException("unsupported container format"))
  def formatForName(name: String, compoundOnly: Boolean = false) =
    val found = readers.filter(_.matchesName(name))
    // A match is compound when a reader matches the name but not its last suffix, which needs an
    // overridden matchesName; compound matches win, and compoundOnly keeps only them.
    val compound = found.filterNot(_.extensions(name.split("\\.").last.toLowerCase(Locale.ROOT)))
    val selected = if compound.nonEmpty || compoundOnly then compound else found
    // More than one candidate is an error; none gives None.
    require(selected.size <= 1, "ambiguous container filename")
    selected.headOption.map(_.id)
