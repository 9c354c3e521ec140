/*
 * Helpers for the daemon steps: random ids, reading the string values of a BSON array, and fanning
 * one action out over a set of daemons.
 */
package ambience.etl.daemon

import java.util.UUID

import scala.jdk.CollectionConverters._

import ambience.arch.TELMU
import ambience.etl.daemon.Model.DaemonId
import ambience.etl.daemon.action.{DaemonMonitorActionHandler, RestartAction, StopAction}
import ambience.etl.daemon.action.all.{DaemonMonitorAllActionHandler, StartAllAction}
import org.bson.{BsonArray, BsonString}

object DaemonUtil {
  def uuid(): String = UUID.randomUUID().toString

  /** The strings of the array; other values are left out. */
  def toStringList(array: Option[BsonArray]): Option[List[String]] =
    // Non-strings are dropped, so ["a", 1] gives Some(List("a")); a missing array gives None, not
    // an empty list.
    array.map(_.getValues.asScala.toList.collect { case s: BsonString => s.getValue })

  def startAllDaemons(ids: Set[DaemonId]): TELMU = new StartAllAction(ids).run()

  def stopAllDaemons(ids: Set[DaemonId]): TELMU =
    // The anonymous subclass supplies one StopAction per id; RestartAll below differs only in its
    // name and action.
    new DaemonMonitorAllActionHandler(ids, "StopAll") {
      def buildMonitorActionHandler(id: DaemonId): DaemonMonitorActionHandler = new StopAction(id)
    }.run()

  def restartAllDaemons(ids: Set[DaemonId]): TELMU =
    new DaemonMonitorAllActionHandler(ids, "RestartAll") {
      def buildMonitorActionHandler(id: DaemonId): DaemonMonitorActionHandler = new RestartAction(id)
    }.run()
}
