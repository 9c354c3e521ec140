// Stand-in for the ETL platform: its event bus, in process.
package ambience.framework

import java.time.Instant

import ambience.SystemScheduler
import monix.reactive.{Observable, OverflowStrategy}
import monix.reactive.subjects.ConcurrentSubject
import org.mongodb.scala.bson.collection.immutable.Document

object EventBus {
  case class Message(eventType: String, doc: Document, time: Instant)

  private val subject = ConcurrentSubject.publish[Message](SystemScheduler.global)

  def publish(eventType: String, doc: Document): Unit =
    subject.onNext(Message(eventType, doc, Instant.now()))

  /** The messages published from now on that pass filter, buffered for each subscriber. */
  def events(filter: Message => Boolean, bufferSize: Int): Observable[Message] =
    subject.filter(filter).asyncBoundary(OverflowStrategy.BackPressure(bufferSize))
}
