package xstream.data

trait DatasetAccess extends DataSetAdapter, AutoCloseable:
  def list(path: String): Seq[Item]
  def count(path: String): Option[Long]
  def view[S](path: String, kind: DataViewType[S]): Option[DataView[S]]

  final def requireView[S](path: String, kind: DataViewType[S]): DataView[S] =
    // Throws instead of returning None; the message names the view kind, not the path.
    view(path, kind).getOrElse(throw IllegalArgumentException(s"unsupported stream view: ${kind.name}"))

  /**
   * Default close does nothing, so handles without resources need no override.
   */
  override def close(): Unit = ()

/** Dataset that hands out access handles. */
trait PublishedDataset extends AutoCloseable:
  def open(check: () => Unit): DatasetAccess
  override def close(): Unit = ()

// ---------------------------------------------------------------------------
// Dataset
// ---------------------------------------------------------------------------

/** Resolved declaration of one dataset served from one source. */
case class DatasetDefinition(
  provider: String,
  source: Map[String, AnyRef] = Map.empty,
  items: Map[String, Map[String, AnyRef]] = Map.empty,
  description: String = DatasetDescriptions.default()
):
  // Runs on every construction, including copy, so an invalid description fails there.
  DatasetDescriptions.validate(description)

  /**
   * Source and item settings are left out, so printing a definition does not reveal them.
   */
  override def toString =
    s"DatasetDefinition($provider,<private settings>)"

case class SourceDefinition(provider: String, settings: Map[String, AnyRef]):
  /**
   * Settings are left out of the text, as in DatasetDefinition.
   */
  override def toString = s"SourceDefinition($provider,<private settings>)"

/** Plugin extension point for a kind of data source. */
trait DatasetProvider extends Plugin:
  def id: String

  /** Key of the items group within this provider's settings. */
  def itemSettingsKey: String = "items"

  /** Opens the dataset described by `definition`. */
  def create(definition: DatasetDefinition, context: DatasetContext): PublishedDataset

/** Settings and services available to providers when creating datasets. */
trait DatasetContext:
  def batchSize: Int
  def inferSample: Int
  def byteChunk: Int

  def countFileRecordsOnStartup: Boolean

  def plugins: PluginEnvironment
  def sources: Map[String, SourceDefinition]
  def createDataset(definition: DatasetDefinition): PublishedDataset
