/*
 * Gives a mixing object an slf4j logger named by its runtime class; the T variants defer each
 * write into a Task for sequencing.
 */
package ambience.etl.daemon

import monix.eval.Task
import org.slf4j.{Logger, LoggerFactory}

trait DaemonLogger {
  lazy val log: Logger = LoggerFactory.getLogger(getClass)

  def debug(msg: String): Unit = log.debug(msg)
  def info(msg: String): Unit  = log.info(msg)
  def error(msg: String): Unit = log.error(msg)

  def debugT(msg: String): Task[Unit] = Task(debug(msg))
  def infoT(msg: String): Task[Unit]  = Task(info(msg))
  def errorT(msg: String): Task[Unit] = Task(error(msg))
}
