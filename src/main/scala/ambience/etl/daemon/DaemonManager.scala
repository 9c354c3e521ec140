/*
 * Keeps each daemon's status in a process-wide concurrent map. Every update replaces the whole
 * entry, and getDaemon gives an Error for an id that was never set.
 */
package ambience.etl.daemon

import scala.collection.concurrent.TrieMap

import ambience.arch.ELM
import ambience.etl.daemon.Model.{Daemon, DaemonId, DaemonStatus}
import com.elixirtech.arch.LogMessage
import monix.eval.Task

/** The daemons and their status, in memory. */
object DaemonManager {
  private val daemons = TrieMap.empty[DaemonId, Daemon]

  def getDaemon(id: DaemonId): Task[ELM[Daemon]] =
    Task(daemons.get(id).toRight(LogMessage.Error(s"Daemon '$id' not found")))

  def updateStatus(id: DaemonId, status: DaemonStatus): Task[Unit] =
    Task(daemons.put(id, Daemon(id, status))).void

  def updateStatusIdle(id: DaemonId): Task[Unit] = updateStatus(id, DaemonStatus.Idle)

  /** Back to not running. */
  def reset(id: DaemonId): Task[Unit] = updateStatus(id, DaemonStatus.NotRunning)
}
