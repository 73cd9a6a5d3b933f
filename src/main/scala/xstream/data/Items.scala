/*
 * Holds references to data items: a URI, a name, a kind, a format, optional view names and a JSON
 * metadata object. It moves them in and out of Arrow batches with six UTF-8 columns tagged as the
 * "items" view. validate checks URI shape, and resolve rewrites a URI against an origin. foreach
 * reads a stream row by row, and qualify wraps a consumer so that items batches are rewritten in
 * place before they are passed on. ItemsViewSupport parses and serializes the selection JSON and
 * turns batch rows into JSON previews.
 */
package xstream.data

import java.net.URI
import java.nio.charset.StandardCharsets.UTF_8
import com.fasterxml.jackson.databind.JsonNode
import org.apache.arrow.vector.{VarCharVector, VectorSchemaRoot}
import org.apache.arrow.vector.dictionary.DictionaryProvider
import org.apache.arrow.vector.types.pojo.{ArrowType, Field, FieldType, Schema}
import scala.jdk.CollectionConverters.*
import Data.mapper

/**
 * Every instance is checked when it is built, so any bad field throws IllegalArgumentException
 * from require; read and fromItem get the same checks for free.
 */
final case class ItemReference(
    uri: String,
    name: String,
    kind: String = "unknown",
    format: String = "",
    views: Option[Vector[String]] = None,
    metadata: JsonNode = mapper.createObjectNode
):
  ItemReferences.validate(uri)
  require(Set("data", "folder", "unknown")(kind), "invalid Item reference kind")
  // The metadata size is measured on its serialized JSON bytes, with a cap of 65536.
  require(
    metadata != null && metadata.isObject && mapper.writeValueAsBytes(metadata).length <= 64 * 1024,
    "invalid Item metadata"
  )
  // None and an empty vector both pass; "raw_v2" is accepted, while "2raw" and "Raw" are rejected.
  require(
    views.forall(_.forall(_.matches("[a-z][a-z0-9_-]*"))),
    "invalid Item views"
  )

final case class ItemsSelection(
    recursive: Boolean = false,
    uriColumn: String = "uri",
    mode: String = "auto"
)

object ItemReferences:
  val View = DataViewType[ItemsSelection]("items")
  val columns =
    Vector("uri", "name", "kind", "format", "views", "metadata")
  /**
   * Only the views column is nullable; the other five must hold a value in every row.
   */
  val schema = ArrowStreamMetadata.schema(
    Schema(
      columns
        .map(n => Field(n, FieldType(n == "views", ArrowType.Utf8.INSTANCE, null), null))
        .asJava
    ),
    "items",
    mapper.createObjectNode.put("version", 1).put("cardinality", "many")
  )
  /**
   * Uses the same columns as schema and changes only the cardinality tag to "one".
   */
  val singleSchema = ArrowStreamMetadata.schema(
    schema,
    "items",
    mapper.createObjectNode.put("version", 1).put("cardinality", "one")
  )

  def validate(value: String): Unit =
    // Control characters, backslashes and oversize input are rejected before URI.create, which
    // itself throws IllegalArgumentException on malformed syntax.
    require(
      value != null && value.nonEmpty && value.length <= 16 * 1024 && !value
        .exists(_.isControl) && !value.contains("\\"),
      "invalid Item URI"
    )
    val u = URI.create(value)
    require(
      !u.isOpaque && u.getUserInfo == null && u.getQuery == null && u.getFragment == null,
      "Item URI cannot contain credentials, query or fragment"
    )
    // The -1 limit keeps empty segments, so any "." or ".." segment is caught, as in "a/../b".
    require(
      Option(u.getPath).exists(_.nonEmpty) &&
        !u.getPath.split("/", -1).exists(p => p == "." || p == ".."),
      "invalid Item URI path"
    )
    // A context URI needs an absolute path and no authority. A relative URI must have no
    // authority, so "//host/x" fails. Any other scheme needs a host, and a port that is either
    // absent or between 1 and 65535.
    u.getScheme match
      case "context" =>
        require(
          u.getRawAuthority == null && u.getPath.startsWith("/"),
          "invalid context URI"
        )
      case null => require(u.getRawAuthority == null, "invalid relative Item URI")
      case _ =>
        require(
          u.getHost != null && (u.getPort == -1 || u.getPort > 0 && u.getPort <= 65535),
          "invalid remote Item URI"
        )

  // Resolves an Item URI against its origin; paths starting with "/" stay within the origin's dataset.
  def resolve(value: String, origin: String): String =
    validate(value); validate(origin)
    val u = URI.create(value)
    val base = URI.create(origin)
    val result =
      if u.getScheme == "context" && base.getScheme != null && base.getScheme != "context" then
        new URI(
          base.getScheme,
          base.getAuthority,
          u.getPath,
          null,
          null
        ).toASCIIString
      else if u.isAbsolute then value
      else if value.startsWith("/") then
        val ds = base.getPath.stripPrefix("/").takeWhile(_ != '/')
        require(ds.nonEmpty, "Item origin requires a dataset")
        new URI(
          base.getScheme,
          base.getAuthority,
          s"/$ds${u.getPath}",
          null,
          null
        ).toASCIIString
      else base.resolve(u).toASCIIString
    // The combined URI is checked again, so a resolution that yields an invalid URI throws rather
    // than being returned.
    validate(result)
    result

  /**
   * The metadata holds only the sizes and times the item has, and the name is the last path
   * segment.
   */
  def fromItem(item: Item, views: Seq[String]): ItemReference =
    val meta = mapper.createObjectNode
    item.totalSizeBytes.foreach(meta.put("size_bytes", _))
    item.recordCount.foreach(meta.put("record_count", _))
    item.creationTimeMs.foreach(meta.put("created_at_ms", _))
    item.lastModifiedTimeMs.foreach(meta.put("modified_at_ms", _))
    ItemReference(
      item.path,
      item.path.split('/').lastOption.getOrElse(""),
      item.kind,
      item.format,
      Some(views.toVector),
      meta
    )

  def write(root: VectorSchemaRoot, index: Int, item: ItemReference): Unit =
    // Views are stored as a JSON array string, or as null when absent, and metadata as its JSON
    // text.
    val values = Vector(
      item.uri,
      item.name,
      item.kind,
      item.format,
      item.views.map(v => mapper.writeValueAsString(v.asJava)).orNull,
      item.metadata.toString
    )
    columns.zip(values).foreach { (n, v) =>
      val vector = root.getVector(n).asInstanceOf[VarCharVector]
      // setSafe grows the vector's buffers as needed instead of failing on long values.
      if v == null then vector.setNull(index)
      else vector.setSafe(index, v.getBytes(UTF_8))
    }

  def read(root: VectorSchemaRoot, index: Int): ItemReference =
    def t(n: String) =
      val v = root.getVector(n).asInstanceOf[VarCharVector]
      // Every column except views must be non-null in the row, or reading throws.
      require(!v.isNull(index), s"missing Item field: $n")
      String(v.get(index), UTF_8)
    val vc = root.getVector("views").asInstanceOf[VarCharVector]
    val views =
      if vc.isNull(index) then None
      else
        val n = mapper.readTree(vc.get(index))
        require(
          n.isArray && n.elements.asScala.forall(_.isTextual),
          "invalid Item views"
        )
        Some(n.elements.asScala.map(_.asText).toVector)
    ItemReference(
      t("uri"),
      t("name"),
      t("kind"),
      t("format"),
      views,
      mapper.readTree(t("metadata"))
    )

  def validateSchema(s: Schema): Unit = require(
    ArrowStreamMetadata.view(s) == "items" &&
      ArrowStreamMetadata.logical(s) == ArrowStreamMetadata.logical(schema),
    "invalid items schema"
  )

  /**
   * The stream is closed in the finally block even if schema validation, reading or f throws. With
   * no origin, items are passed on unchanged.
   */
  def foreach(stream: ArrowDataStream, origin: Option[String] = None)(
      f: ItemReference => Unit
  ): Unit =
    try
      stream.consume(new ArrowConsumer:
        def start(s: Schema, d: DictionaryProvider) = validateSchema(s)
        def accept(b: ArrowBatch) =
          for i <- 0 until b.root.getRowCount do
            val item = read(b.root, i)
            f(origin.fold(item)(u => item.copy(uri = resolve(item.uri, u))))
      )
    finally stream.close()

  def qualify(out: ArrowConsumer, origin: String): ArrowConsumer =
    new ArrowConsumer:
      // Set on each start, so batches from a stream of another view go through untouched.
      private var items = false
      def start(s: Schema, d: DictionaryProvider) =
        items = ArrowStreamMetadata.view(s) == "items"
        if items then validateSchema(s)
        out.start(s, d)
      def accept(b: ArrowBatch) =
        if items then
          // All rows are read before any is rewritten: rewriting a row in place moves the offsets
          // that the rows after it are read from.
          val rows = (0 until b.root.getRowCount).map(read(b.root, _))
          for (item, i) <- rows.zipWithIndex do
            // The rewritten values go back into the same batch, which is then forwarded.
            write(b.root, i, item.copy(uri = resolve(item.uri, origin)))
        out.accept(b)

final class ItemsViewSupport extends DataViewSupport:
  type Selection = ItemsSelection
  val id = "items-v1"; val kind = ItemReferences.View
  /**
   * Unknown keys are rejected and missing keys take defaults: {"mode":"csv"} gives
   * ItemsSelection(false, "uri", "csv").
   */
  def selection(n: JsonNode) =
    require(
      n != null && n.isObject && n.fieldNames.asScala.toSet.subsetOf(
        Set("recursive", "uri_column", "mode")
      ),
      "invalid items selection"
    )
    require(
      !n.has("recursive") || n.path("recursive").isBoolean,
      "recursive must be boolean"
    )
    require(
      !n.has("uri_column") || n.path("uri_column").isTextual && n
        .path("uri_column")
        .asText
        .nonEmpty,
      "uri_column must be a nonempty string"
    )
    require(
      !n.has("mode") || n.path("mode").isTextual && Set("auto", "folder", "csv")(
        n.path("mode").asText
      ),
      "mode must be auto, folder or csv"
    )
    ItemsSelection(
      n.path("recursive").asBoolean(false),
      n.path("uri_column").asText("uri"),
      n.path("mode").asText("auto")
    )
  /**
   * Uses the same snake_case keys that selection accepts, so its output parses back to an equal
   * selection.
   */
  def selectionJson(s: ItemsSelection): JsonNode = mapper.createObjectNode
    .put("recursive", s.recursive)
    .put("uri_column", s.uriColumn)
    .put("mode", s.mode)
  override def selectionSchema = mapper.readTree(
    """{"type":"object","properties":{"mode":{"type":"string","enum":["auto","folder","csv"],"default":"auto"},"recursive":{"type":"boolean","default":false},"uri_column":{"type":"string","default":"uri"}},"additionalProperties":false}"""
  )
  override def preview(b: ArrowBatch, maxRows: Int, maxValues: Int): Vector[JsonNode] =
    (0 until math.min(maxRows, b.root.getRowCount)).map { i =>
      val item = ItemReferences.read(b.root, i)
      val n = mapper.createObjectNode
        .put("uri", item.uri)
        .put("name", item.name)
        .put("kind", item.kind)
        .put("format", item.format)
      // The views key is added only when the row has views, so absent and empty views look
      // different.
      item.views.foreach { v =>
        val a = n.putArray("views")
        v.foreach(a.add(_))
      }
      n.set[JsonNode]("metadata", item.metadata)
      n: JsonNode
    }.toVector
