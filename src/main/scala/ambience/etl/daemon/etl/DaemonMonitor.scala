/*
 * Watches one daemon in the background and turns a stop, restart or reclaim request into an error
 * on a record subject. Creating the monitor starts a loop on the global scheduler that calls
 * onTick after each delay. onTick reads the daemon and hands off to doStop, doRestart or
 * doReclaim, which log and then fail the subject with the matching exception.
 */
package ambience.etl.daemon.etl

import ambience.etl.daemon.Model.DaemonId
import ambience.etl.daemon._
import ambience.etl.ETLRecord
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable
import monix.reactive.subjects.PublishSubject

class DaemonMonitor(daemonId: DaemonId) extends DaemonLogger {

  /**
   * Failing this subject also ends the polling loop, because attempt turns the error into a
   * completed signal.
   */
  val subject: PublishSubject[ETLRecord] = PublishSubject[ETLRecord]()

  // Polls the daemon's status, one tick per ETLDaemonSignature.DELAY, until the subject is completed
  Observable
    .repeat(())
    .delayOnNext(ETLDaemonSignature.DELAY)
    .mapEval(_ => onTick())
    .takeUntilEval(subject.completedL.attempt)
    .completedL
    .runAsyncAndForget(Scheduler.global)

  def onTick(): Task[Unit] =
    DaemonManager.getDaemon(daemonId).flatMap {
      // The guards are checked in this order, so a daemon flagged both stopping and restarting is
      // stopped; a Left lookup does nothing.
      case Right(d) if d.isStopping   => doStop(daemonId)
      case Right(d) if d.isRestarting => doRestart(daemonId)
      case Right(d) if d.isReclaiming => doReclaim(daemonId)

      case _ => Task.unit
    }

  def doStop(id: DaemonId): Task[Unit] =
    for {
      _ <- infoT(s"doStop $id")
      _ <- DaemonManager.updateStatusIdle(id)
      _ <- Task(subject.onError(StopException(id)))
    } yield ()

  def doRestart(id: DaemonId): Task[Unit] =
    for {
      _ <- infoT(s"doRestart $id")
      _ <- DaemonManager.updateStatusIdle(id)
      _ <- Task(subject.onError(RestartException(id)))
    } yield ()

  def doReclaim(id: DaemonId): Task[Unit] =
    for {
      _ <- infoT(s"doReclaim $id")
      _ <- Task(subject.onError(ReclaimException(id)))
    } yield ()

}
