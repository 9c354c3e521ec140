package ambience.etl.daemon

import scala.concurrent.duration._

/** Each setting is read from a system property, with its default here. */
object DaemonConfig {
  private def millis(property: String, default: Long): FiniteDuration =
    scala.sys.props.get(property).fold(default)(_.toLong).millis

  def actionTimeoutMs(): FiniteDuration          = millis("daemon.actionTimeoutMs", 30000)
  def daemonRunningTimeoutMs: FiniteDuration     = millis("daemon.runningTimeoutMs", 5000)
  def daemonSignatureIntervalMs: FiniteDuration  = millis("daemon.signatureIntervalMs", 1000)

  /** The file that SystemSettings writes the daemon system ids to. */
  def systemSettingsFile: String = scala.sys.props.getOrElse("daemon.settingsFile", "daemon-system-ids.txt")
}
