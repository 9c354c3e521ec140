// Stand-in for the ETL platform: its log messages and logging helper, only what this module calls.
package com.elixirtech.arch

import org.slf4j.{Logger, LoggerFactory}

sealed trait LogMessage {
  def msg: String
}

object LogMessage {
  case class Warn(msg: String)  extends LogMessage
  case class Error(msg: String) extends LogMessage
  case class LogMessageList(list: List[LogMessage]) extends LogMessage {
    def msg: String = list.map(_.msg).mkString("; ")
  }
}

trait LoggingHelper2 {
  lazy val log: Logger = LoggerFactory.getLogger(getClass)
}
