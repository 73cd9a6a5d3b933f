/*
 * Builds a DataCatalog through the DataCatalogProvider plugin whose id the definition names,
 * passing it the source and context.
 */
package xstream.data

/** Error raised when a dataset is unavailable. */
final class DatasetNotFound extends java.io.FileNotFoundException(
  "dataset unavailable")

object DataCatalogs:
  def create(
      definition: DataCatalogDefinition,
      context: CatalogContext
  ): DataCatalog =
    context.plugins
      .byId(
        classOf[DataCatalogProvider],
        definition.provider
      )
      .create(definition.source, context)
