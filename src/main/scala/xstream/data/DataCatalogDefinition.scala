package xstream.data

/** Declares one concrete catalog and keeps its backend-specific settings private. */
case class DataCatalogDefinition(provider: String, source: Map[String, Object] = Map.empty) {
  /**
   * Leaves out source, so printed or logged definitions hide backend settings.
   */
  override def toString: String = s"DataCatalogDefinition($provider,<private settings>)"
}
