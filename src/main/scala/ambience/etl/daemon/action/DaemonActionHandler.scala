/*
 * Runs one daemon action as a request and reply over the event bus, where a subclass supplies the
 * event to fire and the event that marks its completion. Construction starts a watcher that passes
 * each bus event to eventBusUpdate, which completes a shared promise with Right on the completion
 * event or with Left on a Failed or Error event for this daemon. run fires the action event, then
 * waits on that promise within actionTimeout. The watcher is cancelled on success, on failure and
 * when the wait ends.
 */
package ambience
package etl
package daemon
package action

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.Promise

import monix.eval.Task
import monix.execution.CancelableFuture
import org.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

import com.elixirtech.arch.LogMessage

import ambience.arch.{ELMU, TELMU}
import ambience.etl.daemon.Model.DaemonId
import ambience.etl.daemon.DaemonActionResponse.{error => errorResponse, timeout => timeoutResponse}
import ambience.etl.daemon.DaemonEvent._
import ambience.etl.daemon.DaemonUtil.{uuid => getUuid}
import ambience.framework.EventBus

// fires an event and waits for the corresponding completion event to arrive,
// equivalently if a failure event arrives. If a timeout expires then a warning is reported.
// failure conditions
// timeout on action running too long
// Failed & Error events result in failure
abstract class DaemonActionHandler(
    id: DaemonId, 
    name: String, 
    actionEventDocument: Document
) extends DaemonLogger { 
  protected val actionTimeout: FiniteDuration = DaemonConfig.actionTimeoutMs()

  def actionEvent(id: DaemonId): DaemonEvent
  def actionCompletedEvent(id: DaemonId): DaemonEvent
  protected lazy val promise: Promise[ELMU] = Promise()
  protected lazy val uuid       = getUuid()
  debug(s"Daemon Action Handler $name created $id uuid:$uuid")

  /**
   * Started in the constructor, before run, so a reply published right after the action event is
   * fired is not missed.
   */
  private val watcher: CancelableFuture[Unit] =
    EventBus
      .events(DaemonLoop.filterNow, 100)
      .mapEval(msg => eventBusUpdate(DaemonEvent.extractEvent(msg.eventType), msg.doc))
      .completedL
      .runToFuture(SystemScheduler.global)

  /**
   * The action event must be fired before waiting, and the Left or Right outcome comes back as the
   * task's value rather than as a task failure.
   */
  def run(): TELMU = fireActionEvent() >> actionTask()

  def eventBusUpdate(eventType: DaemonEvent, doc: Document): Task[Unit] =
    eventType match {
      case Failed(`id`)                       => failure(doc)
      case Error(`id`)                        => failure(doc)
      // Checked after the Failed and Error cases, so those win for this daemon's id.
      case e if e == actionCompletedEvent(id) => success()
      case _                                  => Task.unit
    }

  def actionTask(): TELMU =
    debugT(s"$name actionTask fired for $id") >>
      Task
        .deferFuture(promise.future)
        .timeout(actionTimeout)
        .onErrorRecover {
          // A timeout yields a Warn result instead of failing the task, and any other error
          // becomes an Error result.
          case _: java.util.concurrent.TimeoutException => Left(LogMessage.Warn(timeoutResponse(id)))
          case ex                                       => Left(LogMessage.Error(errorResponse(id, ex.getMessage)))
        }
        .doOnFinish {
          case Some(ex) => errorT(s"${ex.getMessage}")
          case None     => debugT(s"$name actionTask finished for $id")
        }
        .guarantee(Task(watcher.cancel()))

  def fireActionEvent(): Task[Unit] =
    debugT(s"$name fireActionEvent fired for $id") >>
      fireEvent(actionEvent(id), actionEventDocument)

  def fireRunningDaemonEvent(): Task[Unit] = fireEvent(RunningDaemon(id))

  def success(): Task[Unit] = Task {
    debug(s"Action $name Success for Daemon '$id' uuid:$uuid")
    watcher.cancel()
    promise.success(Right(()))
  }

  def failure(doc: Document): Task[Unit] = Task {
    // A document without an "error" string is reported as "error not found".
    val msg = doc.get[BsonString]("error").map(_.getValue).getOrElse("error not found")
    error(s"Action $name Failed for Daemon '$id' uuid:$uuid. ${msg}")
    watcher.cancel()
    promise.success(Left(LogMessage.Error(s"$name failed for Daemon '$id'. ${msg}")))
  }

}
