/*
 * One Arrow batch with an optional dictionary provider, which is null when absent.
 */
package xstream.data

import org.apache.arrow.vector.VectorSchemaRoot
import org.apache.arrow.vector.dictionary.DictionaryProvider

final case class RecordBatch(root: VectorSchemaRoot, dictionaries: DictionaryProvider = null)
