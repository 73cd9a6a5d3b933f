/*
 * Holds a kind string and a value string together as one case-class value.
 */
package xstream.data

case class Literal(
  kind: String,
  value: String,
)
