/*
 * An exception for a uri whose unit was not found; it keeps the uri for handlers.
 */
package org.garletia.als.server.modules.workspace

class UnitNotFoundException(val uri: String, message: String) extends Exception(s"Unit not found: $uri ($message)")
