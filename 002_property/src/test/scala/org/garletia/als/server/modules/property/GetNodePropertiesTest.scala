package org.garletia.als.server.modules.property

import org.garletia.als.common.finder.jsonschema.JsonSchemaPropertyExtractor._
import org.garletia.als.server.ServerTestBase
import org.garletia.als.server.feature.property.GetNodePropertiesRequestType
import org.garletia.als.server.protocol.property.GetNodePropertiesParams
import org.garletia.lsp.feature.common.TextDocumentIdentifier
import org.scalatest.freespec.AsyncFreeSpec

import scala.concurrent.ExecutionContext

class GetNodePropertiesTest extends AsyncFreeSpec with ServerTestBase {
  implicit override val executionContext: ExecutionContext = ExecutionContext.global

  private val schema =
    """{"properties": {"a": {"type": "object", "additionalProperties": {"properties": {
      "n": {"type": "integer", "default": 1}, "m": {"allOf": [{"type": "integer"}]},
      "to": {"type": "string", "@type": ["http://garletia.org/vocabularies/agent-network#ref",
                                          "http://garletia.org/vocabularies/agent-network#kind/K"]},
      "u": {"oneOf": [{"type": "string"}, {"type": "array", "items": {"type": "string"}}]}}}}}}"""

  "getNodeProperties answers the document's values, or the schema's properties where the document lacks the node" in {
    val root = folder("s.json" -> schema, "d.yaml" -> "$schema: s.json\na:\n  x:\n    n: 2\n    to: y\n    m: 3\n    o: v\n")
    def get(path: String) = server(root).flatMap(
      _.resolveHandler(GetNodePropertiesRequestType).get.apply(GetNodePropertiesParams(TextDocumentIdentifier(s"$root/d.yaml"), path)))
    for {
      present <- get("/a/x")
      absent  <- get("/a/z")
    } yield {
      val props = present.properties.get
      assert(props("n") == PropertyValue.Scalar(ScalarPropertyValue("integer", Some("2"), Some(Map("default" -> "1")))))
      assert(props("to") == PropertyValue.Connection(ConnectionPropertyValue("http://garletia.org/vocabularies/agent-network#kind/K", "y")))
      assert(props("m") == PropertyValue.Scalar(ScalarPropertyValue("integer", Some("3"))))
      assert(props("o") == PropertyValue.Scalar(ScalarPropertyValue("string", Some("v"))))
      assert(props("u").asInstanceOf[PropertyValue.Union].value.unionType == "oneOf")
      assert(absent.properties.get("n") == PropertyValue.Scalar(ScalarPropertyValue("integer", None, Some(Map("default" -> "1")))))
    }
  }
}
