/*
 * Sets the daemon system ids from the first incoming record only. The record's "elx-daemon-ids"
 * array is read as a string list, de-duplicated and logged, then saved through SystemSettings. A
 * successful save sends an audit entry and passes the record on. A failed save or a missing array
 * logs an error and emits an empty record instead.
 */
package ambience.etl.daemon.etl

import ambience.etl.Builder.Context
import ambience.etl._
import ambience.etl.daemon.sys.settings.SystemSettings
import ambience.etl.daemon.{AuditHelper, DaemonUtil}
import com.elixirtech.arch.LoggingHelper2
import io.circe.DecodingFailure
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonArray

object ETLDaemonRunners extends Builder with LoggingHelper2 {

  val stepType: ETLStepType = ETLStepType("etldaemon.ETLDaemonRunners")

  override def error(step: ETLStep)(err: DecodingFailure) = {
    log.error("Can't read " + stepType)
    BuildError("Can't read " + stepType, step, err)
  }

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = Right(run(cxt))

  def run(cxt: Context)(from: Observable[ETLRecord]): Observable[ETLRecord] = 
    // take 1 ignores every record after the first, so the step emits at most one record.
    from take 1 mapEval {  doc => 
      DaemonUtil.toStringList(
        doc.get[BsonArray]("elx-daemon-ids")
      ) match {
        case Some(elxDaemonIds) => {
          // Duplicates are dropped before saving and auditing, so ids ["a","b","a"] are saved and
          // logged as "a,b".
          val uniqueIds = elxDaemonIds.distinct
          for {
            _ <- cxt.logger.infoT(cxt.position, "Setting Daemon System ids: " + uniqueIds.mkString(","))
            result <- SystemSettings.saveSystemIds(uniqueIds)
            // A Left from the save is logged and replaced by an empty record, so nothing
            // downstream sees the original document.
            x <- result match {
              case Left(lm) =>
                cxt.logger.errorT(cxt.position,lm).as(ETLRecord.empty)
              case Right(_) =>
                Task {AuditHelper.send(cxt.user,true,"ETLDaemonRunners","Set",Some(uniqueIds.mkString(",")))}.as(doc)
            }
          } yield x
        }
        // Emitting an empty record rather than failing keeps the stream going when the field is
        // absent.
        case None => cxt.logger.errorT(cxt.position,"Array field elx-daemon-ids not found").as(ETLRecord.empty)
      }
    }
    
  }
