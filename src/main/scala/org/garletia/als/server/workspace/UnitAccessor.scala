/*
 * Asynchronous access to the unit of a uri, with a uuid passed along on each request.
 */
package org.garletia.als.server.workspace

import scala.concurrent.Future

trait UnitAccessor[T] {
  def getUnit(uri: String, uuid: String): Future[T]
}
