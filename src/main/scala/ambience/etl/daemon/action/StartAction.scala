/*
 * Starts a daemon by firing Start and completing on Started; it takes the id as a raw string and
 * wraps it.
 */
package ambience.etl.daemon.action

import ambience.etl.daemon.DaemonEvent
import ambience.etl.daemon.DaemonEvent.{Start, Started}
import ambience.etl.daemon.Model.DaemonId
import org.mongodb.scala.bson.collection.immutable.Document

class StartAction(id: String) extends DaemonActionHandler(DaemonId(id), "Start", Document()) {
  def actionEvent(id: DaemonId): DaemonEvent          = Start(id)
  def actionCompletedEvent(id: DaemonId): DaemonEvent = Started(id)
}
