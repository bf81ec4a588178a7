/*
 * Starts a server on a temporary folder holding a JSON schema and a YAML document. The first test
 * checks what getNodeProperties answers, both for values found in the document and for the
 * schema's properties where the path is absent. The second sends that answer back through
 * setNodeProperties and checks that the resulting edits leave the text unchanged, for a single
 * node and for the whole document.
 */
package org.garletia.als.server.modules.property

import org.garletia.als.common.diff.WorkspaceEditsTest
import org.garletia.als.common.finder.jsonschema.JsonSchemaPropertyExtractor._
import org.garletia.als.server.ServerTestBase
import org.garletia.als.server.feature.property.{GetNodePropertiesRequestType, SetNodePropertiesRequestType}
import org.garletia.als.server.protocol.property.{GetNodePropertiesParams, NodePropertiesEntry, SetNodePropertiesParams}
import org.garletia.lsp.feature.common.TextDocumentIdentifier
import org.scalatest.freespec.AsyncFreeSpec

import scala.concurrent.ExecutionContext

class GetNodePropertiesTest extends AsyncFreeSpec with ServerTestBase with WorkspaceEditsTest {
  implicit override val executionContext: ExecutionContext = ExecutionContext.global

  /**
   * n has a default, m gets its type through allOf, to is a reference of kind K, and u is a oneOf
   * of a string and a string array.
   */
  private val schema =
    """{"properties": {"a": {"type": "object", "additionalProperties": {"properties": {
      "n": {"type": "integer", "default": 1}, "m": {"allOf": [{"type": "integer"}]},
      "to": {"type": "string", "@type": ["http://garletia.org/vocabularies/agent-network#ref",
                                          "http://garletia.org/vocabularies/agent-network#kind/K"]},
      "u": {"oneOf": [{"type": "string"}, {"type": "array", "items": {"type": "string"}}]}}}}}}"""

  "getNodeProperties answers the document's values, or the schema's properties where the document lacks the node" in {
    // x sets n, to and m, and adds o, which the schema does not declare.
    val root = folder("s.json" -> schema, "d.yaml" -> "$schema: s.json\na:\n  x:\n    n: 2\n    to: y\n    m: 3\n    o: v\n")
    // Each call starts a new server on the same folder.
    def get(path: String) = server(root).flatMap(
      _.resolveHandler(GetNodePropertiesRequestType).get.apply(GetNodePropertiesParams(TextDocumentIdentifier(s"$root/d.yaml"), path)))
    for {
      present <- get("/a/x")
      // z is not in the document, so its properties come from the schema alone.
      absent  <- get("/a/z")
    } yield {
      val props = present.properties.get
      assert(props("n") == PropertyValue.Scalar(ScalarPropertyValue("integer", Some("2"), Some(Map("default" -> "1")))))
      // A reference becomes a connection that carries its kind IRI and the referenced name.
      assert(props("to") == PropertyValue.Connection(ConnectionPropertyValue("http://garletia.org/vocabularies/agent-network#kind/K", "y")))
      assert(props("m") == PropertyValue.Scalar(ScalarPropertyValue("integer", Some("3"))))
      // An undeclared key is still answered, as a string scalar holding its text.
      assert(props("o") == PropertyValue.Scalar(ScalarPropertyValue("string", Some("v"))))
      assert(props("u").asInstanceOf[PropertyValue.Union].value.unionType == "oneOf")
      // With no document value, n keeps its default but has no value.
      assert(absent.properties.get("n") == PropertyValue.Scalar(ScalarPropertyValue("integer", None, Some(Map("default" -> "1")))))
    }
  }

  "what getNodeProperties answers, sent back through setNodeProperties, leaves the text as it was" in {
    val schema = """{"properties": {
      "agents": {"type": "object", "additionalProperties": {"properties": {"model": {"type": "string"}, "temperature": {"type": "number"}}}},
      "tools": {"type": "object"}, "pipeline": {"type": "array", "items": {"properties": {"ref": {"type": "string"}}}},
      "uses": {"properties": {"ref": {"type": "string", "@type": "http://garletia.org/vocabularies/agent-network#reference"}}}}}"""
    // summarizer holds a key the schema lacks and a list of mixed scalars, so the round trip also
    // covers content the schema does not describe.
    val text = "$schema: schema.json\nagents:\n  summarizer:\n    model: small\n    tags:\n      - 3\n      - true\n      - b\n  other:\n    model: big\n"
    val root = folder("schema.json" -> schema, "doc.yaml" -> text)
    val doc  = TextDocumentIdentifier(s"$root/doc.yaml")
    // Both requests go to the same server, and the set request carries the get answer unchanged.
    def roundTrip(path: String) = server(root).flatMap { s =>
      s.resolveHandler(GetNodePropertiesRequestType).get.apply(GetNodePropertiesParams(doc, path)).flatMap(got =>
        s.resolveHandler(SetNodePropertiesRequestType).get.apply(SetNodePropertiesParams(doc, Seq(NodePropertiesEntry(path, got.properties.get)))))
    }
    for {
      node <- roundTrip("/agents/summarizer")
      all  <- roundTrip("/")
    } yield {
      assert(applyEdits(node, Some(text)) == text)
      assert(applyEdits(all, Some(text)) == text)
    }
  }
}
