// Stand-in for the ETL platform: the engine's step builder and the context that it builds steps with.
package ambience.etl

import scala.collection.concurrent.TrieMap

import com.elixirtech.arch.LogMessage
import io.circe.DecodingFailure
import monix.eval.Task
import org.slf4j.LoggerFactory

trait Builder {
  def stepType: ETLStepType
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow]
  def error(step: ETLStep)(err: DecodingFailure): BuildError
}

object Builder {
  class Context(val user: String, val position: String) {
    val values = TrieMap.empty[String, Any]

    def put(key: String, value: Any): Unit = values.put(key, value)

    object logger {
      private val log = LoggerFactory.getLogger("etl")

      private def text(msg: String | LogMessage) = msg match {
        case lm: LogMessage => lm.msg
        case s: String      => s
      }

      def infoT(position: String, msg: String | LogMessage): Task[Unit]  = Task(log.info(s"[$position] ${text(msg)}"))
      def errorT(position: String, msg: String | LogMessage): Task[Unit] = Task(log.error(s"[$position] ${text(msg)}"))
    }
  }
}
