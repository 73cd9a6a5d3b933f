package xstream.execution

/** An operator program prepared from an inline definition, with its input contracts and optional executor. */
case class PreparedInlineProgram(
  program:  OperatorProgram,
  inputs:   Map[String, PortContract],
  executor: Option[String] = None)
