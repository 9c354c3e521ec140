/*
 * Runs each daemon ETL step on a JSON record against the live DaemonLoop and the in-memory
 * DaemonManager. The tests share that state, so each uses its own ids to stay independent of run
 * order. The steps talk through the event bus, so the loop is started once before any test.
 */
package ambience.etl.daemon

import java.nio.file.{Files, Paths}

import scala.jdk.CollectionConverters._

import ambience.SystemScheduler.global
import ambience.etl.{Builder, ETLRecord, ETLStep}
import ambience.etl.daemon.Model.{DaemonId, DaemonStatus}
import ambience.etl.daemon.action.{DaemonActionHandler, StartAction}
import ambience.etl.daemon.etl._
import com.elixirtech.arch.LogMessage
import monix.reactive.Notification.{OnError, OnNext}
import monix.reactive.Observable
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DaemonStepsTest {

  @BeforeAll def startLoop(): Unit = DaemonLoop.start()

  private def flow(builder: Builder, records: Observable[ETLRecord]): Observable[ETLRecord] =
    // Builds the step from a bare step definition; toOption.get throws on a build error and so
    // fails the test.
    builder.build(new Builder.Context("test", "test"), ETLStep(builder.stepType)).toOption.get(records)

  private def run(builder: Builder, json: String): List[ETLRecord] =
    flow(builder, Observable.now(ETLRecord(json))).toListL.runSyncUnsafe()

  /**
   * ids("a1", "a2") is the record {"elx-daemon-ids": ["a1", "a2"]}.
   */
  private def ids(list: String*) = ETLRecord("elx-daemon-ids" -> list)

  private def status(id: String) = DaemonManager.getDaemon(DaemonId(id)).runSyncUnsafe().map(_.status)

  @Test def startRunsEachDaemonOnce(): Unit = {
    // A step that acted passes its input record on unchanged.
    assertEquals(List(ids("a1", "a2")), run(ETLDaemonStart, ids("a1", "a2").toJson()))
    assertEquals(Right(DaemonStatus.Running), status("a1"))
    assertEquals(Right(DaemonStatus.Running), status("a2"))
    // An id that is already running, or a record with no id list, yields one empty record instead.
    assertEquals(List(ETLRecord.empty), run(ETLDaemonStart, ids("a1").toJson()))
    assertEquals(List(ETLRecord.empty), run(ETLDaemonStart, """{"foo": 1}"""))
  }

  @Test def stopEndsARunningDaemonOnly(): Unit = {
    run(ETLDaemonStart, ids("b1").toJson())
    assertEquals(List(ids("b1")), run(ETLDaemonStop, ids("b1").toJson()))
    // After the stop completes, the status reads Idle.
    assertEquals(Right(DaemonStatus.Idle), status("b1"))
    // Its chain has ended, so it starts again.
    assertEquals(List(ids("b1")), run(ETLDaemonStart, ids("b1").toJson()))

    // An id that never started is not confirmed as running, so the stop gives an empty record and
    // the status reads NotRunning.
    assertEquals(List(ETLRecord.empty), run(ETLDaemonStop, ids("b9").toJson()))
    assertEquals(Right(DaemonStatus.NotRunning), status("b9"))
  }

  @Test def restartRunsTheChainAgain(): Unit = {
    run(ETLDaemonStart, ids("c1").toJson())
    assertEquals(List(ids("c1")), run(ETLDaemonRestart, ids("c1").toJson()))
    // A restart runs the chain again, so the status is back to Running and a new Start is refused.
    assertEquals(Right(DaemonStatus.Running), status("c1"))
    assertEquals(List(ETLRecord.empty), run(ETLDaemonStart, ids("c1").toJson()))
  }

  @Test def runnersSavesTheIdsOnce(): Unit = {
    // The step passes duplicates on, but the file holds each id once, in the order first seen.
    assertEquals(List(ids("s1", "s2", "s1")), run(ETLDaemonRunners, ids("s1", "s2", "s1").toJson()))
    assertEquals(List("s1", "s2"), Files.readAllLines(Paths.get(DaemonConfig.systemSettingsFile)).asScala.toList)
  }

  @Test def signatureEmitsTheRecordUntilTheDaemonStops(): Unit = {
    val id  = DaemonId("g1")
    val doc = ETLRecord(ETLDaemonHelper.ID_FIELD -> "g1")
    // The status is set directly, with no chain in DaemonLoop, so only the signature's own monitor
    // reacts.
    DaemonManager.updateStatus(id, DaemonStatus.Running).runSyncUnsafe()
    // Each emitted record sets the status to Stopping, so the stream ends after one record with
    // StopException; materialize keeps that error as a value to compare.
    val events = flow(ETLDaemonSignature, Observable.now(doc))
      .mapEval(d => DaemonManager.updateStatus(id, DaemonStatus.Stopping).as(d))
      .materialize
      .toListL
      .runSyncUnsafe()
    assertEquals(List(OnNext(doc), OnError(StopException(id))), events)
    assertEquals(Right(DaemonStatus.Idle), status("g1"))
    // The ended monitor polls no more, so a later stop is left to the daemon's next chain.
    DaemonManager.updateStatus(id, DaemonStatus.Stopping).runSyncUnsafe()
    // Waits five poll delays to show that the status stays at Stopping.
    Thread.sleep((ETLDaemonSignature.DELAY * 5).toMillis)
    assertEquals(Right(DaemonStatus.Stopping), status("g1"))
    // A record without the id field emits nothing.
    assertEquals(Nil, run(ETLDaemonSignature, """{"foo": 1}"""))
  }

  @Test def handlerFailures(): Unit = {
    val id = DaemonId("h1")
    // Nothing answers with Stopped, so the handler runs out its timeout and gives a Warn.
    val neverCompleted = new DaemonActionHandler(id, "Test", ETLRecord.empty) {
      def actionEvent(id: DaemonId): DaemonEvent          = DaemonEvent.RunningDaemon(id)
      def actionCompletedEvent(id: DaemonId): DaemonEvent = DaemonEvent.Stopped(id)
    }
    assertEquals(Left(LogMessage.Warn(DaemonActionResponse.timeout(id))), neverCompleted.run().runSyncUnsafe())

    // The first start puts h2 in chains, so the second meets the loop's already-running guard.
    new StartAction("h2").run().runSyncUnsafe()
    assertEquals(
      Left(LogMessage.Error("Start failed for Daemon 'h2'. h2 is already running")),
      new StartAction("h2").run().runSyncUnsafe())
  }
}
