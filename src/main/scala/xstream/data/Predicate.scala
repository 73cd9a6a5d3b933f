package xstream.data

/** A filter-pushdown predicate over a single Arrow field, or a boolean combination of predicates.
  *
  * Leaf predicates use [[column]] and [[values]].
  * Combinators (`and`, `or`, `not`) recursively use [[children]].
  *
  * @param op One of: `eq`, `ne`, `lt`, `le`, `gt`, `ge`, `is_null`, `is_not_null`, `in`,
  *           `and`, `or`, `not`.
  * @param column Column name for leaf predicates; empty for combinators.
  * @param values 0 values for null-checks, 1 for comparisons, 0..10000 for `in`;
  *               empty for combinators.
  * @param children Sub-predicates for boolean combinators; empty for leaf predicates.
  *                 `not` requires exactly 1 child, `and`/`or` require 2 or more.
  */
case class Predicate(
    op: String,
    column: String = "",
    values: Seq[Literal] = Seq.empty,
    children: Seq[Predicate] = Seq.empty,
)
