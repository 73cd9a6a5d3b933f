/*
 * Turns a scan's predicate tree into a Parquet filter, pushing down comparisons, membership and
 * null checks on top-level signed integer columns only. `filter` binds the scan to the schema,
 * maps field names to Arrow types, then compiles the predicate recursively; anything it cannot
 * express yields None.
 */
package xstream.data.parquet

import org.apache.arrow.vector.types.pojo.ArrowType.Int
import org.apache.arrow.vector.types.pojo.Schema
import org.apache.parquet.filter2.predicate.FilterApi._
import org.apache.parquet.filter2.predicate.{FilterApi, FilterPredicate, Operators}
import xstream.data.{Predicate, Scan}

import scala.jdk.CollectionConverters._

object ParquetScanPlan {
  def filter(scan: Scan, schema: Schema): Option[FilterPredicate] = {
    scan.bind(schema)

    val types = schema.getFields.asScala.map(f => f.getName -> f.getType).toMap

    def compile(p: Predicate): Option[FilterPredicate] = p.op match {
      case "or"  =>
        val cs = p.children.map(compile)
        // An "or" is kept only when every child compiles, since dropping one branch would wrongly
        // exclude rows: `a or b` with `b` unsupported gives None.
        if (cs.forall(_.isDefined)) cs.flatten.reduceOption(or) else None
      case "and" =>
        // Unsupported conjuncts are simply dropped, which only widens the filter; if no child
        // compiles the result is None.
        p.children flatMap compile reduceOption (and(_, _))
      case "not" =>
        // negations are not pushed down
        None
      // Dotted (nested) column names are not compiled.
      case _ if !p.column.contains(".") =>
        types(p.column) match {
          case i: Int if i.getIsSigned =>
            // A filter's column and values take the column's physical type: INT64 for 64 bits,
            // INT32 for 32 bits or fewer.
            def leaf[T >: Null <: Comparable[T], C <: Operators.Column[T] & Operators.SupportsLtGt](column: C, value: String => T): Option[FilterPredicate] = {
              val nonNull = notEq(column, null)
              p.op match {
                case "in"          => p.values map { v => FilterApi.eq(column, value(v.value)) } reduceOption or
                case "is_not_null" => Some(nonNull)
                case "is_null"     => Some(FilterApi.eq(column, null))
                case op            =>
                  // Comparisons read only the first value.
                  val n = value(p.values.head.value)
                  val o = op match {
                    case "eq" => FilterApi.eq(column, n)
                    case "ge" => gtEq(column, n)
                    case "gt" => gt(column, n)
                    case "le" => ltEq(column, n)
                    case "lt" => lt(column, n)
                    case "ne" => notEq(column, n)
                  }
                  // Pairing with not-null means rows where the column is null never match a
                  // comparison.
                  Some(and(nonNull, o))
              }
            }
            // A bit width of 64 selects a long column; any other width selects an int column.
            if (i.getBitWidth == 64) leaf(longColumn(p.column), java.lang.Long.valueOf(_: String))
            else leaf(intColumn(p.column), java.lang.Integer.valueOf(_: String))
          case _            => None
        }
      case _                            => None
    }

    // A scan without a predicate gives None.
    scan.predicate flatMap compile
  }
}
