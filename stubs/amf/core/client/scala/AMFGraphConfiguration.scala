// Stand-in for the model library's configuration: the resource loaders that give a uri's text,
// tried before the file system.
package amf.core.client.scala

import java.net.URI
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}
import scala.util.Try

class AMFGraphConfiguration private (loaders: Seq[String => Option[String]]) {
  def withResourceLoader(loader: String => Option[String]): AMFGraphConfiguration =
    new AMFGraphConfiguration(loader +: loaders)

  def load(uri: String): Option[String] =
    loaders.view.flatMap(_(uri)).headOption.orElse(
      Try(new String(Files.readAllBytes(Paths.get(new URI(uri))), StandardCharsets.UTF_8)).toOption)
}

object AMFGraphConfiguration {
  def predefined(): AMFGraphConfiguration = new AMFGraphConfiguration(Nil)
}
