/*
 * Document location types: zero-based positions, ranges between two positions, and uris paired
 * with a range.
 */
package org.garletia.lsp.feature.common

/** Lines and characters count from 0. */
case class Position(line: Int, character: Int)

case class Range(start: Position, end: Position)

case class Location(uri: String, range: Range)

case class TextDocumentIdentifier(uri: String)

case class VersionedTextDocumentIdentifier(uri: String, version: Option[Int])
