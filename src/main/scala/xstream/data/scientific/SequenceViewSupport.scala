/*
 * Handles sequence-v1 views, which select sequences by ID with an optional offset and length. The
 * view turns a selection into JSON and back and shows Arrow batch rows as JSON previews. Parsing
 * uses the Json helpers, so unknown keys or wrongly typed values throw. Writing the selection back
 * and parsing it again gives the same ids, offset and length.
 */
package xstream.data.scientific

import xstream.data.*
import com.fasterxml.jackson.databind.JsonNode
import org.apache.arrow.vector.*
import scala.jdk.CollectionConverters.*

final class SequenceViewSupport extends DataViewSupport:
  type Selection = SequenceSelection
  val id: String = "sequence-v1"
  val kind: DataViewType[SequenceSelection] = ScientificViews.Sequences

  override def selectionSchema: JsonNode = Authoring.schema(
    """"ids":{"type":"array","items":{"type":"string"}},"offset":{"type":"integer","minimum":0},"length":{"type":"integer","minimum":0}"""
  )

  /**
   * Rows are capped at the smaller of the row count and maxRows, and symbols is cut to maxValues
   * characters. For example, a 10-character symbol string with maxValues 4 keeps 4 characters and
   * sets symbols_truncated to true. The casts expect offset to be a BigIntVector and last to be a
   * BitVector.
   */
  override def preview(batch: ArrowBatch, maxRows: Int, maxValues: Int): Vector[JsonNode] =
    val root = batch.root
    def text(name: String, i: Int) = root.getVector(name).getObject(i).toString
    (0 until math.min(root.getRowCount, maxRows)).map { i =>
      val symbols = text("symbols", i)
      val n = Json.obj()
        .put("id", text("id", i))
        .put("offset", root.getVector("offset").asInstanceOf[BigIntVector].get(i))
        .put("last", root.getVector("last").asInstanceOf[BitVector].get(i) != 0)
        .put("symbols", symbols.take(maxValues))
        .put("symbols_truncated", symbols.length > maxValues)
      // Description is omitted rather than written as null.
      if !root.getVector("description").isNull(i) then n.put("description", text("description", i))
      n: JsonNode
    }.toVector

  /**
   * A missing offset becomes 0, and a missing length stays None.
   */
  override def selection(n: JsonNode): SequenceSelection =
    Json.fields(n, Set("ids", "offset", "length"))
    val ids = Option(n.get("ids")).map { x =>
      require(x.isArray && x.elements.asScala.forall(_.isTextual), "invalid sequence IDs")
      // Duplicate IDs collapse into the set; absent ids gives an empty set.
      x.elements.asScala.map(_.asText).toSet
    }.getOrElse(Set.empty)
    SequenceSelection(
      ids,
      if n.has("offset") then Json.number(n, "offset") else 0L,
      if n.has("length") then Some(Json.number(n, "length")) else None
    )

  /**
   * Offset is always written, but length is written only when it is present.
   */
  override def selectionJson(s: SequenceSelection): JsonNode =
    val n = Json.obj().put("offset", s.offset)
    val ids = n.putArray("ids")
    // Sorted so the output does not depend on set iteration order.
    s.ids.toVector.sorted.foreach(ids.add)
    s.length.foreach(n.put("length", _))
    n
