package xstream.execution

import com.fasterxml.jackson.databind.JsonNode
import java.nio.file.Path
import xstream.data.Plugin

/** Plugin that validates inline operator definitions and prepares them into programs. */
trait InlineOperatorProvider extends Plugin:
  def validate(definition: JsonNode): Unit
  /**
   * The result pairs the program with its input contracts and an optional executor.
   */
  def prepare(
    operator: InlineOperator,
    base: Path,
    stage: Path,
    maxBytes: Long,
    check: () => Unit)
    : PreparedInlineProgram
