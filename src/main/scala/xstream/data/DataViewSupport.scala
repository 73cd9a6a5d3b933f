/*
 * Defines a plugin contract for one data view kind: it maps selections to and from JSON, describes
 * stream schemas, and offers optional validation and preview hooks. send finds the view for a
 * path, opens it with the parsed request, and streams it into a consumer. remoteView adapts a
 * JSON-based reader into a view of the requested type. The companion loads supports from the
 * plugin environment and finds them by name or view type.
 */
package xstream.data

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import org.apache.arrow.vector.types.pojo.Schema

trait DataViewSupport extends Plugin:
  type Selection

  def kind: DataViewType[Selection]
  def selection(json: JsonNode): Selection
  def selectionJson(value: Selection): JsonNode

  /**
   * Adds the view and version fields to a deep copy, so the node returned by ArrowStreamMetadata
   * is left unchanged.
   */
  final def descriptor(schema: Schema): JsonNode =
    ArrowStreamMetadata.descriptor(schema).deepCopy[ObjectNode]
      .put("view", ArrowStreamMetadata.view(schema))
      .put("version", 1)

  /**
   * The default accepts only an empty JSON object.
   */
  def selectionSchema: JsonNode =
    Data.mapper.readTree("""{"type":"object","properties":{},"additionalProperties":false}""")

  def validateSelection(value: Selection, schema: Schema): Unit = ()

  def preview(batch: ArrowBatch, maxRows: Int, maxValues: Int): Vector[JsonNode] = Vector.empty

  final def send(
    access: DatasetAccess,
    path: String,
    request: JsonNode,
    context: StreamContext,
    out: ArrowConsumer
  ): Unit =
    val stream = access.requireView(path, kind).open(selection(request), context)
    // The stream is closed even when consume throws.
    try stream.consume(out) finally stream.close()

  final def remoteView[S](
    requested: DataViewType[S]
  )(
    read: (JsonNode, ArrowConsumer, StreamContext) => Unit
  ): Option[DataView[S]] =
    DataViews.when(requested, kind):
      DataViews: (selection, context, out) =>
        read(selectionJson(selection), out, context)

object DataViewSupports:
  val MaxMetadataBytes: Int = 1024 * 1024
  val MaxBlockBytes: Int = ArrowRepresentations.MaxBlockBytes

  def all(environment: PluginEnvironment): Vector[DataViewSupport] =
    val values = environment.services(classOf[DataViewSupport])
    // Duplicate kind names would make named return only the first match.
    require(values.map(_.kind.name).distinct.size == values.size, "duplicate data view support")
    values

  def named(environment: PluginEnvironment, name: String): DataViewSupport =
    all(environment).find(_.kind.name == name)
      .getOrElse(throw IllegalArgumentException(s"unsupported stream view: $name"))

  def forType[S](environment: PluginEnvironment, kind: DataViewType[S]): Option[DataViewSupport] =
    // Compares kinds by reference, not by name.
    all(environment).find(_.kind eq kind)
