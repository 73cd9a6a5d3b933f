package xstream.data

/**
 * Request all bytes.
 */
case object AllBytes
