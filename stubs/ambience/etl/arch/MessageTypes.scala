// Stand-in for the ETL platform: the message types and actions that the action/all handlers import.
package ambience.etl.arch

object MessageTypes

object Action
