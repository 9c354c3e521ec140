/*
 * Builds an ETL step that restarts the daemons named in the elx-daemon-ids array of the first
 * incoming record. run reads those ids as strings and hands them to DaemonUtil.restartAllDaemons.
 * On success it sends an audit entry and passes the record on. If the restart fails or the array
 * is missing, it logs an error and emits an empty record.
 */
package ambience.etl.daemon.etl

import ambience.etl.daemon.{AuditHelper, DaemonUtil}
import ambience.etl.daemon.Model.DaemonId
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import com.elixirtech.arch.LoggingHelper2
import io.circe.DecodingFailure
import monix.reactive.Observable
import org.bson.BsonArray

object ETLDaemonRestart extends Builder with LoggingHelper2 {
  val stepType = ETLStepType("etldaemon.ETLDaemonRestart")

  override def error(step: ETLStep)(err: DecodingFailure): BuildError = {
    log.error(s"Can't read $stepType")
    BuildError(s"Can't read $stepType", step, err)
  }

  /**
   * The step's settings are never read, so building always succeeds.
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = Right(from => run(cxt)(from))

  def run(cxt: Builder.Context)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    from
      .take(1)
      .mapEval { doc =>
        DaemonUtil.toStringList(doc.get[BsonArray]("elx-daemon-ids")) match {
          case Some(list) =>
            // Turning the list into a Set drops repeats, so [a, a, b] restarts a and b once each.
            val ids: Set[String] = list.toSet

            for {
              _ <- cxt.logger.infoT(cxt.position, s"Restart Daemons: ${ids.mkString(",")}")
              r <- DaemonUtil.restartAllDaemons(ids.map(DaemonId(_)))
              d <- r match {
                case Left(lm) => cxt.logger.errorT(cxt.position, lm).as(ETLRecord.empty)
                case Right(_) =>
                  monix.eval
                    .Task(AuditHelper.send(cxt.user, true, "ETLDaemonRestart", "Restart", Some(ids.mkString(","))))
                    .as(doc)
              }
            } yield {
              d
            }

          case None =>
            cxt.logger.errorT(cxt.position, "Array field elx-daemon-ids not found").as(ETLRecord.empty)
        }
      }
  }

}
