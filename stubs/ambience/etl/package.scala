// Stand-in for the ETL platform: the engine's record, flow and step types, only what this module calls.
package ambience.etl

import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

type ETLRecord = Document
val ETLRecord = Document

type BsonFlow = Observable[ETLRecord] => Observable[ETLRecord]

case class ETLStepType(name: String)

case class ETLStep(stepType: ETLStepType)

case class BuildError(msg: String, step: ETLStep, err: Throwable)
