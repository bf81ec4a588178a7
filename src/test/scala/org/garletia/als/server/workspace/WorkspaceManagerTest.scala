/*
 * Checks how the workspace manager tracks units across open, change, close and configuration
 * events, through a server started on a temporary folder. A configuration change takes effect
 * after its call returns, so some checks repeat their question through until. until blocks inside
 * a future on the global context while eventually retries for up to ten seconds.
 */
package org.garletia.als.server.workspace

import org.garletia.als.configuration.AlsConfigurationReader
import org.garletia.als.server.ServerTestBase
import org.garletia.als.server.protocol.LanguageServer
import org.garletia.als.server.modules.workspace.UnitNotFoundException
import org.scalatest.Assertion
import org.scalatest.concurrent.Eventually
import org.scalatest.freespec.AsyncFreeSpec
import org.scalatest.time.{Seconds, Span}

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}

class WorkspaceManagerTest extends AsyncFreeSpec with ServerTestBase with Eventually {
  implicit override val executionContext: ExecutionContext = ExecutionContext.global
  implicit override val patienceConfig: PatienceConfig     = PatienceConfig(timeout = Span(10, Seconds))

  /** Asks again until the answer passes the check: a configuration change is applied after it returns. */
  private def until[T](ask: => Future[T])(check: T => Assertion): Future[Assertion] =
    // Each attempt waits for one answer, and a failing check is asked again until the patience
    // timeout.
    Future(eventually(check(Await.result(ask, 10.seconds))))

  "getLastUnit gives the unit of the latest text after didChange" in {
    // An empty folder, so a.yaml exists only as opened text.
    val root = folder()
    for {
      s <- server(root)
      _ <- s.didOpen(s"$root/a.yaml", "a: 1")
      _ <- s.didChange(s"$root/a.yaml", "a: 2")
      u <- s.workspace.getLastUnit(s"$root/a.yaml", "t")
    } yield assert(u.unit.raw == "a: 2" && u.mainFile.isEmpty)
  }

  "a closed file outside the tree is not found" in {
    val root = folder()
    for {
      s <- server(root)
      _ <- s.didOpen(s"$root/a.yaml", "a: 1")
      _ <- s.didClose(s"$root/a.yaml")
      // Once closed, a file that is neither on disk nor in a main file's tree gives
      // UnitNotFoundException.
      r <- recoverToSucceededIf[UnitNotFoundException](s.workspace.getLastUnit(s"$root/a.yaml", "t"))
    } yield r
  }

  "a mainFile parses the tree with its includes, an empty mainFile clears it, a full uri inside the folder parses it again" in {
    val root = folder("main.yaml" -> "part: !include part.yaml\n", "part.yaml" -> "a: 1\n")
    for {
      s       <- server(root)
      // main.yaml, relative to the folder, becomes the main file, so part.yaml is parsed as part
      // of its tree.
      _       <- s.didChangeConfiguration(Some("main.yaml"), Nil)
      inTree  <- s.workspace.getLastUnit(s"$root/part.yaml", "t")
      main    <- s.workspace.getLastUnit(s"$root/main.yaml", "t")
      // An empty main file clears the tree, and part.yaml then stands alone.
      _       <- s.didChangeConfiguration(Some(""), Nil)
      cleared <- until(s.workspace.getLastUnit(s"$root/part.yaml", "t"))(u => assert(u.mainFile.isEmpty))
      // A full uri inside the folder is accepted as the main file too.
      _       <- s.didChangeConfiguration(Some(s"$root/main.yaml"), Nil)
      _       <- until(s.workspace.getLastUnit(s"$root/part.yaml", "t"))(u => assert(u.mainFile.contains(s"$root/main.yaml")))
    } yield {
      assert(inTree.mainFile.contains(s"$root/main.yaml"))
      assert(main.unit.references.map(_.location) == Seq(s"$root/part.yaml"))
    }
  }

  "new profiles re-parse the isolated units, but not validation profiles" in {
    val root = folder()
    // Reads the validation dependencies from the configuration state the unit was parsed under.
    def profiles(uri: String) =
      s.workspace.getLastUnit(uri, "t").map(_.context.state.projectState.config.validationDependency)
    // lazy so that profiles, defined above, can refer to the server.
    lazy val s = new LanguageServer
    for {
      _       <- s.initialize(Some(root), AlsConfigurationReader(supportsDocumentChanges = false))
      _       <- s.didOpen(s"$root/a.yaml", "a: 1")
      _       <- s.didOpen(s"$root/p.yaml", "#%Validation Profile 1.0\n")
      // p.yaml is asked for once so that it is parsed before the configuration lists it; the
      // answer is not used.
      _       <- profiles(s"$root/p.yaml")
      // Lists p.yaml as a validation dependency and leaves the main file unset.
      _       <- s.didChangeConfiguration(None, Seq("p.yaml"))
      _       <- until(profiles(s"$root/a.yaml"))(d => assert(d == Set(s"$root/p.yaml")))
      // The profile's own unit keeps an empty dependency set.
      profile <- profiles(s"$root/p.yaml")
    } yield assert(profile.isEmpty)
  }

  "a tree file opened unchanged stays in the tree, and an edit to it re-parses the tree" in {
    val root = folder("main.yaml" -> "part: !include part.yaml\n", "part.yaml" -> "a: 1\n")
    for {
      s      <- server(root)
      _      <- s.didChangeConfiguration(Some("main.yaml"), Nil)
      // Opening part.yaml with the same text as on disk keeps it in main.yaml's tree.
      _      <- s.didOpen(s"$root/part.yaml", "a: 1\n")
      opened <- s.workspace.getLastUnit(s"$root/part.yaml", "t")
      // Editing it re-parses main.yaml, whose reference then holds the new text.
      _      <- s.didChange(s"$root/part.yaml", "a: 2\n")
      main   <- s.workspace.getLastUnit(s"$root/main.yaml", "t")
    } yield {
      assert(opened.mainFile.contains(s"$root/main.yaml"))
      assert(main.unit.references.map(_.raw) == Seq("a: 2\n"))
    }
  }
}
