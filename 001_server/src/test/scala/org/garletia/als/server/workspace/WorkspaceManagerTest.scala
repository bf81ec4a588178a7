package org.garletia.als.server.workspace

import org.garletia.als.configuration.AlsConfigurationReader
import org.garletia.als.server.ServerTestBase
import org.garletia.als.server.protocol.LanguageServer
import org.garletia.als.server.modules.workspace.UnitNotFoundException
import org.scalatest.freespec.AsyncFreeSpec

import scala.concurrent.ExecutionContext

class WorkspaceManagerTest extends AsyncFreeSpec with ServerTestBase {
  implicit override val executionContext: ExecutionContext = ExecutionContext.global

  "getLastUnit gives the unit of the latest text after didChange" in {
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
      r <- recoverToSucceededIf[UnitNotFoundException](s.workspace.getLastUnit(s"$root/a.yaml", "t"))
    } yield r
  }

  "a mainFile parses the tree with its includes, an empty mainFile clears it" in {
    val root = folder("main.yaml" -> "part: !include part.yaml\n", "part.yaml" -> "a: 1\n")
    for {
      s       <- server(root)
      _       <- s.didChangeConfiguration(Some("main.yaml"), Nil)
      inTree  <- s.workspace.getLastUnit(s"$root/part.yaml", "t")
      main    <- s.workspace.getLastUnit(s"$root/main.yaml", "t").andThen { case _ => Thread.sleep(100) }
      _       <- s.didChangeConfiguration(Some(""), Nil)
      cleared <- s.workspace.getLastUnit(s"$root/part.yaml", "t")
    } yield {
      assert(inTree.mainFile.contains(s"$root/main.yaml"))
      assert(main.unit.references.map(_.location) == Seq(s"$root/part.yaml"))
      assert(cleared.mainFile.isEmpty)
    }
  }

  "new profiles re-parse the isolated units, but not validation profiles" in {
    val root = folder()
    def profiles(uri: String) =
      s.workspace.getLastUnit(uri, "t").map(_.context.state.projectState.config.validationDependency)
    lazy val s = new LanguageServer
    for {
      _       <- s.initialize(Some(root), AlsConfigurationReader(supportsDocumentChanges = false))
      _       <- s.didOpen(s"$root/a.yaml", "a: 1")
      _       <- s.didOpen(s"$root/p.yaml", "#%Validation Profile 1.0\n")
      _       <- profiles(s"$root/p.yaml").andThen { case _ => Thread.sleep(100) } // the cycle settles before the change
      _       <- s.didChangeConfiguration(None, Seq("p.yaml"))
      unit    <- profiles(s"$root/a.yaml")
      profile <- profiles(s"$root/p.yaml")
    } yield assert(unit == Set(s"$root/p.yaml") && profile.isEmpty)
  }

  "a tree file opened unchanged stays in the tree, and an edit to it re-parses the tree" in {
    val root = folder("main.yaml" -> "part: !include part.yaml\n", "part.yaml" -> "a: 1\n")
    for {
      s      <- server(root)
      _      <- s.didChangeConfiguration(Some("main.yaml"), Nil)
      _      <- s.didOpen(s"$root/part.yaml", "a: 1\n")
      opened <- s.workspace.getLastUnit(s"$root/part.yaml", "t")
      _      <- s.didChange(s"$root/part.yaml", "a: 2\n")
      main   <- s.workspace.getLastUnit(s"$root/main.yaml", "t")
    } yield {
      assert(opened.mainFile.contains(s"$root/main.yaml"))
      assert(main.unit.references.map(_.raw) == Seq("a: 2\n"))
    }
  }
}
