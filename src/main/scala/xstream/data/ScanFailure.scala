package xstream.data

/** Error thrown for an invalid or unsupported scan request. */
final class ScanFailure(message: String) extends IllegalArgumentException(message)

object ScanFailure {
  /** Evaluate an expression and rethrow invalid-argument exceptions as a [[ScanFailure]]. */
  def validate[A](f: => A): A = {
    try f
    catch {
      // ScanFailure is an IllegalArgumentException, so without this case it would be wrapped a
      // second time.
      case e: ScanFailure => throw e
      case e: IllegalArgumentException =>
        // A null message becomes "invalid scan".
        throw new ScanFailure(Option(e.getMessage).getOrElse("invalid scan").stripPrefix("requirement failed: "))
      // Literal parse errors from java.time land here.
      case e: java.time.DateTimeException =>
        throw new ScanFailure("invalid date or timestamp literal")
    }
  }
}
