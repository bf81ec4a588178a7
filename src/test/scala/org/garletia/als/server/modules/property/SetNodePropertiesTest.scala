/*
 * Runs directory-driven tests of the set-node-properties request, one test per marker file under
 * the resource root. Each marker is YAML that names a target file and lists node paths with the
 * property values to set. testFile parses the marker into NodePropertiesEntry values and opens the
 * target in an initialized server. It then sends the request through the resolved handler, applies
 * the returned WorkspaceEdit to the original text and diffs the result against an expected YAML
 * file. The conversion helpers recurse through object, array and union values, so one marker can
 * describe nested property trees.
 */
package org.garletia.als.server.modules.property

import amf.core.client.scala.AMFGraphConfiguration
import org.garletia.als.common.ByDirectoryTest
import org.garletia.als.common.diff.WorkspaceEditsTest
import org.garletia.als.common.finder.jsonschema.JsonSchemaPropertyExtractor._
import org.garletia.als.server.feature.property.SetNodePropertiesRequestType
import org.garletia.als.server.protocol.LanguageServer
import org.garletia.als.server.protocol.property.{NodePropertiesEntry, SetNodePropertiesParams}
import org.garletia.common.io.{Fs, SyncFile}
import org.garletia.lsp.edit.WorkspaceEdit
import org.garletia.lsp.feature.common.TextDocumentIdentifier
import org.scalatest.Succeeded
import org.scalatest.freespec.AsyncFreeSpec
import org.yaml.convert.YRead.{StringYRead, YMapYRead, YSeqYRead}
import org.yaml.model.{IllegalTypeHandler, ParseErrorHandler, YMap, YSequence}
import org.yaml.parser.YamlParser

import scala.concurrent.{ExecutionContext, Future}

class SetNodePropertiesTest extends AsyncFreeSpec with ByDirectoryTest with WorkspaceEditsTest with PropertyTestBase {

  /**
   * Every Future in the test's for-comprehension, including the server calls, is scheduled on this
   * global context.
   */
  implicit override val executionContext: ExecutionContext = ExecutionContext.Implicits.global

  /**
   * Removed from marker names to form both the test name and the expected file name, so
   * "add-prop.marker" pairs with "add-prop.yaml".
   */
  private val MarkerExtension: String = ".marker"

  "SetNodeProperties by directory" - {
    forDirectory(dir, "", includeRoot = false)
  }

  override def fileExtensions: Seq[String] = List(MarkerExtension)

  override def rootPath: String = "property/set-by-directory"

  /**
   * The literal prefix here must match the one stripped in testFile, or the relative path given to
   * filePath keeps the resource prefix.
   */
  private def dir: SyncFile =
    Fs.syncFile("als-server/shared/src/test/resources/" + rootPath)

  override def testFile(content: String, file: SyncFile, parent: String): Unit = {
    val testName = file.name.stripSuffix(MarkerExtension)
    s"setNodeProperties for $testName at dir ${cleanDirectory(file)}" in {
      val marker = parseMarkerFile(content)
      // For a parent of ".../property/set-by-directory/objects" and a marker file value of
      // "api.yaml", this gives "objects" and then the URI for "objects/api.yaml".
      val relativePath = file.parent.stripPrefix("als-server/shared/src/test/resources/" + rootPath + "/")
      val uri = filePath(relativePath + "/" + marker.file)
      val expected = expectedFile(file)
      // The steps run in sequence: the server is initialized, the file is opened with its fetched
      // text, and only then is the request sent.
      for {
        server <- initializedServer()
        fileContent <- platform.fetchContent(uri, AMFGraphConfiguration.predefined())
        originalContent = fileContent.stream.toString
        _ <- openFile(server)(uri, originalContent)
        result <- setNodeProperties(server, uri, marker.entries)
        // The edits are applied to the same text that was opened in the server, so the edit ranges
        // line up with the content they were computed against.
        resultingDocument = applyEdits(result, Some(originalContent))
        // The edited text is written to a temporary file because assertDifferences compares two
        // files against each other.
        tmp <- writeTemporaryFile(expected)(resultingDocument)
        r <- assertDifferences(tmp, expected)
      } yield {
        assert(r == Succeeded)
      }
    }
  }

  /**
   * Only the first YAML document is read. A missing "file", "entries", "nodePath" or "properties"
   * key makes the Option get throw, which fails the test rather than skipping it.
   */
  private def parseMarkerFile(content: String): MarkerFile = {
    val parser = YamlParser(content)(ParseErrorHandler.parseErrorHandler)
    val doc = parser.documents().head
    val root = doc.node.as[YMap](YMapYRead, IllegalTypeHandler.illegalValueHandler)
    
    val file = root.entries.find(_.key.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler) == "file").get.value
      .as[String](StringYRead, IllegalTypeHandler.illegalValueHandler)
    
    val entriesNode = root.entries.find(_.key.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler) == "entries").get.value
      .as[YSequence](YSeqYRead, IllegalTypeHandler.illegalValueHandler)
    
    // Every item in the entries sequence must be a map; entries keep the order in which they
    // appear in the marker.
    val entries = entriesNode.nodes.map { entryNode =>
      val entryMap = entryNode.as[YMap](YMapYRead, IllegalTypeHandler.illegalValueHandler)
      val nodePath = entryMap.entries.find(_.key.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler) == "nodePath").get.value
        .as[String](StringYRead, IllegalTypeHandler.illegalValueHandler)
      
      val propsMap = entryMap.entries.find(_.key.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler) == "properties").get.value
        .as[YMap](YMapYRead, IllegalTypeHandler.illegalValueHandler)
      
      // Convert YAML properties map to Properties
      val properties: Properties = convertPropertiesFromYaml(propsMap)
      
      NodePropertiesEntry(nodePath, properties)
    }
    
    MarkerFile(file, entries)
  }
  
  /**
   * Each property value must itself be a YAML map that carries a "kind" key. Because toMap is
   * used, a duplicated key keeps only its last value.
   */
  private def convertPropertiesFromYaml(propsMap: YMap): Properties = {
    propsMap.entries.map { entry =>
      val key = entry.key.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler)
      val valueMap = entry.value.as[YMap](YMapYRead, IllegalTypeHandler.illegalValueHandler)
      key -> convertPropertyValueFromYaml(valueMap)
    }.toMap
  }
  
  /**
   * Builds a PropertyValue by dispatching on the required "kind" key and recursing for nested
   * values. Absent optional keys fall back to defaults: scalarType "string", itemKind "scalar",
   * unionType "anyOf", and an empty string for both declarationType and the connection value.
   */
  private def convertPropertyValueFromYaml(pv: YMap): PropertyValue = {
    val kind = pv.entries.find(_.key.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler) == "kind").get.value
      .as[String](StringYRead, IllegalTypeHandler.illegalValueHandler)
    
    kind match {
      case "scalar" =>
        val scalarType = pv.entries.find(_.key.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler) == "scalarType")
          .map(_.value.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler)).getOrElse("string")
        
        // A scalar's value stays optional, so a scalar with no "value" key is sent as None rather
        // than as an empty string.
        val value = pv.entries.find(_.key.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler) == "value")
          .map(_.value.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler))
        
        // An absent "additionalProperties" key gives None, while a present one must be a flat map
        // of string to string; nested maps there are not read as property values.
        val additionalProperties = pv.entries.find(_.key.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler) == "additionalProperties")
          .map(e => e.value.as[YMap](YMapYRead, IllegalTypeHandler.illegalValueHandler).entries.map { ae =>
            ae.key.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler) -> 
            ae.value.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler)
          }.toMap)
        
        PropertyValue.Scalar(ScalarPropertyValue(scalarType = scalarType, value = value, additionalProperties = additionalProperties))
      
      case "object" =>
        // Recursion happens through convertPropertiesFromYaml, so an object can hold values of any
        // kind. A missing "properties" key yields an empty map instead of None.
        val properties = pv.entries.find(_.key.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler) == "properties")
          .map(e => convertPropertiesFromYaml(e.value.as[YMap](YMapYRead, IllegalTypeHandler.illegalValueHandler)))
          .getOrElse(Map.empty)
        
        val additionalProperties = pv.entries.find(_.key.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler) == "additionalProperties")
          .map(e => e.value.as[YMap](YMapYRead, IllegalTypeHandler.illegalValueHandler).entries.map { ae =>
            ae.key.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler) -> 
            ae.value.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler)
          }.toMap)
        
        PropertyValue.Object(ObjectPropertyValue(properties = properties, additionalProperties = additionalProperties))
      
      case "array" =>
        val itemKind = pv.entries.find(_.key.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler) == "itemKind")
          .map(_.value.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler)).getOrElse("scalar")
        
        // Each item is converted on its own with its own "kind". itemKind is passed along as given
        // and is not checked against the items, and a missing list gives Nil.
        val items = pv.entries.find(_.key.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler) == "items")
          .map(e => e.value.as[YSequence](YSeqYRead, IllegalTypeHandler.illegalValueHandler).nodes.map { n =>
            convertPropertyValueFromYaml(n.as[YMap](YMapYRead, IllegalTypeHandler.illegalValueHandler))
          }).getOrElse(Nil)
        
        val additionalProperties = pv.entries.find(_.key.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler) == "additionalProperties")
          .map(e => e.value.as[YMap](YMapYRead, IllegalTypeHandler.illegalValueHandler).entries.map { ae =>
            ae.key.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler) -> 
            ae.value.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler)
          }.toMap)
        
        PropertyValue.Array(ArrayPropertyValue(itemKind = itemKind, items = items, additionalProperties = additionalProperties))
      
      case "union" =>
        val unionType = pv.entries.find(_.key.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler) == "unionType")
          .map(_.value.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler)).getOrElse("anyOf")
        
        // Variants are parsed exactly like array items, each being a full property-value map; a
        // missing list gives Nil.
        val variants = pv.entries.find(_.key.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler) == "variants")
          .map(e => e.value.as[YSequence](YSeqYRead, IllegalTypeHandler.illegalValueHandler).nodes.map { n =>
            convertPropertyValueFromYaml(n.as[YMap](YMapYRead, IllegalTypeHandler.illegalValueHandler))
          }).getOrElse(Nil)
        
        val additionalProperties = pv.entries.find(_.key.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler) == "additionalProperties")
          .map(e => e.value.as[YMap](YMapYRead, IllegalTypeHandler.illegalValueHandler).entries.map { ae =>
            ae.key.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler) -> 
            ae.value.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler)
          }.toMap)
        
        PropertyValue.Union(UnionPropertyValue(unionType = unionType, variants = variants, additionalProperties = additionalProperties))
      
      case "connection" =>
        // Both strings fall back to "" when absent, so a connection always carries non-optional
        // values.
        val declarationType = pv.entries.find(_.key.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler) == "declarationType")
          .map(_.value.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler)).getOrElse("")
        
        val value = pv.entries.find(_.key.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler) == "value")
          .map(_.value.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler)).getOrElse("")
        
        val additionalProperties = pv.entries.find(_.key.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler) == "additionalProperties")
          .map(e => e.value.as[YMap](YMapYRead, IllegalTypeHandler.illegalValueHandler).entries.map { ae =>
            ae.key.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler) -> 
            ae.value.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler)
          }.toMap)
        
        PropertyValue.Connection(ConnectionPropertyValue(declarationType = declarationType, value = value, additionalProperties = additionalProperties))
      
      // An unknown or misspelled kind becomes a string scalar, and any "scalarType" key in the map
      // is ignored.
      case _ => // default to scalar
        val value = pv.entries.find(_.key.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler) == "value")
          .map(_.value.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler))
        val additionalProperties = pv.entries.find(_.key.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler) == "additionalProperties")
          .map(e => e.value.as[YMap](YMapYRead, IllegalTypeHandler.illegalValueHandler).entries.map { ae =>
            ae.key.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler) -> 
            ae.value.as[String](StringYRead, IllegalTypeHandler.illegalValueHandler)
          }.toMap)
        PropertyValue.Scalar(ScalarPropertyValue(scalarType = "string", value = value, additionalProperties = additionalProperties))
    }
  }

  /**
   * resolveHandler returns an Option, and get throws if the server has no handler registered for
   * this request type. The handler is given a single call carrying every entry from the marker.
   */
  private def setNodeProperties(
      server: LanguageServer,
      uri: String,
      entries: Seq[NodePropertiesEntry]
  ): Future[WorkspaceEdit] = {
    val handler = server
      .resolveHandler(SetNodePropertiesRequestType)
      .get
    handler.apply(SetNodePropertiesParams(TextDocumentIdentifier(uri), entries))
  }

  /**
   * For "dir/add-prop.marker" this gives "dir/<ExpectedDir>/add-prop.yaml", built with the
   * platform separator. The suffix is inserted before ".yaml".
   */
  override protected def expectedFile(f: SyncFile, suffix: String = ""): String = {
    val testName = f.name.stripSuffix(MarkerExtension)
    s"${f.parent}${platform.fs.separatorChar}$ExpectedDir${platform.fs.separatorChar}$testName$suffix.yaml"
  }

}

/**
 * Holds the parsed marker content: the target path relative to the marker's directory, and the
 * entries in marker order.
 */
case class MarkerFile(file: String, entries: Seq[NodePropertiesEntry])
