// Stand-in for the ETL platform: the scheduler that the platform's tasks run on.
package ambience

import monix.execution.Scheduler

object SystemScheduler {
  implicit lazy val global: Scheduler = Scheduler.global
}
