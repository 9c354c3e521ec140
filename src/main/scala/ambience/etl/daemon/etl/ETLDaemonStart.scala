/*
 * Starts the daemons whose ids are listed in an incoming record's elx-daemon-ids array. build
 * always returns Right with run as the flow; run passes the first record to runDoc, which logs,
 * starts the daemons and audits a success.
 */
package ambience
package etl
package daemon
package etl

import com.elixirtech.arch.LoggingHelper2
import io.circe.DecodingFailure
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonArray

object ETLDaemonStart
    extends Builder
    with LoggingHelper2:
  import Model.*

  val stepType : ETLStepType         = ETLStepType("etldaemon.ETLDaemonStart")
  override def error(step : ETLStep)(err : DecodingFailure): BuildError =
    log.error(s"Can't read ${stepType}")
    BuildError(s"Can't read ${stepType}", step, err)

  def build
  ( cxt : Builder.Context
  , step: ETLStep
  ): Either[BuildError, BsonFlow] =
    Right(ETLDaemonStart.run(cxt)(_))

  def run
  ( cxt : Builder.Context)
  ( from: Observable[ETLRecord]
  ): Observable[ETLRecord] =
    // Only the first record is processed; later ones are dropped, so at most one record leaves
    // this step.
    from take 1 mapEval runDoc(cxt)

  private def runDoc(cxt : Builder.Context)(doc : ETLRecord) =
    DaemonUtil.toStringList(doc.get[BsonArray]("elx-daemon-ids")) match
      case Some(list) =>
        // toSet removes duplicates, so ids ["a","a","b"] start two daemons.
        val ids = list.toSet
        for
          _   <- cxt.logger.infoT (cxt.position, s"Starting Daemons: ${ids.mkString(",")}")
          res <- DaemonUtil.startAllDaemons(ids.map(DaemonId(_)))
          // A Left is logged and ETLRecord.empty is emitted; a Right sends an audit entry and
          // passes the original record on.
          r   <- res match
                   case Left(lm) =>
                     cxt.logger.errorT(cxt.position, lm) as ETLRecord.empty
                   case Right(_) =>
                     Task { AuditHelper.send(cxt.user, true, "ETLDaemonStart", "Start", Some(s"${ids.mkString(",")}"))} as doc
        yield r

      case None =>
        cxt.logger.errorT(cxt.position, s"Array field elx-daemon-ids not found") as ETLRecord.empty
