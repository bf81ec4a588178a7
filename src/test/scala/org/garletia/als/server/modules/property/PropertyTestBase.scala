/*
 * Test helper that starts a language server on a folder under the test resources, named by
 * rootPath, and builds file uris inside that folder.
 */
package org.garletia.als.server.modules.property

import amf.core.internal.unsafe.PlatformSecrets
import org.garletia.als.configuration.AlsConfigurationReader
import org.garletia.als.server.protocol.LanguageServer

import java.io.File
import scala.concurrent.{ExecutionContext, Future}

/** A server on the test resources' folder, started as Main starts it. */
trait PropertyTestBase extends PlatformSecrets {
  def rootPath: String

  /**
   * The path is relative to the working directory, and the trailing slash is stripped so that
   * filePath adds exactly one.
   */
  private def rootUri: String = new File("als-server/shared/src/test/resources/" + rootPath).toURI.toString.stripSuffix("/")

  def filePath(relative: String): String = s"$rootUri/$relative"

  def initializedServer()(implicit ec: ExecutionContext): Future[LanguageServer] = {
    val server = new LanguageServer
    // The server is told the client supports document changes.
    server.initialize(Some(rootUri), AlsConfigurationReader(supportsDocumentChanges = true)).map(_ => server)
  }

  def openFile(server: LanguageServer)(uri: String, content: String): Future[Unit] = server.didOpen(uri, content)
}
