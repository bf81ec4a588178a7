// Stand-in for the model library's platform: fetching a uri's content and resolving relative paths.
package amf.core.internal.remote

import amf.core.client.scala.AMFGraphConfiguration
import org.garletia.common.io.Fs

import java.io.FileNotFoundException
import scala.concurrent.{ExecutionContext, Future}

case class Content(stream: CharSequence, url: String)

class Platform {
  val fs: Fs.type = Fs

  def fetchContent(uri: String, config: AMFGraphConfiguration)(implicit ec: ExecutionContext): Future[Content] =
    Future(config.load(uri).map(Content(_, uri)).getOrElse(throw new FileNotFoundException(uri)))

  /** `relative` resolved against the folder of `base`, with . and .. segments removed. */
  def resolvePath(base: String, relative: String): String = {
    val (scheme, path) = base.lastIndexOf("://") match {
      case -1 => ("", base)
      case i  => base.splitAt(i + 3)
    }
    val joined = if (relative.startsWith("/")) relative else path.take(path.lastIndexOf('/') + 1) + relative
    val parts = joined.split("/", -1).foldLeft(List.empty[String]) {
      case (acc, ".")        => acc
      case (_ :: acc, "..")  => acc
      case (acc, p)          => p :: acc
    }
    scheme + parts.reverse.mkString("/")
  }
}
