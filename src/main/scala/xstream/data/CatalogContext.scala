package xstream.data

/** Context made available while constructing a catalog. */
trait CatalogContext extends DatasetContext {
  /** Configured dataset definitions, keyed by name. */
  def configuredDatasets: Map[String, DatasetDefinition]
}
