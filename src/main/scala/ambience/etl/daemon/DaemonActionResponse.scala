/*
 * Builds the failure texts for daemon actions, each showing the id as its plain value.
 */
package ambience.etl.daemon

import ambience.etl.daemon.Model.DaemonId

object DaemonActionResponse {
  def error(id: DaemonId, msg: String): String = s"Action on Daemon '$id' failed: $msg"
  def timeout(id: DaemonId): String            = s"Action on Daemon '$id' timed out"
  def notRunning(id: DaemonId): String         = s"Daemon '$id' is not running"
}
