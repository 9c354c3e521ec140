/*
 * Starts the daemon behind each id at the same time, using one StartAction per id value, and
 * merges any failures into a single LogMessageList; when every start succeeds the result is RUnit.
 */
package ambience.etl.daemon.action.all

import ambience.etl.daemon.DaemonLogger
import ambience.etl.daemon.Model.DaemonId
import ambience.etl.daemon.action.StartAction
import com.elixirtech.arch.LogMessage
import ambience.arch._
import LogMessage._
import ambience.etl.arch._
import ambience.etl.daemon._
import ambience.etl.daemon.ModelEncoderDecoder._
import MessageTypes._
import Action._
import cats.implicits._
class StartAllAction(ids: Set[DaemonId]) extends DaemonLogger {
  import monix.eval._
  def run(): TELMU = Task.parSequence(
    ids.map(id => new StartAction(id.value).run())
  ).map(reply => {

    val errs = reply.toList.collect{
      case Left(lm) => lm
    }

    debug("errs:" + errs.map(_.msg))
    // One failed start makes the whole result Left, but the other starts still run and their
    // errors are reported with it.
    if (errs.nonEmpty) left(LogMessageList(errs))
    else RUnit
  })
}
