// Stand-in for the ETL platform: the engine's part of running a step, and no more.
// Reads lines "<step type> <JSON record>" from standard input, builds that step, runs its flow
// on the record and prints each record that comes out as JSON.
package ambience.etl

import ambience.SystemScheduler.global
import ambience.etl.daemon.DaemonLoop
import ambience.etl.daemon.etl._
import monix.reactive.Observable

object ETLRunner {
  val builders: Map[String, Builder] =
    List(ETLDaemonStart, ETLDaemonStop, ETLDaemonRestart, ETLDaemonRunners, ETLDaemonSignature)
      .map(b => b.stepType.name -> b).toMap

  def main(args: Array[String]): Unit = {
    DaemonLoop.start()
    for (line <- scala.io.Source.stdin.getLines() if line.trim.nonEmpty) {
      val (name, json) = line.trim.span(!_.isWhitespace)
      builders.get(name) match {
        case None => println(s"Unknown step type: $name")
        case Some(builder) =>
          builder.build(new Builder.Context("etl", name), ETLStep(builder.stepType)) match {
            case Left(err)   => println(err.msg)
            case Right(flow) => flow(Observable.now(ETLRecord(json))).foreachL(r => println(r.toJson())).runSyncUnsafe()
          }
      }
    }
  }
}
