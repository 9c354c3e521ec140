package ambience.etl.daemon

import org.slf4j.LoggerFactory

/** Writes audit entries to a log of their own, "audit". */
object AuditHelper {
  private val audit = LoggerFactory.getLogger("audit")

  def send(user: String, success: Boolean, source: String, action: String, details: Option[String]): Unit =
    audit.info(s"user=$user success=$success source=$source action=$action details=${details.getOrElse("")}")
}
