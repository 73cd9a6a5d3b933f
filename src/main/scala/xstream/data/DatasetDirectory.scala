package xstream.data

/** Datasets listed by accessible data sources, possibly representing a partial listing. */
case class DatasetDirectory(entries: Seq[DatasetInfo], complete: Boolean = true, unavailableSources: Int = 0)
