/*
 * Relationship results in three forms that answer the same queries: a whole tree with links per
 * file, one isolated file, and an empty result. links gives Nil for any uri a result does not
 * cover.
 */
package org.garletia.als.server.modules.workspace.relationships

import org.garletia.amfintegration.relationships.{AliasInfo, RelationshipLink}
import org.garletia.lsp.feature.link.DocumentLink

sealed trait RelationshipResults {
  def relationships: Seq[RelationshipLink]
  def links(uri: String): Seq[DocumentLink]
  def aliases: Seq[AliasInfo]
}

/** Results of a whole tree: the links of each of its files. */
case class TreeResults(relationships: Seq[RelationshipLink], documentLinks: Map[String, Seq[DocumentLink]], aliases: Seq[AliasInfo])
    extends RelationshipResults {
  /**
   * A file of the tree that has no links gets Nil.
   */
  override def links(uri: String): Seq[DocumentLink] = documentLinks.getOrElse(uri, Nil)
}

/** Results of one file parsed on its own. */
case class IsolatedResults(uri: String, relationships: Seq[RelationshipLink], documentLinks: Seq[DocumentLink], aliases: Seq[AliasInfo])
    extends RelationshipResults {
  /**
   * Only the file this result was parsed for has links.
   */
  override def links(forUri: String): Seq[DocumentLink] = if (forUri == uri) documentLinks else Nil
}

case object EmptyRelationshipResults extends RelationshipResults {
  override def relationships: Seq[RelationshipLink]  = Nil
  override def links(uri: String): Seq[DocumentLink] = Nil
  override def aliases: Seq[AliasInfo]               = Nil
}
