/*
 * Tests RelationshipManagerImpl with a counting visit function in place of the real visitors, over
 * units kept in a map keyed by uri. Each visit records its unit's uri, so visits shows how often
 * the manager recomputed. It should recompute once per parse, share one result between a fragment
 * and its main file, keep no failed result, and evict the least recently used entry beyond
 * maxEntries. The last test instead starts a real server and checks document links and definitions
 * end to end.
 */
package org.garletia.als.server.modules.workspace.relationships

import amf.shapes.client.scala.model.document.JsonLDInstanceDocument
import org.garletia.als.server.ServerTestBase
import org.garletia.als.server.modules.workspace.{CompilableUnit, ProjectConfigurationAdapter, UnitNotFoundException}
import org.garletia.als.server.workspace.UnitAccessor
import org.garletia.amfintegration.amfconfiguration.{ALSConfigurationState, AmfParseContext, DocumentDefinition}
import org.garletia.lsp.feature.common.Position
import org.scalatest.freespec.AsyncFreeSpec

import scala.collection.mutable
import scala.concurrent.{ExecutionContext, Future}

class RelationshipManagerImplTest extends AsyncFreeSpec with ServerTestBase {
  implicit override val executionContext: ExecutionContext = ExecutionContext.global

  /**
   * Shared by every test; parsed replaces an entry with a newly built document.
   */
  private val units = mutable.Map.empty[String, CompilableUnit]
  private val visits = mutable.ListBuffer.empty[String]

  private def parsed(uri: String, mainFile: Option[String] = None): Unit =
    units(uri) = CompilableUnit(uri, new JsonLDInstanceDocument(uri, Nil, Nil, None, ""), mainFile,
                                DocumentDefinition(None), AmfParseContext(ALSConfigurationState(ProjectConfigurationAdapter.initialState(""))))

  // Callbacks run as futures complete, so a failed entry is dropped before the next lookup.
  private val sameThread = ExecutionContext.fromExecutor((r: Runnable) => r.run())

  /**
   * With failFirst, only the first visit throws; later visits return empty results.
   */
  private def manager(maxEntries: Int = 32, failFirst: Boolean = false): RelationshipManager = {
    var fail = failFirst
    new RelationshipManagerImpl((cu, _) => {
      visits += cu.uri
      if (fail) { fail = false; throw new IllegalStateException("visit failed") }
      (Nil, Map.empty, Nil)
    }, maxEntries)(sameThread).withUnitAccessor(new UnitAccessor[CompilableUnit] {
      override def getUnit(uri: String, uuid: String): Future[CompilableUnit] = Future.successful(units(uri))
    })
  }

  "the memo visits once per AST root and again after a re-parse" in {
    // visits is cleared after parsing because the buffer is shared across tests.
    parsed("a"); visits.clear()
    val m = manager()
    for {
      _ <- m.get("a")
      _ <- m.get("a")
      // Re-parsing replaces a's unit, so the next get visits again, which makes two visits in all.
      _ = parsed("a")
      _ <- m.get("a")
    } yield assert(visits == Seq("a", "a"))
  }

  "a fragment shares its main file's entry" in {
    // Both units name main as their main file, so the lookup of frag visits main and the later
    // lookup of main reuses that result.
    parsed("main", Some("main")); parsed("frag", Some("main")); visits.clear()
    val m = manager()
    for { _ <- m.get("frag"); _ <- m.get("main") } yield assert(visits == Seq("main"))
  }

  "a failure is not kept, and the least recently used entry goes first" in {
    Seq("a", "b", "c").foreach(parsed(_)); visits.clear()
    val m = manager(maxEntries = 2, failFirst = true)
    for {
      failed <- m.get("a").failed
      _      <- m.get("a")
      _      <- m.get("b")
      // This hit makes b the least recently used entry, so adding c evicts b rather than a.
      _      <- m.get("a")
      _      <- m.get("c")
      _      <- m.get("a")
      _      <- m.get("b")
    } yield {
      assert(failed.isInstanceOf[IllegalStateException])
      // Traced with two entries: a fails, a is visited, b is visited, a hits, c is visited and
      // evicts b, a hits, and b is visited again.
      assert(visits == Seq("a", "a", "b", "c", "b"))
    }
  }

  "disable makes lookups fail" in {
    parsed("a")
    val m = manager()
    // After disable, even a parsed unit's lookup fails with UnitNotFoundException.
    m.disable().flatMap(_ => recoverToSucceededIf[UnitNotFoundException](m.get("a")))
  }

  "documentLink and definition answer includes, references to a kind's declaration and aliases of the tree" in {
    // agents carries the Agent kind, misc carries an unrelated type, and use.ref is a reference
    // with no kind.
    val schema = """{"properties": {"agents": {"@type": "http://garletia.org/vocabularies/agent-network#kind/Agent"},
      "misc": {"@type": "http://example.org/other"}, "use": {"properties": {"ref": {"@type": ["http://garletia.org/vocabularies/agent-network#ref"]}}}}}"""
    val root = folder("s.json" -> schema, "main.yaml" -> "$schema: s.json\nagents: !include part.yaml\nx: &a 1\n",
                      "part.yaml" -> "one: {}\n")
    val main = s"$root/main.yaml"
    for {
      s       <- server(root)
      // Making main.yaml the main file parses it with its include, which documentLinks then
      // reports.
      _       <- s.didChangeConfiguration(Some("main.yaml"), Nil)
      links   <- s.documentLinks(main)
      // The opened text adds a reference to one, an alias y of anchor a, and a key one under misc.
      _       <- s.didOpen(main, "$schema: s.json\nagents: !include part.yaml\nx: &a 1\nuse:\n  ref: one\ny: *a\nmisc: {one: 1}\n")
      toDecl  <- s.definition(main, Position(4, 8))
      toAnch  <- s.definition(main, Position(5, 4))
      onPlain <- s.definition(main, Position(0, 10))
    } yield {
      assert(links.map(l => (l.range.start.line, l.target)) == Seq((1, s"$root/part.yaml")))
      // Only part.yaml's one is found, not misc's key one, since misc is not typed with a kind.
      assert(toDecl.map(l => (l.uri, l.range.start.line)) == Seq((s"$root/part.yaml", 0)))
      assert(toAnch.map(l => (l.uri, l.range.start)) == Seq((main, Position(2, 3))))
      assert(onPlain.isEmpty)
    }
  }
}
