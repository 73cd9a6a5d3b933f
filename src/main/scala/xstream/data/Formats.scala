/*
 * Collects format handlers from registered containers and from service-provided handlers into one
 * lazily built, validated list, then resolves a handler by id, by file name or by reading a file's
 * leading bytes. Every lookup falls back to the handler with id "bin" when nothing else matches.
 */
package xstream.data

import java.util.Locale

final class Formats(environment: PluginEnvironment):
  private class ContainerFormat(val id: String, val extensions: Set[String])
      extends FormatHandler

  /**
   * The checks below run once, on first access, and cover both sources together; for example, a
   * container and a service that both use id "zip" fail the duplicate check.
   */
  private lazy val handlers =
    val all = environment.containers.registered
      .map(r => ContainerFormat(r.id, r.extensions)) ++
      environment.services(classOf[FormatHandler])
    require(
      all.forall(h => h.id.matches("[a-z][a-z0-9-]*") && h.id != "sql"),
      "invalid or reserved format id"
    )
    require(
      all.forall(h => h.extensions.forall(_.matches("[a-z0-9]+"))),
      "invalid format extension"
    )
    require(all.map(_.id).distinct.size == all.size, "duplicate format handler id")
    require(
      all.flatMap(_.extensions).distinct.size == all.flatMap(_.extensions).size,
      "duplicate format extension"
    )
    all
  /**
   * Forcing the lazy list here makes bad ids or extensions fail at startup instead of at the first
   * lookup.
   */
  def initialize(): Unit = handlers

  def byId(id: String): FormatHandler =
    handlers.find(_.id == id).getOrElse(throw IllegalArgumentException("unsupported configured format"))

  def views(id: String): Seq[String] =
    if byId(id).records then Seq("records", "bytes") else Seq("bytes")

  /**
   * A name without a dot is used whole as its extension, so "README" is matched as "readme"; the
   * container's own name mapping wins over any extension.
   */
  def extensionFormat(name: String): FormatHandler =
    val ext = name.split("\\.").last.toLowerCase(Locale.ROOT)
    environment.containers.formatForName(name)
      .map(byId)
      .getOrElse(handlers.find(_.extensions(ext)).getOrElse(byId("bin")))

  def detect(path: ByteSource, options: FileOptions = FileOptions()): FormatHandler =
    // An explicit format skips reading the file; otherwise the order is compound container names,
    // then signature alone, then signature with extension, then "bin".
    val handler = options.format match
      case Some(id) => byId(id)
      case None =>
        val in = path.open(() => ())
        // readNBytes returns fewer than 8 bytes for short files, and the stream is closed even if
        // reading fails.
        val signature = try in.readNBytes(8) finally in.close()
        val ext = path.name.split("\\.").last.toLowerCase(Locale.ROOT)
        environment.containers.formatForName(path.name, compoundOnly = true)
          .map(byId)
          .orElse(handlers.find(_.signatureMatches(signature)))
          .orElse(handlers.find(_.matches(signature, ext)))
          .getOrElse(byId("bin"))
    handler.validateOptions(options)
    // Column options are accepted only by handlers that produce records.
    require(handler.records || options.columns.isEmpty, "schema requires a records format")
    handler
