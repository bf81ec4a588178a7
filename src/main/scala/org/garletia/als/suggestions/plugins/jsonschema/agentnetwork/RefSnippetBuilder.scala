/*
 * Builds the completion suggestion that writes a `ref` key whose value is a declared name.
 */
package org.garletia.als.suggestions.plugins.jsonschema.agentnetwork

import org.garletia.als.suggestions.{RawSuggestion, StringScalarRange, SuggestionStructure}

object RefSnippetBuilder {

  /** Inserts `ref: <name>`. */
  def build(name: String): RawSuggestion =
    // The key is relative, and the name is its string scalar value.
    RawSuggestion.forKey("ref", "reference", isAbsolute = false, Some(s"ref: $name"),
                         Seq(RawSuggestion(name, SuggestionStructure(StringScalarRange))), StringScalarRange)
}
