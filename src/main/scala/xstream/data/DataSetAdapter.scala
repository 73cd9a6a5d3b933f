package xstream.data

/**
 * Read side of one dataset: listing its items and describing one by path.
 */
trait DataSetAdapter:
  /** List the items of the dataset */
  def list(): Seq[Item]

  /** Retrieve details about an item by path */
  def describe(item: String): Item
