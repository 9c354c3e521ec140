/*
 * Names the daemon lifecycle events and converts them to and from EventBus event types of the form
 * daemon.<class name>:<id>. fireEvent builds that string from the event's class name and its one
 * field. extractEvent parses it back through the byName table. A new event class must therefore
 * also join that list, or it will decode as Unknown.
 */
package ambience.etl.daemon

import ambience.etl.daemon.Model.DaemonId
import ambience.framework.EventBus
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document

sealed trait DaemonEvent extends Product

object DaemonEvent {
  case class Start(id: DaemonId)                  extends DaemonEvent
  case class Started(id: DaemonId)                extends DaemonEvent
  case class Stop(id: DaemonId)                   extends DaemonEvent
  case class Stopped(id: DaemonId)                extends DaemonEvent
  case class Restart(id: DaemonId)                extends DaemonEvent
  case class Restarted(id: DaemonId)              extends DaemonEvent
  case class Failed(id: DaemonId)                 extends DaemonEvent
  case class Error(id: DaemonId)                  extends DaemonEvent
  case class RunningDaemon(id: DaemonId)          extends DaemonEvent
  case class RunningDaemonConfirmed(id: DaemonId) extends DaemonEvent

  /** What an event type that holds no daemon event reads as; nobody matches it. */
  case object Unknown extends DaemonEvent

  /**
   * The id used to build each sample is thrown away; only the sample's class name, such as "Stop",
   * becomes the key.
   */
  private val byName: Map[String, DaemonId => DaemonEvent] =
    List[DaemonId => DaemonEvent](Start(_), Started(_), Stop(_), Stopped(_), Restart(_), Restarted(_),
      Failed(_), Error(_), RunningDaemon(_), RunningDaemonConfirmed(_))
      .map(event => event(DaemonId("")).productPrefix -> event).toMap

  /** Publishes the event on EventBus under the event type "daemon.<event>:<id>". */
  def fireEvent(event: DaemonEvent, doc: Document = Document()): Task[Unit] =
    // The id prints as its plain value, so Stop(DaemonId("a1")) is published as "daemon.Stop:a1".
    Task(EventBus.publish(s"daemon.${event.productPrefix}:${event.productIterator.mkString}", doc))

  def extractEvent(eventType: String): DaemonEvent = eventType match {
    // "daemon.Stop:a1" gives Stop(DaemonId("a1")); a name not in byName, or a type without the
    // daemon. prefix, gives Unknown.
    case s"daemon.$name:$id" => byName.get(name).fold[DaemonEvent](Unknown)(_(DaemonId(id)))
    case _                   => Unknown
  }
}
