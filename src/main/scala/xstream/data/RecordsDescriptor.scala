/*
 * Describes RecordBatch streams by Arrow schema, with dictionaries defaulting to null as in
 * RecordBatch.
 */
package xstream.data

import org.apache.arrow.vector.dictionary.DictionaryProvider
import org.apache.arrow.vector.types.pojo.Schema

final case class RecordsDescriptor(schema: Schema, dictionaries: DictionaryProvider = null) extends DataDescriptor[RecordBatch]
