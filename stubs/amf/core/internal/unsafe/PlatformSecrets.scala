// Stand-in for the model library's access to the running platform.
package amf.core.internal.unsafe

import amf.core.internal.remote.Platform

trait PlatformSecrets {
  val platform: Platform = PlatformSecrets.platform
}

object PlatformSecrets {
  val platform: Platform = new Platform
}
