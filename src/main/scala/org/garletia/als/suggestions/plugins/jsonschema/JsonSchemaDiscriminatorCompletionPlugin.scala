/*
 * Offers JSON Schema completions driven by a discriminator, and only when the cursor sits at a
 * key. For each guessed shape (array shapes stand for their items), it looks for an or/xone union
 * of at least two object variants that all share one property limited to a single enum value; that
 * property is the discriminator. At property level, each property whose range is such a union
 * yields one object template per variant, holding the discriminator and that variant's other
 * mandatory properties. Inside the object, it offers the discriminator key with each variant's
 * value instead.
 */
package org.garletia.als.suggestions.plugins.jsonschema

import amf.core.client.scala.model.domain.Shape
import amf.shapes.client.scala.model.domain.{ArrayShape, NodeShape}
import org.garletia.als.common.finder.jsonschema.JsonSchemaUtils
import org.garletia.als.suggestions.aml.AmlCompletionRequest
import org.garletia.als.suggestions.{RawSuggestion, StringScalarRange, SuggestionStructure}
import org.garletia.amfintegration.amfconfiguration.executioncontext.Implicits.global

import scala.concurrent.Future

object JsonSchemaDiscriminatorCompletionPlugin extends JsonSchemaBaseCompletionPlugin {

  override def id = "JsonSchemaDiscriminatorCompletionPlugin"

  /**
   * One union member: the shared discriminator name, its single allowed value, a fallback label
   * name and the member's shape, which supplies the mandatory properties.
   */
  private case class DiscriminatedVariant(
      discriminatorPropName: String,
      constValue: String,
      typeName: String,
      variantShape: NodeShape
  )

  override def innerResolve(request: AmlCompletionRequest): Future[Seq[RawSuggestion]] = {
    // Both levels are computed together and concatenated, so one request can get templates and key
    // suggestions at once.
    if (!applies(request) || isUnresolvedArrayPosition(request)) return emptySuggestion

    Future {
      resolvePropertyLevel(request) ++ resolveInsideObjectLevel(request)
    }
  }

  private def applies(request: AmlCompletionRequest): Boolean =
    request.astPartBranch.isKeyLike

  /**
   * The match covers every shape, so collect acts as a map: arrays become their items and other
   * shapes pass through unchanged.
   */
  private def resolvedShapes(request: AmlCompletionRequest) =
    request.guessedShapes.collect {
      case a: ArrayShape => a.items
      case s             => s
    }

  private def resolvePropertyLevel(request: AmlCompletionRequest): Seq[RawSuggestion] = {
    val siblingKeys = JsonSchemaUtils.extractSiblingKeys(request.amfObject)

    resolvedShapes(request).flatMap {
      case ns: NodeShape =>
        ns.properties.flatMap { prop =>
          val variants = detectDiscriminatedVariants(prop.range)
          if (variants.isEmpty) Nil
          else {
            // Pattern properties have no fixed key, so the template key is empty and the label
            // uses the type name; named properties already present among siblings are skipped.
            val isPattern = !prop.patternName.isNullOrEmpty
            val propName  = if (isPattern) None else prop.name.option()
            if (!isPattern && propName.exists(siblingKeys.contains)) Nil
            else variants.map(buildParentTemplate(propName, _))
          }
        }
      case _ => Nil
    }
  }

  private def resolveInsideObjectLevel(request: AmlCompletionRequest): Seq[RawSuggestion] = {
    val variants = resolvedShapes(request).flatMap(detectDiscriminatedVariants)
    // Only the first variant's discriminator name is checked; once that key exists among siblings,
    // nothing is offered.
    if (variants.isEmpty || discriminatorAlreadySet(variants.head.discriminatorPropName, request)) Nil
    else variants.map(buildKeySuggestion)
  }

  private def detectDiscriminatedVariants(shape: Shape): Seq[DiscriminatedVariant] = {
    val variants     = shape.or ++ shape.xone
    val nodeVariants = variants.collect { case ns: NodeShape => ns }
    // A single object variant has nothing to be told apart from, so fewer than two yields no
    // variants.
    if (nodeVariants.size < 2) return Nil

    findDiscriminatorProperty(nodeVariants) match {
      case None => Nil
      case Some(propName) =>
        val typeName = extractTypeName(shape, nodeVariants)
        nodeVariants.flatMap { ns =>
          ns.properties
            .find(_.name.option().contains(propName))
            .flatMap(p => JsonSchemaUtils.extractEnumValues(p.range).headOption)
            .map(value => DiscriminatedVariant(propName, value, typeName, ns))
        }
    }
  }

  /**
   * Example: variants {kind: enum [a], x} and {kind: enum [b], y} give sets {kind} and {kind};
   * their intersection gives Some("kind"). No variants, or an empty intersection, gives None.
   */
  private def findDiscriminatorProperty(variants: Seq[NodeShape]): Option[String] = {
    val candidatesByVariant = variants.map { ns =>
      ns.properties
        .filter(p => JsonSchemaUtils.extractEnumValues(p.range).size == 1)
        .flatMap(_.name.option())
        .toSet
    }
    candidatesByVariant
      .reduceOption(_.intersect(_))
      .flatMap(_.headOption)
  }

  /**
   * Prefers the union shape's own semantic type, then a type shared by every variant, and finally
   * the literal "entry".
   */
  private def extractTypeName(shape: Shape, variants: Seq[NodeShape]): String = {
    val fromParent = extractIriFragment(JsonSchemaUtils.extractSemanticTypeIris(shape))
    fromParent.getOrElse {
      val variantIriSets = variants.map(v => JsonSchemaUtils.extractSemanticTypeIris(v).toSet)
      val common         = variantIriSets.reduceOption(_.intersect(_)).getOrElse(Set.empty)
      extractIriFragment(common.toSeq).getOrElse("entry")
    }
  }

  private def extractIriFragment(iris: Seq[String]): Option[String] =
    iris.headOption
      .map(iri => iri.substring(iri.lastIndexOf('#') + 1))
      .filter(_.nonEmpty)

  private def discriminatorAlreadySet(propName: String, request: AmlCompletionRequest): Boolean =
    JsonSchemaUtils.extractSiblingKeys(request.amfObject).contains(propName)

  private def buildParentTemplate(propName: Option[String], variant: DiscriminatedVariant): RawSuggestion = {
    val discriminatorChild = RawSuggestion.forKey(
      variant.discriminatorPropName,
      "discriminator",
      isAbsolute = true,
      None,
      Seq(RawSuggestion(variant.constValue, SuggestionStructure(StringScalarRange))),
      StringScalarRange
    )
    val label = propName match {
      // Example: property pet, discriminator kind, value cat gives "new pet of kind cat".
      case Some(name) => s"new $name of ${variant.discriminatorPropName} ${variant.constValue}"
      case None       => s"new ${variant.typeName} of ${variant.discriminatorPropName} ${variant.constValue}"
    }
    RawSuggestion.forObject(
      propName.getOrElse(""),
      "discriminator",
      isAbsolute = true,
      Some(label),
      discriminatorChild +: mandatoryChildrenExcludingDiscriminator(variant)
    )
  }

  /**
   * The discriminator is removed here because buildParentTemplate already puts it first; keeping
   * it would add the key twice.
   */
  private def mandatoryChildrenExcludingDiscriminator(variant: DiscriminatedVariant): Seq[RawSuggestion] =
    variant.variantShape.properties
      .filter(PropertyTemplateBuilder.isMandatory)
      .filterNot(_.name.option().contains(variant.discriminatorPropName))
      .flatMap(PropertyTemplateBuilder.buildTemplate(_, isAbsolute = false))

  /**
   * Example label: "kind: cat", one suggestion per variant.
   */
  private def buildKeySuggestion(variant: DiscriminatedVariant): RawSuggestion =
    RawSuggestion.forKey(
      variant.discriminatorPropName,
      "discriminator",
      isAbsolute = true,
      Some(s"${variant.discriminatorPropName}: ${variant.constValue}"),
      Seq(RawSuggestion(variant.constValue, SuggestionStructure(StringScalarRange))),
      StringScalarRange
    )
}
