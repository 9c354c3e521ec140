/*
 * Holds the record field that carries a daemon's id.
 */
package ambience.etl.daemon.etl

object ETLDaemonHelper {
  val ID_FIELD = "elx-daemon-id"
}
