package xstream.data

import org.apache.arrow.vector.types.pojo.Schema

/** The scan arguments to apply to the response stream.
  *
  * @param predicate Apply the predicate to filter rows.
  * @param columns Apply the column subset as a projection.
  * @param limit Apply the set limit to truncate rows.
  */
case class Scan(
    predicate: Option[Predicate] = None,
    columns: Option[Seq[String]] = None,
    limit: Option[Long] = None,
) {
  require(limit.forall(_ >= 0), "limit must be nonnegative")
  // When a projection is given, it must name at least one column and no column twice.
  require(
    columns.forall(c => c.nonEmpty && c.distinct.size == c.size),
    "projection requires unique columns"
  )

  /**
   * Binding runs inside validate, so any require failure while binding the predicate or projection
   * reaches the caller as a ScanFailure.
   */
  def bind(schema: Schema): BoundScan = ScanFailure.validate(new BoundScan(this, schema))
}
