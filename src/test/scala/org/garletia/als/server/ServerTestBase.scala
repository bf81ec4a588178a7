package org.garletia.als.server

import org.garletia.als.configuration.AlsConfigurationReader
import org.garletia.als.server.protocol.LanguageServer

import java.nio.file.Files
import scala.concurrent.{ExecutionContext, Future}

/** A workspace folder written to a temporary directory, and a server started on it as Main starts it. */
trait ServerTestBase {
  def folder(files: (String, String)*): String = {
    val dir = Files.createTempDirectory("als-ws")
    files.foreach { case (name, text) => Files.write(dir.resolve(name), text.getBytes("UTF-8")) }
    dir.toUri.toString.stripSuffix("/")
  }

  def server(root: String)(implicit ec: ExecutionContext): Future[LanguageServer] = {
    val s = new LanguageServer
    s.initialize(Some(root), AlsConfigurationReader(supportsDocumentChanges = false)).map(_ => s)
  }
}
