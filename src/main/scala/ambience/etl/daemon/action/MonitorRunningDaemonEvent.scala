/*
 * Sends a running-daemon event for one daemon and waits, up to a configured timeout, for a
 * confirmation carrying the same id. A watcher stream subscribes to the event bus when the object
 * is built and completes a shared promise when that confirmation arrives. run fires the event
 * first and then waits on the promise. On timeout the daemon is reset and a warning is returned;
 * the watcher is cancelled however the wait ends.
 */
package ambience.etl.daemon.action

import java.util.concurrent.TimeoutException

import scala.concurrent.Promise

import com.elixirtech.arch.LogMessage
import monix.eval.Task
import monix.execution.CancelableFuture
import org.mongodb.scala.bson.collection.immutable.Document

import ambience.SystemScheduler.global
import ambience.arch._
import ambience.etl.daemon.DaemonConfig.daemonRunningTimeoutMs
import ambience.etl.daemon.Model.DaemonId
import ambience.etl.daemon._
import ambience.framework.EventBus

/** Fires a RunningDaemon event and waits for the matching RunningDaemonConfirmed event on the event bus.
  * If it has not been received after [[ambience.etl.daemon.DaemonConfig.daemonRunningTimeoutMs]] ms, the
  * daemon is reset to not running mode.
  */
class MonitorRunningDaemonEvent(name: String, id: DaemonId) extends DaemonLogger {
  import DaemonActionResponse._
  import DaemonEvent._

  debug(s"MonitorRunningDaemonQuery created $name  $id")

  lazy val promise: Promise[ELMU] =
    Promise[ELMU]()

  def run(): TELMU = fireRunningDaemonEvent() >> runningDaemonTask()

  def eventBusUpdate(eventType: DaemonEvent, doc: Document): Task[Unit] =
    eventType match {
      // The backticks match only a confirmation whose id equals this instance's id; all other
      // events pass through as a no-op.
      case RunningDaemonConfirmed(`id`) =>
        debugT(s"RunningDaemonConfirmed event received  $id") >> Task(promise.success(RUnit)).void

      case _ => Task.unit
    }

  /**
   * Built at construction, so the bus is already being watched before run fires the event.
   */
  private val watcher: CancelableFuture[Unit] =
    EventBus
      .events(d => DaemonLoop.filterNow(d), 100)
      .mapEval(msg => eventBusUpdate(DaemonEvent.extractEvent(msg.eventType), msg.doc))
      .completedL
      .runToFuture

  /**
   * A timeout resets the daemon and yields a Left warning, and any other failure yields a Left
   * error.
   */
  def runningDaemonTask(): Task[ELM[Unit]] =
    debugT(s"$name runningDaemonTask executed for $id") >>
      Task
        .deferFuture(promise.future)
        .timeout(daemonRunningTimeoutMs)
        .onErrorHandleWith {
          case _: TimeoutException =>
            DaemonManager.reset(id).map(_ => Left(LogMessage.Warn(notRunning(id))))

          case ex => Task(Left(LogMessage.Error(DaemonActionResponse.error(id, ex.getMessage))))
        }
        .doOnFinish {
          case Some(ex) => errorT(s"${ex.getMessage}")
          case None     => debugT(s"$name runningDaemonTask finished for $id")
        }
        .guarantee(Task(watcher.cancel()))

  def fireRunningDaemonEvent(): Task[Unit] =
    debugT(s"fireRunningDaemonEvent $id") >> DaemonEvent.fireEvent(DaemonEvent.RunningDaemon(id))
}
