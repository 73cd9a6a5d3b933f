/*
 * Loads plugins for a contract from an optional directory of jars and from caller-supplied
 * registrations, initializes each instance once with this environment, and closes the owned ones
 * when the environment closes. services builds a per-contract list once and caches it: injected
 * plugins replace discovered ones that share an id, ids are checked, and any failure closes the
 * whole environment. byId and datasetDefinition build on services, the latter turning a raw
 * settings map into a DatasetDefinition. After close, services rejects every call.
 */
package xstream.data

import java.net.URLClassLoader
import java.nio.file.{Files, Path}
import java.util.{IdentityHashMap, ServiceLoader}
import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

trait Plugin extends AutoCloseable:
    def id: String
    def initialize(environment: PluginEnvironment): Unit = ()
    override def close(): Unit = ()

case class PluginRegistration(plugin: Plugin, owned: Boolean = false)

final class PluginEnvironment(
    directory: Option[Path] = None,
    registrations: Seq[PluginRegistration] = Seq.empty,
    parent: ClassLoader = classOf[Plugin].getClassLoader
) extends AutoCloseable:
    /**
     * Jars are sorted by path string so the class loader searches them in a fixed order; the
     * listing stream is closed in finally because Files.list holds the directory open.
     */
    private val loader = directory.map { raw =>
        val path = raw.toRealPath()
        require(Files.isDirectory(path), "plugin directory must be a directory")
        val stream = Files.list(path)
        val jars =
            try
                stream.iterator.asScala
                    .filter(p => Files.isRegularFile(p) && p.toString.endsWith(".jar"))
                    .toVector
                    .sortBy(_.toString)
            finally stream.close()
        URLClassLoader(jars.map(_.toUri.toURL).toArray, parent)
    }

    val classLoader: ClassLoader = loader.getOrElse(parent)

    /**
     * getOrElseUpdate runs discovery once per contract class, so later calls return the same
     * plugin instances.
     */
    private val cache = scala.collection.mutable.Map.empty[Class[?], Vector[Plugin]]

    /**
     * Owned registrations are recorded at construction, so close() closes them even if no services
     * call ever selects them.
     */
    private val owned = scala.collection.mutable.ArrayBuffer.from(
        registrations.filter(_.owned).map(_.plugin)
    )

    /**
     * Identity keys keep two equal-but-distinct plugins apart, and a plugin implementing several
     * contracts is initialized only once.
     */
    private val initialized = IdentityHashMap[Plugin, java.lang.Boolean]()
    private var closed = false
    /**
     * The plugin is marked before its initialize runs, so reaching it again during that call does
     * not initialize it twice.
     */
    private def initialize(p: Plugin, own: Boolean): Unit =
        if !initialized.containsKey(p) then
            initialized.put(p, true)
            if own then owned += p
            p.initialize(this)

    def services[A <: Plugin](contract: Class[A]): Vector[A] = synchronized {
        require(!closed, "plugin environment is closed")
        cache.getOrElseUpdate(
            contract,
            {
                val injected = registrations.filter(r => contract.isInstance(r.plugin))
                require(
                    injected.map(_.plugin.id).distinct.size == injected.size,
                    "duplicate injected plugin id"
                )
                // injected plugins take the place of discovered ones with the same id
                val replaced = injected.map(_.plugin.id).toSet
                val discovered = ServiceLoader.load(contract, classLoader).iterator.asScala.toVector
                // Every discovered instance becomes owned, including ones replaced by an injected
                // plugin and never initialized, so close() still closes them.
                discovered.foreach(p => if !owned.exists(_ eq p) then owned += p)
                val selected =
                    discovered.filterNot(p => replaced.contains(p.id)) ++
                        injected.map(_.plugin)
                // For example "csv-v2" passes, while "Csv" or "2d" fails.
                require(selected.forall(_.id.matches("[a-z][a-z0-9-]*")), "invalid plugin id")
                require(
                    selected.map(_.id).distinct.size == selected.size,
                    "duplicate plugin id"
                )
                // On failure the whole environment closes and the error is rethrown, so nothing is
                // cached for this contract and later calls fail as closed.
                try
                    selected.foreach(p =>
                        initialize(
                            p,
                            discovered.exists(_ eq p) ||
                                injected.exists(r => (r.plugin eq p) && r.owned)
                        )
                    )
                    selected.toVector
                catch
                    case NonFatal(e) =>
                        try close()
                        catch case NonFatal(suppressed) => e.addSuppressed(suppressed)
                        throw e
            }
        ).asInstanceOf[Vector[A]]
    }

    /**
     * Throws when no provider matches, for example "unsupported DatasetProvider provider: x".
     */
    def byId[A <: Plugin](contract: Class[A], id: String): A =
        services(contract)
            .find(_.id == id)
            .getOrElse(
                throw IllegalArgumentException(
                    s"unsupported ${contract.getSimpleName} provider: $id"
                )
            )

    lazy val containers = Containers(this)

    lazy val formats = Formats(this)

    def views(item: Item): Seq[String] =
        // Explicit item views win; otherwise an empty format gives no views.
        item.views.getOrElse(if item.format.isEmpty then Seq.empty else formats.views(item.format))

    def datasetDefinition(
        raw: Map[String, AnyRef],
        name: String = "Dataset"
    ): DatasetDefinition =
        require(
            raw.get("provider").exists(_.isInstanceOf[String]),
            "dataset provider is required"
        )
        val provider = raw("provider").toString
        val key = byId(classOf[DatasetProvider], provider).itemSettingsKey
        // The provider's own key must not collide with the reserved keys; for example "files" is
        // accepted but "source" is not.
        require(
            key.matches("[a-z][a-z0-9_]*") &&
                !Set("provider", "source", "description")(key),
            "invalid dataset settings key"
        )
        require(
            raw.keySet.subsetOf(Set("provider", "source", "description", key)),
            "unknown dataset setting"
        )
        // Converts a java.util.Map into a Scala map, rejecting non-string keys and any value that
        // is not a map.
        def mapping(v: AnyRef): Map[String, AnyRef] = v match
            case m: java.util.Map[?, ?] =>
                m.asInstanceOf[java.util.Map[AnyRef, AnyRef]].asScala.map {
                    case (k: String, value) => k -> value
                    case _ =>
                        throw IllegalArgumentException("settings keys must be strings")
                }.toMap
            case _ =>
                throw IllegalArgumentException("settings must be mappings")
        val source = raw.get("source").map(mapping).getOrElse(Map.empty)
        // Each entry under the provider key maps an item path to its own settings mapping.
        val items = raw.get(key).map(mapping).getOrElse(Map.empty).map {
            case (path, value) => path -> mapping(value)
        }
        val description = raw.get("description").map { value =>
            require(value.isInstanceOf[String], "dataset description must be a JSON string")
            value.toString
        }.getOrElse(DatasetDescriptions.default(name))
        DatasetDefinition(provider, source, items, description)

    override def close(): Unit = synchronized {
        if !closed then
            closed = true
            var failure: Throwable = null
            val seen = IdentityHashMap[Plugin, java.lang.Boolean]()
            // Plugins close in reverse order of ownership. seen skips repeats, since a discovered
            // plugin is appended to owned twice. The first failure is thrown with later ones
            // suppressed, after the class loader is closed.
            owned.reverseIterator.foreach { p =>
                if !seen.containsKey(p) then
                    seen.put(p, true)
                    try p.close()
                    catch
                        case NonFatal(e) =>
                            if failure == null then failure = e
                            else failure.addSuppressed(e)
            }
            try loader.foreach(_.close())
            catch
                case NonFatal(e) =>
                    if failure == null then failure = e
                    else failure.addSuppressed(e)
            cache.clear()
            if failure != null then throw failure
    }
