/*
 * Fused-group result: synthetic task and operator, named input bindings, labelled outputs,
 * item-source origins.
 */
package xstream.engine

import xstream.operator.inference.ResolvedOperator

case class PreparedOperatorGroup(
  task: Task,
  operator: ResolvedOperator,
  inputs: Map[String, InputBinding],
  outputs: Map[String, (String, String)],
  transportSources: Map[String, String] = Map.empty
)
