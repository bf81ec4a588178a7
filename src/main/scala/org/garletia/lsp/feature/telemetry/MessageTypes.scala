/*
 * Log labels that mark where a timed relationship visit or request begins and ends.
 */
package org.garletia.lsp.feature.telemetry

object MessageTypes {
  val BEGIN_RELATIONSHIP_VISIT: String = "BEGIN_RELATIONSHIP_VISIT"
  val END_RELATIONSHIP_VISIT: String   = "END_RELATIONSHIP_VISIT"
  val BEGIN_REQUEST: String            = "BEGIN_REQUEST"
  val END_REQUEST: String              = "END_REQUEST"
}
