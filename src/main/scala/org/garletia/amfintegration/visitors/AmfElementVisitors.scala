/*
 * Walks a parsed unit and each unit it includes, and gathers three things into buffers that the
 * getters read afterwards: include links, alias-to-anchor pairs and, when enabled,
 * reference-to-declaration links. applyAmfVisitors drives the work. It first runs the YAML walk
 * over each unit's AST, checking the cancellation token before each unit, and then runs the
 * reference walk over the root unit's JSON-LD tree. The buffers belong to the instance and nothing
 * clears them, so a second call to applyAmfVisitors adds to what is already held.
 * AmfElementDefaultVisitors decides whether the reference walk runs.
 */
package org.garletia.amfintegration.visitors

import amf.core.client.scala.model.document.BaseUnit
import amf.core.client.scala.model.domain.{AmfObject, Shape}
import amf.core.internal.unsafe.PlatformSecrets
import amf.shapes.client.scala.model.document.JsonLDInstanceDocument
import amf.shapes.client.scala.model.domain.jsonldinstance.{JsonLDArray, JsonLDElement, JsonLDObject, JsonLDScalar}
import amf.shapes.internal.jsonld.JsonLDInstanceBuilder
import org.garletia.als.common.cancellation.{CancellationException, CancellationToken}
import org.garletia.als.common.dtoTypes.PositionRange
import org.garletia.als.convert.LspRangeConverter
import org.garletia.als.suggestions.jsonschema.declarations.InferredDeclarationProvider
import org.garletia.amfintegration.AmfImplicits.BaseUnitImp
import org.garletia.amfintegration.amfconfiguration.AmfParseContext
import org.garletia.amfintegration.relationships.{AliasInfo, RelationshipLink}
import org.garletia.amfintegration.vocabularies.jsonschema.agentnetwork.AgentNetworkVocabulary
import org.garletia.lsp.feature.link.DocumentLink
import org.yaml.model._

import scala.collection.mutable

/**
  * Collects, over a unit and every unit it includes: each !include as a document link of the
  * including file, each alias as an AliasInfo to its anchor and, when `withReferences`, each
  * reference that names a declaration as a relationship link to the declaration's key.
  */
class AmfElementVisitors(resolver: AmfObject => Option[Shape], withReferences: Boolean) extends PlatformSecrets {

  private val relationships = mutable.ArrayBuffer.empty[RelationshipLink]
  /**
   * Keyed by the location of the unit the links were found in, in the order locations were first
   * walked.
   */
  private val links         = mutable.LinkedHashMap.empty[String, Seq[DocumentLink]]
  private val aliases       = mutable.ArrayBuffer.empty[AliasInfo]

  private val refTypes = Set(AgentNetworkVocabulary.REF, AgentNetworkVocabulary.REFERENCE)

  /**
   * The root unit is walked first, and flatRefs lists each included unit once. Cancellation is
   * checked only between units, so a unit already being walked is finished.
   */
  def applyAmfVisitors(unit: BaseUnit, context: AmfParseContext, token: CancellationToken): Unit = {
    (unit +: unit.flatRefs).foreach { u =>
      if (token.isCancelled) throw new CancellationException("relationship visit cancelled")
      // Only a unit whose annotation holds a YNode is walked; other YAML parts give nothing.
      u.annotations.yPart.collect { case n: YNode => n }.foreach(visitYaml(u.location, _))
    }
    if (withReferences) visitReferences(unit)
  }

  private def visitYaml(location: String, root: YNode): Unit = {
    // Anchors are scoped to one file's walk. Because a node's anchor is recorded before its alias
    // is checked, an alias matches the latest anchor of that name met earlier in the walk. For
    // example, `x: &a 1` followed by `y: *a` gives AliasInfo("a", the *a node, the node of 1).
    val anchors = mutable.Map.empty[String, YNode]
    val found   = mutable.ArrayBuffer.empty[DocumentLink]
    def walk(n: YNode): Unit = {
      // The include's scalar text is resolved against this unit's location, and the link spans the
      // tagged node.
      if (n.tag.contains(JsonLDInstanceBuilder.IncludeTag))
        n.asScalar.foreach(s =>
          found += DocumentLink(LspRangeConverter.toLspRange(PositionRange(n.range)), platform.resolvePath(location, s.text)))
      n.anchor.foreach(anchors(_) = n)
      // An alias node is not descended into, and an alias with no earlier anchor is dropped.
      n.alias match {
        case Some(name) => anchors.get(name).foreach(a => aliases += AliasInfo(name, n, a))
        case None =>
          n.value match {
            case m: YMap      => m.entries.foreach { e => walk(e.key); walk(e.value) }
            case s: YSequence => s.nodes.foreach(walk)
            case _            =>
          }
      }
    }
    walk(root)
    // Appends rather than replaces, so a location walked twice keeps the links of both walks.
    links(location) = links.getOrElse(location, Nil) ++ found
  }

  private def visitReferences(unit: BaseUnit): Unit = {
    // Declarations are inferred once for the root unit and compared with every scalar found below.
    val declarations = InferredDeclarationProvider.declarations(unit, resolver)
    def walk(e: JsonLDElement): Unit = e match {
      case o: JsonLDObject => o.properties.foreach(p => walk(p.value))
      case a: JsonLDArray  => a.elements.foreach(walk)
      case s: JsonLDScalar =>
        // A scalar counts as a reference only when the shape the resolver gives it carries the ref
        // or reference semantic type.
        val iris = resolver(s).toSeq.flatMap(_.semanticTypes)
        if (iris.exists(refTypes.contains)) {
          // kind is the first IRI under KIND_BASE, such as `...#kind/Agent`, or None when the
          // shape has none; isReferable receives it as it is.
          val kind = iris.find(_.startsWith(AgentNetworkVocabulary.KIND_BASE))
          for {
            source <- s.annotations.yPart.toSeq
            d      <- declarations
            // Each declaration whose name equals the scalar's value and that passes isReferable
            // adds one link from the scalar's YAML part to the declaration's key. For `ref: one`
            // this links `one` to the key `one` under a declaration map, and several matching
            // declarations give several links.
            if s.value == d.name && InferredDeclarationProvider.isReferable(d, kind)
          } relationships += RelationshipLink(source, d.key)
        }
    }
    // Only a JSON-LD instance document has an encoded tree to walk; any other unit adds no
    // relationships.
    unit match {
      case d: JsonLDInstanceDocument => d.encodes.foreach(walk)
      case _                         =>
    }
  }

  /**
   * The getters copy the buffers into immutable collections at the time of the call.
   */
  def getRelationshipsFromVisitors: Seq[RelationshipLink] = relationships.toList

  def getDocumentLinksFromVisitors: Map[String, Seq[DocumentLink]] = links.toMap

  def getAliasesFromVisitors: Seq[AliasInfo] = aliases.toList
}

object AmfElementDefaultVisitors {

  /** References are only looked for in instance documents, the units that carry shapes. */
  def build(unit: BaseUnit, resolver: AmfObject => Option[Shape]): AmfElementVisitors =
    // Whether references are sought depends on the root unit's type alone.
    new AmfElementVisitors(resolver, withReferences = unit.isInstanceOf[JsonLDInstanceDocument])
}
