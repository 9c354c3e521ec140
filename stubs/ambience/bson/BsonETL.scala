// Stand-in for the ETL platform: its BSON helpers, only what this module calls.
package ambience.bson

import org.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

object BsonETL {
  def getString(doc: Document, field: String): Option[BsonString] = doc.get[BsonString](field)
}
