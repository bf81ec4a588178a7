/*
 * A module configured from an optional C into an I, initialized asynchronously, that supplies
 * request handlers.
 */
package org.garletia.als.server

import org.garletia.lsp.ConfigType
import org.garletia.lsp.feature.TelemeteredRequestHandler

import scala.concurrent.Future

trait RequestModule[C, I] {
  val `type`: ConfigType[C, I]
  def applyConfig(config: Option[C]): I
  def initialize(): Future[Unit]
  def getRequestHandlers: Seq[TelemeteredRequestHandler[_, _]]
}
