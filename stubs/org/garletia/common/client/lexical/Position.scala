// Stand-in for the common library's lexical position: lines count from 1, columns from 0.
package org.garletia.common.client.lexical

case class Position(line: Int, column: Int)
