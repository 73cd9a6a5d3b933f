package xstream.data

/** Creates a catalog implementation selected by configuration. */
trait DataCatalogProvider extends Plugin {
  /**
   * Redeclared abstract, so every provider must supply an id.
   */
  override def id: String
  def create(settings: Map[String, Object], context: CatalogContext): DataCatalog
}
