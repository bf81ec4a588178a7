/*
 * Supplies the global execution context as an importable implicit.
 */
package org.garletia.amfintegration.amfconfiguration.executioncontext

import scala.concurrent.ExecutionContext

object Implicits {
  implicit val global: ExecutionContext = ExecutionContext.global
}
