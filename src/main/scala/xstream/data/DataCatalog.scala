package xstream.data

/** Lists and opens datasets through a private implementation-owned namespace. */
trait DataCatalog extends AutoCloseable {
  /** Lists datasets without exposing filesystem paths or partitions. */
  def list(): Seq[DatasetInfo]

  /** Repeats a pre-list policy check after catalog I/O and before results can be returned. */
  def list(check: () => Unit): Seq[DatasetInfo] = {
    // The policy is checked both before and after the listing I/O.
    check()
    val result = list()
    // If the policy now fails, its exception propagates and the listing is discarded.
    check()
    result
  }

  /** Creates an immutable public directory. Providers may override this to add completeness metadata. */
  def directory(check: () => Unit): DatasetDirectory = DatasetDirectory(list(check))

  /** Opens a declared dataset; failures must not reveal storage paths or credentials. */
  def open(name: String): PublishedDataset

  /** Repeats a pre-open policy check before opening the dataset. */
  def open(name: String, check: () => Unit): PublishedDataset = {
    // Checked only before opening, with no recheck afterwards.
    check(); open(name)
  }

  /** Releases catalog-owned resources after serving requests stop. */
  def close(): Unit = ()
}
