package xstream.data.files

import org.apache.arrow.vector.types.pojo.{ArrowType, Schema}
import xstream.data.{Predicate, Scan}

import java.sql.PreparedStatement
import scala.jdk.CollectionConverters._

/**
 * A compiled query with placeholders and a list of parameters to bind.
 *
 * @param columns the columns to read
 * @param where the WHERE clause, possibly ""
 * @param parameters the query parameters
 * @param maxRows the max number of rows to read, if defined
 */
case class SqlScanPlan(columns: String, where: String, parameters: Seq[Any], maxRows: Option[Int]) {
  /** Binds parameters to the given statement. */
  def bind(statement: PreparedStatement): Unit = {
    // JDBC parameter indices start at 1. Only BigDecimal and Boolean values are matched, which are
    // the only kinds compile produces; any other value throws a MatchError.
    parameters.zipWithIndex.foreach {
      case (value, index) =>
        value match {
          case v: java.math.BigDecimal => statement.setBigDecimal(index + 1, v)
          case v: java.lang.Boolean => statement.setBoolean(index + 1, v)
        }
    }
  }
}

object SqlScanPlan {
  /**
   * Compiles a scan to executable components.
   *
   * @param scan the scan definition
   * @param schema the table schema
   * @param quote quotes a column name
   */
  def build(scan: Scan, schema: Schema, quote: String => String): SqlScanPlan = {
    scan.bind(schema)

    val fields = schema.getFields.asScala.map(f => f.getName -> f.getType).toMap

    def compile(p: Predicate): Option[(String, Seq[Any])] = p.op match {
      case "is_null" => Some((s"${quote(p.column)} IS NULL", Seq()))
      case "is_not_null" => Some((s"${quote(p.column)} IS NOT NULL", Seq()))

      case "not" =>
        compile(p.children.head).map {
          case (sql, args) => (s"NOT ($sql)", args)
        }

      case "and" | "or" =>
        val children = p.children.map(compile)
        // An AND or OR with any child that won't compile is dropped whole, because leaving out one
        // OR branch would lose rows.
        if (children.forall(_.isDefined)) {
          Some(
            children.flatten.map(_._1).mkString("(", s" ${p.op.toUpperCase} ", ")"),
            children.flatten.flatMap(_._2))

        } else {
          None
        }

      case _ =>
        // only numeric and boolean columns are compared in SQL
        fields(p.column) match {
          case _: ArrowType.Int | _: ArrowType.Decimal | _: ArrowType.Bool =>
            val args: Seq[Any] = p.values.map(l =>
              if (l.kind == "boolean") java.lang.Boolean.valueOf(l.value) else new java.math.BigDecimal(l.value))
            if (p.op == "in") {
              if (args.isEmpty) {
                // An empty IN list matches no rows, and "IN ()" is not valid SQL.
                Some(("1=0", Seq.empty))
              } else {
                Some((quote(p.column) + args.map(_ => "?").mkString(" IN (", ",", ")"), args))
              }
            } else {
              val operators = Map(
                "eq" -> "=",
                "ne" -> "<>",
                "lt" -> "<",
                "le" -> "<=",
                "gt" -> ">",
                "ge" -> ">=")
              // An op with no entry in the map throws NoSuchElementException.
              Some((s"${quote(p.column)} ${operators(p.op)} ?", args))
            }

          case _ => None
        }
    }

    def conjuncts(p: Predicate): Seq[Predicate] =
      if (p.op == "and") p.children.flatMap(conjuncts) else List(p)

    def references(p: Predicate): Seq[String] =
      (if (p.column.nonEmpty) List(p.column) else Seq.empty) ++ p.children.flatMap(references)

    // extract and compile conjunctive terms we can pushdown
    val fullyHandled = scan.predicate.forall(p => compile(p).isDefined)
    // An AND is split into its terms so that each term that compiles is pushed on its own, and
    // terms that don't compile are left out of the WHERE.
    val parts = scan.predicate.toSeq
      .flatMap(conjuncts)
      .flatMap(compile)

    // Columns used by predicates are read as well. For example, columns [a] with a predicate on b
    // reads a,b.
    val required = scan.columns.map(required =>
      (required ++ scan.predicate.toSeq.flatMap(references)).distinct)

    SqlScanPlan(
      required.map(_.map(quote).mkString(",")).getOrElse("*"),
      if (parts.isEmpty) "" else parts.map(_._1).mkString(" WHERE ", " AND ", ""),
      parts.flatMap(_._2),

      // only push limits down if all predicates were handled
      scan.limit.filter(n => fullyHandled && n > 0 && n <= Int.MaxValue).map(_.toInt))
  }
}
