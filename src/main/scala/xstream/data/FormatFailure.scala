package xstream.data

/** Signals malformed input data. */
class FormatFailure(message: String) extends RuntimeException(message)
