package org.garletia.lsp.feature

import org.garletia.als.logger.Logger
import org.garletia.lsp.feature.telemetry.MessageTypes

import scala.concurrent.{ExecutionContext, Future}

/** A request method, with its params P and result R. */
class RequestType[P, R](val method: String)

/** Answers one request type; every request is timed in the log. */
trait TelemeteredRequestHandler[P, R] {
  def `type`: RequestType[P, R]

  protected def task(params: P): Future[R]

  def apply(params: P)(implicit ec: ExecutionContext): Future[R] =
    Logger.timeProcess(`type`.method, MessageTypes.BEGIN_REQUEST, MessageTypes.END_REQUEST, `type`.method, "", task(params))
}
