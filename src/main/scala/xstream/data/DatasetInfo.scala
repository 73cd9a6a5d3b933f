/*
 * Pairs a dataset name with a description, which DatasetDescriptions validates on every
 * construction, including the one-argument default.
 */
package xstream.data

case class DatasetInfo(name: String, description: String) {
  DatasetDescriptions.validate(description)
}

object DatasetInfo {
  def apply(name: String): DatasetInfo = new DatasetInfo(name, DatasetDescriptions.default(name))
}
