/*
 * Coordinates parsing of workspace files. Events are staged, then drained into one cycle at a
 * time, which either reparses the whole tree or parses chosen URIs in isolation. Callers of
 * awaitUnit get a per-URI promise that is settled when a cycle publishes that unit. The cycle
 * handle, the pending map and staging checks are guarded by one lock, and methods named Unsafe
 * expect the caller to hold it. An EventDispatchPolicy decides a cycle's shape asynchronously, and
 * new events that touch what the running cycle covers cancel it. When a cycle settles, waiters
 * whose URI is no longer staged are settled from cache or re-staged, and another cycle starts if
 * work remains.
 */
package org.garletia.als.server.workspace.orchestrator

import org.garletia.als.common.cancellation.{
  CancellationException,
  CancellationSource,
  CancellationToken
}
import org.garletia.als.logger.Logger
import org.garletia.als.server.modules.ast.{
  NotificationKind,
  CHANGE_CONFIG,
  CHANGE_FILE,
  CLOSE_FILE
}
import org.garletia.als.server.modules.workspace.{
  ParserStagingArea,
  Snapshot,
  UnitNotFoundException
}

import java.util.concurrent.atomic.AtomicBoolean
import scala.collection.mutable
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.{Failure, Success}

/**
 * U is the unit type handed to waiters and T is the parsed tree type. The implicit
 * ExecutionContext runs every cycle continuation.
 */
class ParseOrchestrator[U, T](val stagingArea: ParserStagingArea,
                              private[this] val workflow: Workflow[U, T],
                              private[this] val cache: Cache[U],
                              private[this] val publisher: Publisher[U, T],
                              private[this] val policy: EventDispatchPolicy)(
    implicit ec: ExecutionContext) {

  /**
   * JVM monitors are reentrant, so callbacks such as failPendingFor can lock again from code that
   * already holds this monitor.
   */
  private val lock: Object = new Object

  /**
   * All callers awaiting the same URI share one promise. It is removed before completion, so a
   * later request for that URI gets a fresh promise.
   */
  private val pending: mutable.HashMap[String, Promise[U]] =
    mutable.HashMap.empty

  /**
   * Set only by disable and never cleared. It is read both inside and outside the lock.
   */
  private val disabled: AtomicBoolean = new AtomicBoolean(false)

  /**
   * Routing info for the running cycle. shape starts as None and is replaced by copy once the
   * policy resolves.
   */
  private case class CycleHandle(
      future: Future[Unit],
      source: CancellationSource,
      shape: Option[CycleShape], // None while starting (shape determined async)
      snapshotUris: Set[String], // files in the drained snapshot
      isConfigCycle: Boolean // snapshot contained CHANGE_CONFIG
  ) {
    def isTreeCycle: Boolean = shape.contains(CycleShape.Tree)
    def isolatedTargets: Set[String] = shape match {
      case Some(CycleShape.Isolated(ts)) => ts
      case _                             => Set.empty
    }
    def isStarting: Boolean = shape.isEmpty
  }

  /**
   * Holds at most one cycle. It is set under the lock when a cycle starts and cleared in
   * onCycleSettled.
   */
  private var cycle: Option[CycleHandle] = None

  def initialized: Future[Unit] = isInitializedPromise.future

  /** Determine whether the current in-flight cycle covers the given URI. */
  private def cycleCovers(uri: String): Boolean = cycle.exists { c =>
    // Until the shape is known, coverage follows the tree rules. A config cycle covers every URI;
    // otherwise a URI is covered if the cache places it in the tree or the drained snapshot held
    // it.
    if (c.isStarting) {
      c.isConfigCycle || cache.isInTree(uri) || c.snapshotUris.contains(uri)
    } else if (c.isTreeCycle) {
      c.isConfigCycle || cache.isInTree(uri) || c.snapshotUris.contains(uri)
    } else {
      // An isolated cycle covers only the URIs it is parsing.
      c.isolatedTargets.contains(uri)
    }
  }

  def init(): Future[Unit] = {
    lock.synchronized {
      // As in scheduleIfIdleUnsafe, one cycle at a time: a cycle already running schedules the
      // staged events when it settles.
      if (cycle.isEmpty && stagingArea.hasPending) {
        val (handle, fut) = startCycleUnsafe()
        cycle = Some(handle)
        // Unlike scheduleIfIdleUnsafe, which uses onComplete, transform makes the returned future
        // wait until onCycleSettled has run.
        fut.transform { res =>
          onCycleSettled()
          res match {
            case Success(_) =>
              Success(())
            case r => r.map(_ => ())
          }
        }
      } else {
        Future.unit
      }
    }
  }.transform { res =>
    // trySuccess and tryFailure let init be called more than once without throwing. The future
    // init returns always succeeds, and only the initialized future carries a failure.
    res match {
      case Success(_) => isInitializedPromise.trySuccess(())
      case Failure(e) => isInitializedPromise.tryFailure(e)
    }
    Success(())
  }

  /**
   * If the unit is cached and neither staged nor covered by the running cycle, it is returned at
   * once. If it is staged or covered, the caller waits for that cycle. If none of these hold,
   * CHANGE_FILE is enqueued and a cycle is scheduled.
   */
  def awaitUnit(uri: String): Future[U] = lock.synchronized {
    val covered = cycleCovers(uri)
    val staged  = stagingArea.contains(uri)
    val cached  = cache.cachedUnit(uri)
    if (disabled.get()) {
      Future.failed(new UnitNotFoundException(uri, ""))
    } else if (cached.isDefined && !covered && !staged) {
      Future.successful(cached.get)
    } else {
      // Concurrent callers for the same URI receive the same promise.
      val promise = pending.getOrElseUpdate(uri, Promise[U]())
      if (!staged && !covered && cached.isEmpty) {
        stagingArea.enqueue(uri, CHANGE_FILE)
        scheduleIfIdleUnsafe()
      }
      promise.future
    }
  }

  /**
   * Events are ignored after disable. A cancelled cycle still completes normally, and
   * onCycleSettled then schedules the newly staged events.
   */
  def stage(uri: String, kind: NotificationKind): Future[Unit] = {
    lock.synchronized {
      if (!disabled.get()) {
        stagingArea.enqueue(uri, kind)
        cycle.foreach { c =>
          if (invalidates(kind, uri, c)) c.source.cancel()
        }
        scheduleIfIdleUnsafe()
      }
    }
    Future.unit
  }

  def disable(): Future[Unit] = {
    val (toCancel, knownAtDisable, toFail) = lock.synchronized {
      // Only the first call gets past compareAndSet. Later calls skip the cancel and failure steps
      // and still return the same future.
      if (!disabled.compareAndSet(false, true)) {
        (None, Iterable.empty[String], Nil)
      } else {
        val pendingSnap = pending.iterator.toList
        pending.clear()
        (cycle.map(_.source), cache.allKnownUris, pendingSnap)
      }
    }
    // Cancelling, failing waiters and publishing removals happen outside the lock, so their
    // callbacks never run while it is held.
    toCancel.foreach(_.cancel())
    toFail.foreach {
      case (uri, p) =>
        p.tryFailure(
          new UnitNotFoundException(uri, "workspace-disabled"))
    }
    knownAtDisable.foreach(uri => publisher.onRemoveFile(uri))
    isDisabledPromise.trySuccess(())
    isDisabledPromise.future
  }

  private val isInitializedPromise: Promise[Unit] = Promise()

  private val isDisabledPromise: Promise[Unit] = Promise()

  def shutdown(): Future[Unit] = isDisabledPromise.future

  /**
   * Recurses after each cycle, because settling can start another cycle. It completes once no
   * cycle runs and nothing is staged, or once the orchestrator is disabled.
   */
  def whenIdle: Future[Unit] =
    lock.synchronized {
      if (disabled.get()) None
      else if (cycle.isEmpty && !stagingArea.hasPending) None
      else {
        if (cycle.isEmpty) {
          Logger.warning(
            "whenIdle: staging has work but no cycle is scheduled — scheduling one; investigate scheduleIfIdleUnsafe paths.",
            "ParseOrchestrator",
            "whenIdle"
          )
          scheduleIfIdleUnsafe()
        }
        cycle.map(_.future)
      }
    } match {
      case None      => Future.unit
      case Some(fut) => fut.flatMap(_ => whenIdle)
    }

  /** Whether an event of `kind` on `uri` invalidates the in-flight cycle `c`. */
  private def invalidates(kind: NotificationKind,
                          uri: String,
                          c: CycleHandle): Boolean =
    // While the shape is undecided, CHANGE_CONFIG or any in-tree URI cancels the cycle. Once the
    // shape is known, CHANGE_CONFIG cancels only a tree cycle. For example, a config change during
    // an isolated parse of b leaves that cycle running, while a change to b itself cancels it.
    if (c.isStarting) {
      kind == CHANGE_CONFIG || cache.isInTree(uri)
    } else {
      (kind == CHANGE_CONFIG && c.isTreeCycle) ||
      cache.isInTree(uri) ||
      (!c.isTreeCycle && c.isolatedTargets.contains(uri))
    }

  /**
   * Returns the pending URIs, a text description of the cycle, whether staging has work, and the
   * disabled flag, all read under one lock.
   */
  def debugSnapshot(): (Set[String], Option[String], Boolean, Boolean) =
    lock.synchronized {
      val cycleDesc = cycle.map { c =>
        val cancelled = c.source.token.isCancelled
        if (c.isStarting) {
          s"starting(snapshot=${c.snapshotUris.size}, cancelled=$cancelled)"
        } else if (c.isTreeCycle) {
          s"tree(snapshot=${c.snapshotUris.size}, cancelled=$cancelled)"
        } else {
          s"isolated(targets=${c.isolatedTargets.size}, cancelled=$cancelled)"
        }
      }
      (pending.keys.toSet, cycleDesc, stagingArea.hasPending, disabled.get())
    }

  /** Must be called inside `lock`. Starts a cycle asynchronously. */
  private def scheduleIfIdleUnsafe(): Unit = {
    // Because these conditions are checked again here, a caller cannot start a second concurrent
    // cycle.
    if (cycle.isEmpty && stagingArea.hasPending && !disabled.get()) {
      val (handle, fut) = startCycleUnsafe()
      cycle = Some(handle)
      // The cycle future never fails from cancellation, because startCycleUnsafe recovers it, and
      // every outcome clears the cycle.
      fut.onComplete(_ => onCycleSettled())
    }
  }

  private def onCycleSettled(): Unit = {
    // Clears the handle before the rescue, so re-staged orphans see no cycle covering them.
    val mustReschedule = lock.synchronized {
      cycle = None
      rescueOrphanedPendingUnsafe()
      stagingArea.hasPending && !disabled.get()
    }
    // The second lock section re-checks idleness inside scheduleIfIdleUnsafe, so a cycle started
    // in between is not duplicated.
    if (mustReschedule) lock.synchronized { scheduleIfIdleUnsafe() }
  }

  /** Rescue waiters whose URI is no longer staged: settle from cache, else
    * re-stage for the next cycle.
    */
  private def rescueOrphanedPendingUnsafe(): Unit = {
    if (disabled.get()) return
    // Orphans are waiters whose URI is not staged, such as units the finished cycle never
    // produced.
    val orphans = pending.keys.filterNot(uri => stagingArea.contains(uri)).toList
    doRescueUnsafe(orphans)
  }

  private def doRescueUnsafe(orphans: List[String]): Unit = {
    if (orphans.isEmpty) return
    // With a CHANGE_CONFIG queued, leave the orphans to that cycle instead of
    // settling them from cache.
    if (stagingArea.hasChangeConfig) {
      Logger.debug(
        s"Deferring ${orphans.size} orphan(s) to next CHANGE_CONFIG cycle: ${orphans.mkString(", ")}",
        "ParseOrchestrator",
        "rescueOrphanedPendingUnsafe"
      )
      return
    }
    // For example, with pending {a, b} and only a cached, a is settled from cache and b is
    // enqueued as CHANGE_FILE. That makes hasPending true, so onCycleSettled reschedules.
    val (resolvable, toStage) =
      orphans.partition(uri => cache.cachedUnit(uri).isDefined)
    if (resolvable.nonEmpty) {
      Logger.warning(
        s"Settling ${resolvable.size} orphan(s) from cache (returning prior-cycle units): ${resolvable.mkString(", ")}",
        "ParseOrchestrator",
        "rescueOrphanedPendingUnsafe"
      )
    }
    if (toStage.nonEmpty) {
      Logger.debug(
        s"Re-staging ${toStage.size} orphan(s) for next cycle: ${toStage.mkString(", ")}",
        "ParseOrchestrator",
        "rescueOrphanedPendingUnsafe"
      )
    }
    resolvable.foreach(uri =>
      cache.cachedUnit(uri).foreach(fulfillPendingFor(uri, _)))
    toStage.foreach(uri => stagingArea.enqueue(uri, CHANGE_FILE))
  }

  /** Must be called inside `lock`. Drains staging and starts an async cycle. */
  private def startCycleUnsafe(): (CycleHandle, Future[Unit]) = {
    // Each cycle gets its own cancellation source, so cancelling it never affects later cycles.
    val source   = CancellationSource()
    val token    = source.token
    val snapshot = stagingArea.snapshot()

    // Populate routing fields immediately from the snapshot.
    val snapshotUris  = snapshot.files.map(_._1).toSet
    val isConfigCycle = snapshot.files.exists(_._2 == CHANGE_CONFIG)

    // CLOSE_FILE on a URI outside the tree: remove it and settle its waiter
    // as not-found.
    val isolatedCloses =
      // Handled synchronously under the lock, before the asynchronous part of the cycle runs.
      snapshot.files.collect {
        case (uri, CLOSE_FILE) if !cache.isInTree(uri) => uri
      }
    isolatedCloses.foreach { uri =>
      publisher.onRemoveFile(uri)
      failPendingFor(uri, new UnitNotFoundException(uri, "closed"))
    }

    val fut: Future[Unit] =
      // A drained snapshot with no files completes at once.
      if (snapshot.files.isEmpty) Future.unit
      else {
        policy
          .requiresTreeReparse(snapshot, cache.isInTree, cache.isChanged)
          .flatMap { asTree =>
            val isolatedKeys =
              if (asTree) Set.empty[String] else policy.isolatedUris(snapshot)
            val concreteShape =
              if (asTree) CycleShape.Tree else CycleShape.Isolated(isolatedKeys)
            lock.synchronized {
              // Switches the cycle's routing in cycleCovers and invalidates from the starting
              // rules to the tree or isolated rules.
              cycle = cycle.map(_.copy(shape = Some(concreteShape)))
            }
            // An event may have cancelled the cycle while the policy was deciding; in that case
            // parsing is skipped entirely.
            if (token.isCancelled) Future.unit
            else if (asTree) runTreeCycle(snapshot, token)
            else runIsolatedCycle(isolatedKeys, token)
          }
      }

    // A cancelled cycle completes normally.
    val recoveredFut = fut.recover { case _: CancellationException => () }
    (CycleHandle(recoveredFut, source, None, snapshotUris, isConfigCycle),
      recoveredFut)
  }

  /**
   * Parses and then publishes. A publish failure is logged and rethrown, then reaches recover,
   * which settles every waiter through settlePendingFromFailedCycle.
   */
  private def runTreeCycle(snapshot: Snapshot,
                           token: CancellationToken): Future[Unit] = {
    workflow
      .parseTree(snapshot, token)
      .map { tree =>
        if (!token.isCancelled) {
          try publishTree(tree, snapshot)
          catch {
            case t: Throwable =>
              Logger.error(
                Logger.formatThrowable("publishTree aborted", t),
                "ParseOrchestrator",
                "runTreeCycle")
              throw t
          }
        }
      }
      .recover {
        case _: CancellationException => ()
        case e =>
          // Errors that arrive after cancellation are dropped, and their waiters stay pending for
          // rescue or the next cycle.
          if (!token.isCancelled) {
            Logger.error(
              Logger.formatThrowable("runTreeCycle failed", e),
              "ParseOrchestrator",
              "runTreeCycle")
            settlePendingFromFailedCycle(e)
          }
      }
  }

  private def runIsolatedCycle(uris: Set[String],
                               token: CancellationToken): Future[Unit] = {
    // Each URI recovers on its own, so one failed parse fails only that URI's waiter, and
    // Future.sequence still completes.
    val perUri: Iterable[Future[Unit]] = uris.map { uri =>
      workflow
        .parseIsolated(uri, token)
        .map { value =>
          if (!token.isCancelled) {
            try publishIsolated(uri, value)
            catch {
              case t: Throwable =>
                Logger.error(
                  Logger.formatThrowable(s"publishIsolated aborted for $uri",
                                         t),
                  "ParseOrchestrator",
                  "runIsolatedCycle"
                )
                throw t
            }
          }
        }
        .recover {
          case _: CancellationException => ()
          case e =>
            if (!token.isCancelled) {
              Logger.error(
                Logger.formatThrowable(s"Isolated parse failed for $uri", e),
                "ParseOrchestrator",
                "runIsolatedCycle"
              )
              failPendingFor(uri, e)
            }
        }
    }
    Future.sequence(perUri).map(_ => ())
  }

  private def publishTree(tree: T, snapshot: Snapshot): Unit = {
    publisher.onTreePublished(tree, snapshot)
    val newTreeUris = workflow.treeUris(tree)
    // Settle waiters for tree URIs that aren't staged again.
    newTreeUris.foreach { uri =>
      // A URI staged again keeps its waiter for the next cycle, which will produce a newer unit.
      if (!stagingArea.contains(uri)) {
        // If treeUnit gives nothing, the waiter stays pending and is rescued when the cycle
        // settles.
        workflow.treeUnit(tree, uri).foreach(fulfillPendingFor(uri, _))
      }
    }
  }

  private def publishIsolated(uri: String, value: U): Unit = {
    publisher.onIsolatedPublished(uri, value)
    // As in publishTree, only settle the waiter if the URI isn't staged again.
    if (!stagingArea.contains(uri)) {
      fulfillPendingFor(uri, value)
    }
  }

  /**
   * The promise is removed under the lock and completed outside it, so completion callbacks never
   * run while the lock is held.
   */
  private def fulfillPendingFor(uri: String, value: U): Unit = {
    val maybe = lock.synchronized {
      pending.remove(uri)
    }
    maybe.foreach(_.trySuccess(value))
  }

  private def failPendingFor(uri: String, error: Throwable): Unit = {
    val maybe = lock.synchronized {
      pending.remove(uri)
    }
    // Other errors are wrapped in UnitNotFoundException. When getMessage is null, the wrapper uses
    // toString instead.
    val ex = error match {
      case e: UnitNotFoundException => e
      case _ =>
        new UnitNotFoundException(uri,
                                  Option(error.getMessage)
                                    .getOrElse(error.toString))
    }
    maybe.foreach(_.tryFailure(ex))
  }

  /** Fail or settle every waiter whose cycle threw. Falls back to the cache
    * when the prior cycle already produced a usable unit.
    */
  private def settlePendingFromFailedCycle(error: Throwable): Unit = {
    // Copies the keys under the lock, because each settle call locks again and removes its entry.
    val snapshot = lock.synchronized { pending.keys.toList }
    snapshot.foreach { uri =>
      // A URI with a unit from an earlier cycle gets that unit instead of the error.
      cache.cachedUnit(uri) match {
        case Some(value) => fulfillPendingFor(uri, value)
        case _           => failPendingFor(uri, error)
      }
    }
  }
}

/**
 * Receives the cache's tree-membership and changed checks as functions. isolatedUris is consulted
 * only when requiresTreeReparse yields false.
 */
trait EventDispatchPolicy {

  /** Determine whether the drained snapshot requires a tree re-parse. */
  def requiresTreeReparse(snapshot: Snapshot,
                          isInTreeFn: String => Boolean,
                          isChangedFn: String => Boolean): Future[Boolean]

  /** URIs that should be parsed in isolation when no tree re-parse is triggered. */
  def isolatedUris(snapshot: Snapshot): Set[String]
}

/**
 * A shape of None in CycleHandle means the shape is not decided yet. Tree means a full reparse,
 * and Isolated carries the URIs being parsed.
 */
sealed private[orchestrator] trait CycleShape

private[orchestrator] object CycleShape {
  case object Tree                                extends CycleShape
  final case class Isolated(targets: Set[String]) extends CycleShape
}
