package ambience.etl.daemon.action

import ambience.arch.TELMU
import ambience.etl.daemon.DaemonEvent
import ambience.etl.daemon.DaemonEvent.{Restart, Restarted, Stop, Stopped}
import ambience.etl.daemon.Model.DaemonId
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document

/** Acts only on a daemon that confirms it runs; else gives MonitorRunningDaemonEvent's Warn. */
abstract class DaemonMonitorActionHandler(id: DaemonId, name: String)
    extends DaemonActionHandler(id, name, Document()) {

  override def run(): TELMU =
    new MonitorRunningDaemonEvent(name, id).run().flatMap {
      case Right(_)   => super.run()
      // The Warn completes the wait at once, and actionTask ends this handler's bus subscription.
      case notRunning => Task(promise.success(notRunning)) >> actionTask()
    }
}

class StopAction(id: DaemonId) extends DaemonMonitorActionHandler(id, "Stop") {
  def actionEvent(id: DaemonId): DaemonEvent          = Stop(id)
  def actionCompletedEvent(id: DaemonId): DaemonEvent = Stopped(id)
}

class RestartAction(id: DaemonId) extends DaemonMonitorActionHandler(id, "Restart") {
  def actionEvent(id: DaemonId): DaemonEvent          = Restart(id)
  def actionCompletedEvent(id: DaemonId): DaemonEvent = Restarted(id)
}
