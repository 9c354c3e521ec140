/*
 * Defines the daemon id, its six statuses and a daemon record with a check for each of three
 * statuses: Stopping, Restarting and Reclaiming.
 */
package ambience.etl.daemon

object Model {

  /** Prints as its plain value, so messages read '$id'. */
  case class DaemonId(value: String) {
    override def toString: String = value
  }

  enum DaemonStatus {
    case NotRunning, Idle, Running, Stopping, Restarting, Reclaiming
  }

  case class Daemon(id: DaemonId, status: DaemonStatus) {
    def isStopping: Boolean   = status == DaemonStatus.Stopping
    def isRestarting: Boolean = status == DaemonStatus.Restarting
    def isReclaiming: Boolean = status == DaemonStatus.Reclaiming
  }
}
