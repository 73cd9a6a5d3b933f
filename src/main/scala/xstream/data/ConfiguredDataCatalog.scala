/*
 * Builds a data catalog from a JSON settings tree: named sources and inline datasets are read
 * first, then a catalog is created from the data_catalog section (provider defaulting to static)
 * and bound to the runtime. Opening a name gets a published dataset from the catalog and wraps its
 * access with byte views chunked by byte_chunk. Closing the context closes only the lease obtained
 * from binding.
 */
package xstream.data

import com.fasterxml.jackson.databind.JsonNode
import xstream.data.Data.mapper

import java.util.LinkedHashMap
import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

final class ConfiguredDataCatalog(settings: JsonNode, val plugins: PluginEnvironment) extends CatalogContext with AutoCloseable:
  def batchSize = settings.path("batch_size").asInt(1024)
  def byteChunk = settings.path("byte_chunk").asInt(65536)
  def inferSample = settings.path("infer_sample").asInt(4)
  def countFileRecordsOnStartup = false
  private def mapping(n: JsonNode): Map[String, Object] =
    // A missing section gives an empty map; the final toMap does not promise to keep the
    // LinkedHashMap key order.
    if n.isMissingNode then Map.empty else mapper.convertValue(n, classOf[LinkedHashMap[String, Object]]).asScala.toMap

  val sources = settings.path("sources").fields().asScala.map(e =>
    e.getKey -> SourceDefinition(e.getValue.path("provider").asText, mapping(e.getValue.path("settings")))).toMap
  val configuredDatasets =
    settings.path("datasets").fields().asScala.map(e => e.getKey -> plugins.datasetDefinition(mapping(e.getValue),
      e.getKey)).toMap
  // Only the parsed datasets are checked, so an empty datasets object is still accepted alongside
  // data_catalog.
  require(!settings.has("data_catalog") || configuredDatasets.isEmpty, "datasets and data_catalog are mutually exclusive")

  def createDataset(d: DatasetDefinition): PublishedDataset = plugins.byId(classOf[DatasetProvider], d.provider).create(d, this)
  private val definition = settings.path("data_catalog")
  val catalog =
    DataCatalogs.create(DataCatalogDefinition(definition.path("provider").asText("static"),
      mapping(definition.path("source"))), this)
  /**
   * If binding throws a non-fatal error, the new catalog is closed before rethrowing, so a failed
   * construction leaves it closed.
   */
  private val lease =
    try DataCatalogRuntime.bind(catalog)
    catch
      case e if NonFatal(e) =>
        catalog.close()
        throw e

  def open(name: String, check: () => Unit = () => ()): DatasetAccess =
    val published = catalog.open(name, check)
    val access =
      // If wrapping fails, the published dataset is closed here because no access exists yet to
      // close it.
      try ItemByteViews.wrap(published.open(check), plugins.views, byteChunk)
      catch
        case e if NonFatal(e) =>
          published.close()
          throw e
    // Closing the returned access also closes the published dataset.
    new DatasetAccess:
      def list() = access.list()
      def list(path: String) = access.list(path)
      def describe(path: String) = access.describe(path)
      def count(path: String) = access.count(path)
      def view[S](path: String, kind: DataViewType[S]) = access.view(path, kind)
      override def close() =
        try access.close()
        finally published.close()

  def close() = lease.close()
