/*
 * Saves the daemon system ids to the file named in DaemonConfig, replacing its contents. A write
 * failure becomes an Error result rather than a failed Task.
 */
package ambience.etl.daemon.sys.settings

import java.nio.file.{Files, Paths}

import scala.jdk.CollectionConverters._

import ambience.arch.{RUnit, TELMU}
import ambience.etl.daemon.DaemonConfig
import com.elixirtech.arch.LogMessage
import monix.eval.Task

object SystemSettings {

  /** Writes the daemon system ids to DaemonConfig.systemSettingsFile, one a line. */
  def saveSystemIds(ids: List[String]): TELMU =
    Task(Files.write(Paths.get(DaemonConfig.systemSettingsFile), ids.asJava))
      .as(RUnit)
      .onErrorRecover { case e => Left(LogMessage.Error(s"Can't save the daemon system ids: $e")) }
}
