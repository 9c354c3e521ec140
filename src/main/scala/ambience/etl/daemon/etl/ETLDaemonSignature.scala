/*
 * Links ETL records to daemon monitors. For each incoming record that has a daemon id field, the
 * id is stored in the shared context and logged. The record is then emitted, followed by
 * everything its DaemonMonitor publishes. Records without the id field produce nothing. getDaemon
 * looks a daemon up by id and emits it, or nothing if the lookup returns a Left.
 */
package ambience.etl.daemon.etl

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl._
import ambience.etl.daemon.Model.DaemonId
import ambience.etl.daemon.{DaemonConfig, DaemonLogger, DaemonManager, Model}
import io.circe.DecodingFailure
import monix.reactive.Observable
import org.bson.BsonString

object ETLDaemonSignature extends Builder with DaemonLogger {

  val stepType: ETLStepType = ETLStepType("etldaemon.ETLDaemonSignature")

  val DELAY = DaemonConfig.daemonSignatureIntervalMs

  override def error(step: ETLStep)(err: DecodingFailure) = {
    log.error("Can't read " + stepType)
    BuildError("Can't read " + stepType, step, err)
  }

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = Right(run(cxt))

  /**
    * Emits each incoming record that carries a daemon id, followed by
    * everything published by that daemon's monitor.
    */
  def run(cxt: Context)(from: Observable[ETLRecord]): Observable[ETLRecord] = {

    for {
      doc <- from
      // An empty Observable here drops the record, so the later steps run only for records that
      // carry the id.
      daemonId <- saveToContext(cxt, doc)
      _ <- Observable.fromTask(cxt.logger.infoT(cxt.position, ETLDaemonHelper.ID_FIELD + ":" + daemonId.value))
      monitor <- Observable.now(new DaemonMonitor(daemonId))
      // Monix flatMap concatenates, so the next input record is handled only after this monitor's
      // subject completes.
      emit <- Observable.now(doc) ++ monitor.subject
    } yield emit

  }

  def getDaemon(daemonId: BsonString): Observable[Model.Daemon] =
    // Converting the Either with toOption and flattening turns a lookup failure into an empty
    // stream, not an error.
    Observable.fromTask(DaemonManager.getDaemon(DaemonId(daemonId.getValue)).map(telm => Observable.fromIterable(telm.toOption))).flatten

  def saveToContext(cxt: Context, doc: ETLRecord): Observable[DaemonId] =
    Observable fromIterable {
    BsonETL.getString(doc, ETLDaemonHelper.ID_FIELD) map { id =>
      // This changes the shared context, so later steps can read the current daemon id under
      // ID_FIELD.
      cxt.put(ETLDaemonHelper.ID_FIELD, Some(id))
      DaemonId(id.getValue)
    }
  }

}
