package xstream.data

/** Validates public dataset names independently of a concrete catalog implementation. */
object DatasetNames {
  /**
   * Names cannot contain separators, control characters, or be "." or "..".
   */
  def validate(name: String): Unit = require(
    name != null && name.nonEmpty && !name.contains("/") && !name.contains("\\")
      && name != "." && name != ".." && !name.exists(_.isControl),
    "invalid dataset name"
  )
}
