/*
 * Subscribes to the event bus and turns each daemon event into work on this system. A Start runs
 * the daemon's signature chain in the background and records its id in chains. Stop and Restart
 * only set a status in DaemonManager; the running chain then ends with one of the exceptions in
 * DaemonExceptions. chainEnded removes the id and then does one of three things: it fires Stopped,
 * runs the chain again for a restart, or marks the daemon Idle and fires Error.
 */
package ambience.etl.daemon

import java.time.Instant

import scala.collection.concurrent.TrieMap

import ambience.SystemScheduler.global
import ambience.etl.Builder
import ambience.etl.daemon.DaemonEvent._
import ambience.etl.daemon.Model.{DaemonId, DaemonStatus}
import ambience.etl.daemon.etl.{ETLDaemonHelper, ETLDaemonSignature}
import ambience.framework.EventBus
import monix.eval.Task
import monix.execution.CancelableFuture
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

/** Runs the daemons on this system and answers the events that the action handlers fire. */
object DaemonLoop extends DaemonLogger {
  private val loadedAt = Instant.now()

  /** The daemons whose chain this system runs. */
  private val chains = TrieMap.empty[DaemonId, Unit]

  /** Keeps the messages published since DaemonLoop was loaded. */
  def filterNow(msg: EventBus.Message): Boolean = !msg.time.isBefore(loadedAt)

  /**
   * Returns at once, and the future completes only if the bus stream ends. mapEval handles events
   * one at a time, in order.
   */
  def start(): CancelableFuture[Unit] =
    EventBus
      .events(filterNow, 100)
      .mapEval(msg => onEvent(extractEvent(msg.eventType)))
      .completedL
      .runToFuture

  private def onEvent(event: DaemonEvent): Task[Unit] =
    event match {
      // Refuses a second Start for an id already in chains; StartAction then reports the "already
      // running" text.
      case Start(id) if chains.contains(id) =>
        fireEvent(Failed(id), Document("error" -> s"$id is already running"))
      case Start(id)                                => runChain(id, Started(id))
      case Stop(id)                                 => DaemonManager.updateStatus(id, DaemonStatus.Stopping)
      case Restart(id)                              => DaemonManager.updateStatus(id, DaemonStatus.Restarting)
      // Only the system that holds the chain answers, so other systems stay silent on a
      // RunningDaemon probe.
      case RunningDaemon(id) if chains.contains(id) => fireEvent(RunningDaemonConfirmed(id))
      case _                                        => Task.unit
    }

  /** Runs the daemon's chain in the background; started is fired once the chain emits its first record. */
  private def runChain(id: DaemonId, started: DaemonEvent): Task[Unit] =
    // The status and the chains entry are both set before this Task returns, so the next event is
    // handled only after the id is registered, and a quick repeat Start is refused.
    DaemonManager.updateStatus(id, DaemonStatus.Running) >> Task {
      chains.put(id, ())
      ETLDaemonSignature
        .run(new Builder.Context("system", s"daemon $id"))(Observable.now(Document(ETLDaemonHelper.ID_FIELD -> id.value)))
        .zipWithIndex
        .mapEval { case (doc, n) =>
          // n is the record's index, so started fires once per chain run, on the first record; a
          // chain that emits nothing never fires it.
          infoT(s"Daemon $id emitted ${doc.toJson()}") >> (if (n == 0) fireEvent(started) else Task.unit)
        }
        .completedL
        .onErrorHandleWith(chainEnded(id, _))
        .runAsyncAndForget
    }

  private def chainEnded(id: DaemonId, ex: Throwable): Task[Unit] =
    // The id is removed first so that a restart's runChain can put it back; a reclaim fires
    // nothing and leaves the status as it is.
    Task(chains.remove(id)) >> (ex match {
      case StopException(_)    => fireEvent(Stopped(id))
      case RestartException(_) => runChain(id, Restarted(id))
      case ReclaimException(_) => Task.unit
      case _ => DaemonManager.updateStatusIdle(id) >> fireEvent(Error(id), Document("error" -> ex.getMessage))
    })
}
