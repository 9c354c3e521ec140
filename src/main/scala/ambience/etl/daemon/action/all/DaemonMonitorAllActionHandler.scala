/*
 * Runs one monitor action per daemon id in parallel and merges their outcomes into one result.
 * Every Left message is gathered into a LogMessageList; if there are none, the result is RUnit.
 * Subclasses supply buildMonitorActionHandler, which run calls once for each id.
 */
package ambience.etl.daemon.action.all

import ambience.etl.daemon.DaemonLogger
import ambience.etl.daemon.Model.DaemonId
import ambience.etl.daemon.action.DaemonMonitorActionHandler
import com.elixirtech.arch.LogMessage
import ambience.arch._
import LogMessage._
import ambience.etl.arch._
import ambience.etl.daemon._
import ambience.etl.daemon.ModelEncoderDecoder._
import MessageTypes._
import Action._
import cats.implicits._

abstract class DaemonMonitorAllActionHandler(ids: Set[DaemonId], name : String) extends DaemonLogger {
  import monix.eval._
  debug(s"DaemonMonitorAllActionHandler $name created ${ids.mkString(",")} ")
  def buildMonitorActionHandler(id: DaemonId): DaemonMonitorActionHandler

  def run() : TELMU = {
    Task.parSequence(
      ids.map(id => buildMonitorActionHandler(id).run())
    ).map(reply => {

      // With an empty id set there are no replies and no errors, so run returns RUnit.
      val errs = reply.toList.collect{
        case Left(lm) => lm
      }

      debug("errs:" + errs.map(_.msg))
      if (errs.nonEmpty) {
        left(LogMessageList(errs))
      }
      else RUnit
    })
  }
}
