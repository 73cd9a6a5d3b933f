/*
 * Holds one catalog item's metadata, with optional statistics and view names.
 */
package xstream.data

/** Metadata describing one catalog item. The schema is optional. */
case class Item(
    path: String,
    format: String,
    schema: Option[org.apache.arrow.vector.types.pojo.Schema],
    kind: String = "data",
    lastModifiedTimeMs: Option[Long] = None,
    totalSizeBytes: Option[Long] = None,
    recordCount: Option[Long] = None,
    views: Option[Seq[String]] = None,
    creationTimeMs: Option[Long] = None
):
  // Given views must be unique and match the pattern: "raw_v1" passes, while "Raw" or a duplicate
  // fails.
  require(
    views.forall(v => v.distinct.size == v.size &&
      v.forall(_.matches("[a-z][a-z0-9_.-]*"))),
    "invalid item views"
  )
