package ambience.etl.daemon

import ambience.etl.daemon.Model.DaemonId

// DaemonMonitor ends a daemon's stream with one of these.
case class StopException(id: DaemonId)    extends Exception(s"Daemon '$id' stopped")
case class RestartException(id: DaemonId) extends Exception(s"Daemon '$id' restarting")
case class ReclaimException(id: DaemonId) extends Exception(s"Daemon '$id' reclaimed")
