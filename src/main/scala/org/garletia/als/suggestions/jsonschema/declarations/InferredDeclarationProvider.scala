package org.garletia.als.suggestions.jsonschema.declarations

import amf.core.client.scala.model.document.BaseUnit
import amf.core.client.scala.model.domain.{AmfObject, Shape}
import amf.shapes.client.scala.model.document.JsonLDInstanceDocument
import amf.shapes.client.scala.model.domain.jsonldinstance.{JsonLDArray, JsonLDElement, JsonLDObject}
import org.garletia.amfintegration.vocabularies.jsonschema.agentnetwork.AgentNetworkVocabulary
import org.yaml.model.YNode

/** A map whose shape carries type T declares each of its keys as a declaration of T. */
object InferredDeclarationProvider {

  type DeclarationType = String

  case class InferredDeclaration(declarationType: DeclarationType, name: String, key: YNode)

  def declarations(unit: BaseUnit, resolver: AmfObject => Option[Shape]): Seq[InferredDeclaration] = {
    def walk(e: JsonLDElement): Seq[InferredDeclaration] = e match {
      case o: JsonLDObject =>
        val types = resolver(o).toSeq.flatMap(_.semanticTypes)
        types.flatMap(t => o.properties.map(p => InferredDeclaration(t, p.key, p.entry.key))) ++
          o.properties.flatMap(p => walk(p.value))
      case a: JsonLDArray => a.elements.flatMap(walk)
      case _              => Nil
    }
    unit match {
      case d: JsonLDInstanceDocument => d.encodes.flatMap(walk)
      case _                         => Nil
    }
  }

  /** The names that a reference of the kind, or with no kind, can name. */
  def declarationNames(unit: BaseUnit, resolver: AmfObject => Option[Shape], kind: Option[DeclarationType]): Seq[String] =
    declarations(unit, resolver).filter(isReferable(_, kind)).map(_.name).distinct

  /** A reference of a kind names a declaration of that kind; one with no kind, a declaration of any agent-network kind. */
  def isReferable(d: InferredDeclaration, kind: Option[DeclarationType]): Boolean =
    kind.fold(d.declarationType.startsWith(AgentNetworkVocabulary.KIND_BASE))(_ == d.declarationType)
}
