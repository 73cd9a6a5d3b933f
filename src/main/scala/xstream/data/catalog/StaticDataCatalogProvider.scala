/*
 * Builds a catalog whose datasets are fixed at creation from the context's configured definitions,
 * and rejects any source settings. Every dataset is created up front, and if one fails, those
 * already built are closed before the error propagates. The returned catalog lists names in sorted
 * order, opens datasets through a forwarding wrapper and closes them all together.
 */
package xstream.data.catalog

import java.io.FileNotFoundException

import scala.collection.mutable
import scala.util.control.NonFatal

import xstream.data._

class StaticDataCatalogProvider extends DataCatalogProvider {

  val id = "static"

  // Factory method for creating a new catalog instance.
  def create(settings: Map[String, Object], context: CatalogContext): DataCatalog = {
    // Validate provider-specific configuration.
    require(settings.isEmpty, "static catalog does not accept source settings")

    // Create the configured datasets, closing any already created ones on failure.
    val built = mutable.Map.empty[String, PublishedDataset]

    try {
      context.configuredDatasets.foreach { case (name, definition) =>
        // An invalid name throws here, so the loop stops and the earlier datasets are cleaned up
        // below.
        DatasetNames.validate(name)
        built(name) = context.createDataset(definition)
      }
    } catch { case e: Throwable if NonFatal(e) =>
      built.values.foreach { p =>
        // Close failures are attached as suppressed, so the creation error stays the one thrown.
        try p.close() catch { case e2: Throwable if NonFatal(e2) => e.addSuppressed(e2) }
      }

      throw e
    }

    val datasets = built.toMap

    new DataCatalog {
      override def list(): Seq[DatasetInfo] = {
        datasets.keys.toSeq.sorted.map { name =>
          // Descriptions come from the configuration on each call, not from the dataset.
          new DatasetInfo(name, context.configuredDatasets(name).description)
        }
      }

      override def open(name: String): PublishedDataset = {
        // Obtain the dataset or fail if there is no such dataset.
        val underlying = datasets.getOrElse(name, throw new FileNotFoundException("dataset unavailable"))

        // Pass-through implementation.
        new PublishedDataset {
          def open(check: () => Unit): DatasetAccess = underlying.open(check)
        }
      }

      override def close(): Unit = {
        // Every dataset is still closed after a failure; the first failure is thrown, with later
        // ones suppressed onto it.
        var failure: Throwable = null

        datasets.values.foreach { p =>
          try {
            p.close()
          } catch { case e: Throwable if NonFatal(e) =>
            if (failure eq null) {
              failure = e
            } else {
              failure.addSuppressed(e)
            }
          }
        }

        if (failure ne null) {
          throw failure
        }
      }
    }
  }
}
