/*
 * Runs one attempt's commit-or-discard protocol over registered sink participants, tracking an
 * attempt phase under this object's lock and a per-entry state under each entry's lock.
 * Participants register only while the phase is staging. onComplete then commits them one by one
 * and, on the first failure, discards every entry still staged, while onDiscard cleans up in
 * reverse registration order. An entry leaves staged at most once, so its sink's callback and
 * close run at most once, whichever path reaches it first.
 */
package xstream.execution

import java.util.concurrent.CancellationException

import scala.collection.mutable
import scala.util.control.NonFatal

trait SinkParticipant extends AutoCloseable:
  def id: String
  def commitOrder: Int = 0
  def onComplete(): Unit
  def onDiscard(cause: Throwable): Unit

final class SinkCommitException(message: String, cause: Throwable) extends RuntimeException(message, cause)

final class SinkDiscardException(message: String, cause: Throwable) extends RuntimeException(message, cause)

final class SinkTransactions:
  /**
   * error holds the first failure of this entry, and later ones, such as a close failure, are
   * attached to it as suppressed.
   */
  private final class Entry(val sink: SinkParticipant):
    @volatile var state = "staged"
    private var error: Throwable = null

    private def release(): Unit =
      try sink.close()
      catch
        case NonFatal(e) =>
          if error == null then error = e else error.addSuppressed(e)

    def complete(): Unit = synchronized:
      require(state == "staged", s"Sink is not available for commit: ${sink.id}")
      state = "committing"
      try
        sink.onComplete()
        state = "committed"
      catch
        case NonFatal(e) =>
          error = e
          state = "commit_failed"
      finally release()
      // release can set error after a successful onComplete, so the state stays committed but the
      // call still throws.
      if error != null then throw SinkCommitException(s"Sink commit failed; outcome may be uncertain: ${sink.id}", error)

    def discard(cause: Throwable): Unit = synchronized:
      // Only a staged entry runs onDiscard; on a committed or commit_failed entry the call does
      // nothing, while a failed cleanup rethrows its stored error on every later call.
      if state == "staged" then
        state = "discarding"
        try
          sink.onDiscard(cause)
          state = "discarded"
        catch
          case NonFatal(e) =>
            error = e
            state = "discard_failed"
        finally release()
      // A discard that succeeded but whose close failed still counts as a failed cleanup
      if state == "discard_failed" || state == "discarded" && error != null then
        throw SinkDiscardException(s"Sink cleanup failed; attempt cannot be retried: ${sink.id}", error)

  private val entries = mutable.LinkedHashMap.empty[String, Entry]
  /**
   * The phase moves from staging to committing and then committed or commit_failed, or to
   * discarding and then discarded or discard_failed.
   */
  private var phase = "staging"

  def commitStarted: Boolean = synchronized:
    phase == "committing" || phase == "committed" || phase == "commit_failed"

  def states: Map[String, String] = synchronized:
    entries.iterator.map { case (id, e) => id -> e.state }.toMap

  def register(sink: SinkParticipant): AutoCloseable = synchronized:
    require(phase == "staging", "Sink registration after attempt ended")
    require(!entries.contains(sink.id), s"duplicate Sink participant: ${sink.id}")
    val e = Entry(sink)
    entries.update(sink.id, e)
    new AutoCloseable:
      // Discards only this entry, and after a commit it does nothing because the entry is no
      // longer staged.
      override def close(): Unit = e.discard(new CancellationException("attempt cancelled"))

  def onComplete(check: () => Unit = () => ()): Unit =
    val participants = synchronized:
      require(phase == "staging", "attempt already ended")
      phase = "committing"
      // Entries are sorted by commitOrder, then id: a (order 1), b and c (order 0) commit as b, c,
      // a. Taking this snapshot lets the commits run outside the lock.
      entries.values.toVector.sortBy(e => (e.sink.commitOrder, e.sink.id))
    try
      // check runs before each entry, so an exception it throws stops further commits and leads to
      // the same discard as a sink failure.
      participants.foreach(entry =>
        check()
        entry.complete()
      )
      synchronized { phase = "committed" }
    catch
      case NonFatal(cause) =>
        synchronized { phase = "commit_failed" }
        // Committed and failed entries are skipped by the staged check, so only entries not yet
        // reached get onDiscard; their failures are attached to cause.
        participants.foreach(participant =>
          try participant.discard(cause)
          catch case NonFatal(suppressed) => cause.addSuppressed(suppressed)
        )
        throw SinkCommitException("Job Sink commit failed; automatic retry is forbidden", cause)

  def onDiscard(cause: Throwable): Unit =
    val participants = synchronized:
      if phase == "staging" then phase = "discarding"
      // Entries are undone last-registered-first, and Entry.discard leaves already committed
      // entries untouched.
      entries.values.toVector.reverse
    var failure: Throwable = null
    participants.foreach: entry =>
      try entry.discard(cause)
      catch
        case NonFatal(e) => if failure == null then failure = e else failure.addSuppressed(e)
    synchronized:
      // If a commit had started, the phase keeps its commit value and only still-staged entries
      // were cleaned up.
      if phase == "discarding" then phase = if failure == null then "discarded" else "discard_failed"
    if failure != null then throw SinkDiscardException("Job Sink cleanup failed; automatic retry is forbidden", failure)
