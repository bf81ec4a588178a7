package org.garletia.als.server.modules.workspace.relationships

import amf.core.client.scala.model.document.BaseUnit
import org.garletia.als.common.cancellation.CancellationToken
import org.garletia.als.logger.Logger
import org.garletia.als.server.modules.workspace.{CompilableUnit, UnitNotFoundException}
import org.garletia.als.server.modules.workspace.relationships.RelationshipManagerImpl.{
  DefaultMaxEntries,
  VisitorRunner,
  defaultVisitorRunner
}
import org.garletia.als.server.workspace.UnitAccessor
import org.garletia.amfintegration.metrics.HotPathMetrics
import org.garletia.amfintegration.relationships.{AliasInfo, RelationshipLink}
import org.garletia.amfintegration.visitors.{AmfElementDefaultVisitors, AmfElementVisitors}
import org.garletia.lsp.feature.link.DocumentLink
import org.garletia.lsp.feature.telemetry.MessageTypes

import java.util.concurrent.atomic.AtomicBoolean
import scala.collection.mutable
import scala.concurrent.{ExecutionContext, Future}

/**
  * LRU-bounded, invalidation-coherent memo over per-unit relationship results.
  *
  * Entries are keyed by a resolved main-file path (the path whose tree is actually walked), so a
  * fragment's entry is shared with the tree that includes it. Each
  * entry records the strong reference to the AST root it was computed against (the sentinel); a
  * lookup re-validates identity, so a re-parsed unit recomputes. `disable()` releases all memoized
  * results and retained roots.
  */
class RelationshipManagerImpl(visitorRunner: VisitorRunner = defaultVisitorRunner,
                              maxEntries: Int = DefaultMaxEntries)(implicit ec: ExecutionContext)
    extends RelationshipManager {

  // With zero, evictOverflow would drop every entry right after inserting it, so nothing could
  // ever be reused.
  require(maxEntries > 0, s"maxEntries must be positive, got $maxEntries")

  private val component                                               = "RelationshipManagerImpl"
  private val disabledLatch: AtomicBoolean                            = new AtomicBoolean(false)
  private var unitAccessor: Option[UnitAccessor[CompilableUnit]]    = None
  override def withUnitAccessor(ua: UnitAccessor[CompilableUnit]): RelationshipManager = {
    unitAccessor = Some(ua)
    this
  }

  private val mapsLock: AnyRef = new Object

  private case class Entry(sentinel: BaseUnit, results: Future[RelationshipResults])

  // uri/main-file -> memo entry. LinkedHashMap = most-recently-accessed entries move to the tail;
  // evictions take the head (least-recently-accessed entries).
  private val memo: mutable.LinkedHashMap[String, Entry] = mutable.LinkedHashMap.empty

  override def get(uri: String): Future[RelationshipResults] = {
    // The latch is never cleared, so after disable() every lookup fails instead of recomputing.
    if (disabledLatch.get()) Future.failed(new UnitNotFoundException(uri, "relationship-manager-disabled"))
    else
      unitAccessor match {
        case None => Future.failed(new UnitNotFoundException(uri, "relationship-manager-no-unit-accessor"))
        case Some(ua) =>
          ua.getUnit(uri, "relationship-manager-get").flatMap { cu =>
            cu.mainFile match {
              // A fragment is resolved to its main file's key and unit, so all files of one tree
              // share a single entry.
              case Some(main) if main != uri =>
                ua.getUnit(main, "relationship-manager-get-main").flatMap { mainCu =>
                  resultsFor(main, mainCu, tree = true)
                }
              case Some(_) => resultsFor(uri, cu, tree = true)
              // Without a main file, only this unit is walked, under its own uri.
              case None    => resultsFor(uri, cu, tree = false)
            }
          }
      }
  }

  private def resultsFor(key: String, unit: CompilableUnit, tree: Boolean): Future[RelationshipResults] =
    mapsLock.synchronized {
      memo.get(key) match {
        // Identity, not equality: any re-parse yields a new root and forces a recompute, even with
        // identical content.
        case Some(e) if e.sentinel eq unit.unit =>
          touch(key, e)
          e.results // fresh against this exact AST root: reuse
        case _ =>       // absent or stale (re-parsed unit): recompute and replace
          // The pending future is stored before it completes, so concurrent lookups for the same
          // root share one visit.
          val computed = compute(unit, tree)
          memo.put(key, Entry(unit.unit, computed))
          evictOverflow()
          // Do not memoize a failure: drop the entry iff still current and errored, so a
          // failure is retried on next access.
          computed.failed.foreach { _ =>
            mapsLock.synchronized {
              // This may run after the key was replaced or evicted; the identity check removes
              // only this computation's entry.
              if (memo.get(key).exists(_.results eq computed)) memo.remove(key)
            }
          }(ec)
          computed
      }
    }

  /**
   * Remove-then-put moves the key to the tail; a plain put on an existing key keeps its old
   * position.
   */
  private def touch(key: String, e: Entry): Unit = {
    memo.remove(key)
    val _ = memo.put(key, e)
  }

  private def evictOverflow(): Unit = {
    // Example: with 32 entries, adding a 33rd key removes the head, the least recently touched
    // key.
    while (memo.size > maxEntries) {
      val _ = memo.remove(memo.head._1) // evict least-recently-accessed (head of insertion-ordered map)
    }
  }

  private def compute(unit: CompilableUnit, tree: Boolean): Future[RelationshipResults] =
    Logger.timeProcess(
        "RELATIONSHIP_VISIT",
        MessageTypes.BEGIN_RELATIONSHIP_VISIT,
        MessageTypes.END_RELATIONSHIP_VISIT,
        s"$component: ${if (tree) "tree" else "isolated"}",
        unit.uri,
        Future {
          // The visit cannot be cancelled once started.
          val (rels, links, aliases) = visitorRunner(unit, CancellationToken.never)
          if (tree) {
            TreeResults(rels, links, aliases)
          } else {
            // Only this unit's own links are kept; a missing key yields Nil.
            IsolatedResults(unit.uri, rels, links.getOrElse(unit.uri, Nil), aliases)
          }
        }
      )

  override def disable(): Future[Unit] = {
    disabledLatch.set(true)
    // In-flight futures still complete for callers already holding them; their failure cleanup
    // then finds no entry.
    mapsLock.synchronized(memo.clear())
    Future.unit
  }
}

object RelationshipManagerImpl {

  /** LRU bound. */
  val DefaultMaxEntries: Int = 32

  type VisitorRunner =
    (CompilableUnit, CancellationToken) => (Seq[RelationshipLink], Map[String, Seq[DocumentLink]], Seq[AliasInfo])

  val defaultVisitorRunner: VisitorRunner = (cu: CompilableUnit, token: CancellationToken) => {
    // Counts one build per computation, meaning per memo miss.
    HotPathMetrics.inc(HotPathMetrics.Keys.RelationshipsVisitorBuild)
    val resolver                = cu.documentDefinition.schemaDefinitionResolver
    val visitors: AmfElementVisitors = AmfElementDefaultVisitors.build(cu.unit, resolver)
    visitors.applyAmfVisitors(cu.unit, cu.context, token)
    (visitors.getRelationshipsFromVisitors, visitors.getDocumentLinksFromVisitors, visitors.getAliasesFromVisitors)
  }
}
