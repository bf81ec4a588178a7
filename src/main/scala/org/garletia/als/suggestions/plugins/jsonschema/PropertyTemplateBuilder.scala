/*
 * Turns a property shape into a completion template. An object property expands to its mandatory
 * children, recursively, to three levels; a list property gets an empty list; a scalar gets a
 * value only when its enum has exactly one. A property without a name, or with a pattern name,
 * gives no template.
 */
package org.garletia.als.suggestions.plugins.jsonschema

import amf.core.client.scala.model.domain.extensions.PropertyShape
import amf.shapes.client.scala.model.domain.{ArrayShape, NodeShape}
import org.garletia.als.common.finder.jsonschema.JsonSchemaUtils
import org.garletia.als.suggestions.{RawSuggestion, StringScalarRange, SuggestionStructure}

/** The template of a property: its key with its one enum value, or with its own required properties. */
object PropertyTemplateBuilder {

  /**
   * At depth 0 a nested required property is dropped, so a chain of required objects stops after
   * three keys.
   */
  private val MaxDepth = 3

  def isMandatory(p: PropertyShape): Boolean = p.minCount > 0

  def buildTemplate(p: PropertyShape, isAbsolute: Boolean): Option[RawSuggestion] = build(p, isAbsolute, MaxDepth)

  private def build(p: PropertyShape, isAbsolute: Boolean, depth: Int): Option[RawSuggestion] =
    // A pattern property or exhausted depth gives None, which the caller's flatMap drops.
    p.name.option().filter(_ => p.patternName.isNullOrEmpty && depth > 0).map { name =>
      p.range match {
        case n: NodeShape =>
          RawSuggestion.forObject(name, "template", isAbsolute, None,
                                  n.properties.filter(isMandatory).flatMap(build(_, isAbsolute = false, depth - 1)))
        // Inserts "name: []".
        case _: ArrayShape => RawSuggestion.forKey(name, "template", isAbsolute, None, Seq(RawSuggestion("[]", SuggestionStructure(StringScalarRange))), StringScalarRange)
        case s =>
          val value = JsonSchemaUtils.extractEnumValues(s) match {
            // Only a single enum value is filled in, so enum [a] gives "key: a". Zero or several
            // values leave it empty.
            case Seq(one) => Seq(RawSuggestion(one, SuggestionStructure(StringScalarRange)))
            case _        => Nil
          }
          RawSuggestion.forKey(name, "template", isAbsolute, None, value, StringScalarRange)
      }
    }
}
