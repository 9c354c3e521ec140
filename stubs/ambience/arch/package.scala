// Stand-in for the ETL platform: its result types, only what this module calls.
package ambience.arch

import com.elixirtech.arch.LogMessage
import monix.eval.Task

type ELM[A] = Either[LogMessage, A]
type ELMU   = ELM[Unit]
type TELMU  = Task[ELMU]

val RUnit: ELMU = Right(())

def left[A](lm: LogMessage): ELM[A] = Left(lm)
