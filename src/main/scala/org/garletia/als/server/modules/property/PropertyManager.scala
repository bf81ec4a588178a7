/*
 * Serves two property requests over the last compiled unit of a document: reading the properties
 * of the node a JSON pointer names, and turning new property values into text edits. Reads resolve
 * the node and its schema shape and extract properties to a fixed depth, or, when the node is
 * absent, read them from the schema alone. Writes send each entry through the resolved node's YAML
 * part, matching maps, entries, nodes and numeric-keyed array updates. They fall back to creating
 * missing path segments under the deepest parent that exists. Edits are rendered as YAML text or,
 * for JSON documents, as JSON text that follows the container's single-line or multi-line layout.
 */
package org.garletia.als.server.modules.property

import amf.core.client.scala.model.document.BaseUnit
import amf.core.client.scala.model.domain.AmfObject
import amf.shapes.client.scala.model.domain.jsonldinstance.JsonLDElement
import org.garletia.als.common.YamlUtils
import org.garletia.als.common.dtoTypes.{Position => DtoPosition, PositionRange}
import org.garletia.als.common.edits.{AbstractWorkspaceEdit, YamlEditBuilder}
import org.garletia.als.common.finder.jsonschema.JsonSchemaPropertyExtractor.{Properties, PropertyValue}
import org.garletia.als.common.finder.jsonschema._
import org.garletia.als.configuration.AlsConfigurationReader
import org.garletia.als.convert.LspRangeConverter
import org.garletia.als.server.RequestModule
import org.garletia.als.server.modules.workspace.CompilableUnit
import org.garletia.als.server.protocol.property.{GetNodePropertiesResult, NodePropertiesEntry}
import org.garletia.als.server.workspace.WorkspaceManager
import org.garletia.amfintegration.AmfImplicits._
import org.garletia.common.client.lexical.{Position => LexicalPosition}
import org.garletia.lsp.ConfigType
import org.garletia.lsp.edit.{TextDocumentEdit, TextEdit}
import org.garletia.lsp.feature.TelemeteredRequestHandler
import org.garletia.lsp.feature.common.{Range, VersionedTextDocumentIdentifier}
import org.yaml.model._
import org.yaml.render.{YamlRender, YamlRenderOptions}

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

/**
 * Request module whose only work is registering the get and set handlers; it keeps no
 * configuration, so applying one does nothing and initialization completes at once.
 */
class PropertyManager(val workspace: WorkspaceManager, configurationReader: AlsConfigurationReader)
    extends RequestModule[Unit, Unit] {

  override val `type`: PropertyConfigType.type = PropertyConfigType

  override def applyConfig(config: Option[Unit]): Unit = {}

  override def initialize(): Future[Unit] = Future.successful(())

  /**
   * Both handlers share the workspace; only the set handler also gets the configuration reader.
   */
  override val getRequestHandlers: Seq[TelemeteredRequestHandler[_, _]] = List(
    new GetNodePropertiesHandler(workspace),
    new SetNodePropertiesHandler(workspace, configurationReader)
  )
}

object PropertyManager {

  /**
   * Depth limit handed to property extraction for both reads, with and without an instance node.
   */
  private val MaxPropertyDepth: Option[Int] = Some(3)
  /**
   * Spaces per nesting level, used by YAML rendering and by multi-line JSON.
   */
  private val IndentSize: Int               = 2

  /**
   * Works on the unit the workspace last compiled for the uri; the result carries no properties
   * when neither the node nor a shape for it can be resolved.
   */
  def getNodeProperties(workspace: WorkspaceManager, uri: String, nodePath: String, uuid: String): Future[GetNodePropertiesResult] = {
    workspace.getLastUnit(uri, uuid).map { cu =>
      val properties = JsonPointerNavigator.resolveNodeByPath(cu.unit, nodePath) match {
        case Some(obj) =>
          for {
            shape <- JsonSchemaUtils.getShapeDefinition(obj)
            // The context here is built from the resolved node itself, while the schema-only read
            // below builds it from the root node.
            context = AdditionalPropertyContext(obj, cu.unit, cu.documentDefinition, cu.context.state)
            props <- JsonSchemaPropertyExtractor.extractProperties(shape, obj, MaxPropertyDepth, Some(context))
          } yield props

        // A path that names no instance node still yields properties if the schema defines a shape
        // at that path.
        case None => getSchemaOnlyProperties(cu, nodePath)
      }
      GetNodePropertiesResult(properties)
    }
  }

  /**
   * Walks the schema, not the instance: it resolves the root node's shape, then descends to the
   * shape at the pointer, so properties can be offered for nodes that don't exist yet.
   */
  private def getSchemaOnlyProperties(cu: CompilableUnit, nodePath: String): Option[Properties] =
    for {
      rootObj     <- JsonPointerNavigator.resolveNodeByPath(cu.unit, "/")
      rootShape   <- JsonSchemaUtils.getShapeDefinition(rootObj)
      targetShape <- JsonPointerNavigator.resolveShapeByPath(rootShape, nodePath)
      context      = AdditionalPropertyContext(rootObj, cu.unit, cu.documentDefinition, cu.context.state)
      props       <- JsonSchemaPropertyExtractor.extractPropertiesFromSchemaOnly(targetShape, MaxPropertyDepth, Some(context))
    } yield props

  /**
   * Every entry's edits go into a single text document edit for the uri with no version; when no
   * entry produces an edit, the empty workspace edit is returned.
   */
  def setNodeProperties(workspace: WorkspaceManager, uri: String, entries: Seq[NodePropertiesEntry], uuid: String): Future[AbstractWorkspaceEdit] = {
    workspace.getLastUnit(uri, uuid).map { cu =>
      // Decided once per unit, so all entries render in the same syntax.
      val isJsonFormat = YamlUtils.isJson(cu.unit)
      val allEdits = entries.flatMap(e => processEntry(cu.unit, e.nodePath, e.properties, isJsonFormat))

      if (allEdits.nonEmpty) {
        val documentChanges = Seq(Left(TextDocumentEdit(VersionedTextDocumentIdentifier(uri, None), allEdits)))
        AbstractWorkspaceEdit(documentChanges)
      } else AbstractWorkspaceEdit.empty
    }
  }

  /**
   * Edits an existing node when its YAML part is matched; when the path resolves to nothing, or
   * the part matches no case, the properties are written by creating the path instead.
   */
  private def processEntry(unit: BaseUnit, nodePath: String, properties: Properties, isJsonFormat: Boolean): Seq[TextEdit] = {
    // The last pointer segment is kept because a map node with numeric keys may hold the targeted
    // array under that name.
    val lastSegment = JsonPointerNavigator.parseJsonPointer(nodePath).lastOption
    JsonPointerNavigator
      .resolveNodeByPath(unit, nodePath)
      .flatMap(node => processResolvedNode(node.annotations.yPart, lastSegment, properties, isJsonFormat))
      .getOrElse(createNodeAtPath(unit, nodePath, properties, isJsonFormat))
  }

  // Attempts to match the resolved YPart to the properties being set.
  // Numeric keys mark updates of collection items rather than of map properties.
  private def processResolvedNode(yPartOpt: Option[YPart], lastSegment: Option[String], properties: Properties, isJsonFormat: Boolean): Option[Seq[TextEdit]] =
    // A node with no YAML annotation, or a part of any other kind, gives None and so sends the
    // entry to path creation.
    yPartOpt.flatMap {
      case yMap: YMap         => processYMap(yMap, lastSegment, properties, isJsonFormat)
      case yMapEntry: YMapEntry => processYMapEntry(yMapEntry, lastSegment, properties, isJsonFormat)
      case yNode: YNode       => processYNode(yNode, properties, isJsonFormat)
      case _                  => None
    }

  // YMap + numeric keys = array elements → replace element by index
  private def processYMap(yMap: YMap, lastSegment: Option[String], properties: Properties, isJsonFormat: Boolean): Option[Seq[TextEdit]] =
    // Any key that is not all digits makes this a property update that merges into the map.
    if (hasNumericKeys(properties)) processMapWithNumericKeys(yMap, lastSegment, properties, isJsonFormat)
    else Some(replaceNodeProperties(yMap, properties, isJsonFormat))

  private def processYMapEntry(entry: YMapEntry, lastSegment: Option[String], properties: Properties, isJsonFormat: Boolean): Option[Seq[TextEdit]] =
    // Looks through the entry to its value: a sequence is edited by index only with numeric keys,
    // and a map is either searched for the named array or merged into.
    extractFromNode(entry.value) match {
      case Some(Left(ySeq)) if hasNumericKeys(properties)  => Some(replaceArrayElements(ySeq, properties, isJsonFormat))
      case Some(Right(yMap)) if hasNumericKeys(properties) => processMapWithNumericKeys(yMap, lastSegment, properties, isJsonFormat)
      case Some(Right(yMap))                               => Some(replaceNodeProperties(yMap, properties, isJsonFormat))
      // A sequence with non-numeric keys, or a scalar, falls through to here; extractYMap finds no
      // map in either, so the result is None and the entry goes to path creation.
      case _ =>
        extractYMap(entry.value).map(yMap => replaceNodeProperties(yMap, properties, isJsonFormat))
    }

  private def processYNode(yNode: YNode, properties: Properties, isJsonFormat: Boolean): Option[Seq[TextEdit]] =
    (yNode.value, properties) match {
      // Only a sequence with all-numeric keys is edited by index; otherwise the node must hold a
      // map to be merged into.
      case (ySeq: YSequence, props) if hasNumericKeys(props) => Some(replaceArrayElements(ySeq, props, isJsonFormat))
      case _                                                 => extractYMap(yNode).map(yMap => replaceNodeProperties(yMap, properties, isJsonFormat))
    }

  /**
   * True only when there is at least one key and every character of each key is a digit, e.g. keys
   * 0 and 2 but not 0 and name; an empty property set is never numeric.
   */
  private def hasNumericKeys(properties: Properties): Boolean =
    properties.nonEmpty && properties.keys.forall(_.forall(_.isDigit))

  // Map has numeric keys: try to find a sequence in the map for lastSegment,
  // otherwise replace the map's properties directly
  private def processMapWithNumericKeys(yMap: YMap, lastSegment: Option[String], properties: Properties, isJsonFormat: Boolean): Option[Seq[TextEdit]] =
    // E.g. for the pointer /info/tags with keys 0 and 1, the resolved map is searched for an entry
    // named tags holding a sequence; if there is none, the numeric keys are merged into the map
    // itself.
    lastSegment
      .flatMap(name => findSequenceInMap(yMap, name))
      .map(ySeq => replaceArrayElements(ySeq, properties, isJsonFormat))
      .orElse(Some(replaceNodeProperties(yMap, properties, isJsonFormat)))

  /**
   * Makes the map's keys match the given properties: keys not given are removed, shared keys are
   * updated and new keys are added, with the edits returned in that order.
   */
  private def replaceNodeProperties(yMap: YMap, properties: Properties, isJsonFormat: Boolean): Seq[TextEdit] = {
    val indentation = YamlEditBuilder.getMapIndentation(yMap)
    // Only scalar keys count; an entry with any other key is neither updated nor removed.
    val existingKeys = yMap.entries.flatMap(e => e.key.asScalar.map(_.text)).toSet
    val newKeys = properties.keys.toSet

    // Every entry this call deletes, because its key is absent from the properties or its new
    // value is empty; it is handed to each removal and decides whether a JSON append needs a
    // leading comma.
    val removedEntries = yMap.entries.filter(_.key.asScalar.exists(k => properties.get(k.text).forall(removes))).toSet
    val removeEdits = (existingKeys -- newKeys).toSeq.flatMap { key =>
      YamlEditBuilder.findEntry(yMap, key).map(e => YamlEditBuilder.removeEntry(e, Some(yMap), removedEntries))
    }

    // Shared keys may still delete: updateProperty removes an entry whose new value is empty.
    val updateEdits = (existingKeys intersect newKeys).toSeq.flatMap { key =>
      for {
        entry     <- YamlEditBuilder.findEntry(yMap, key)
        propValue <- properties.get(key)
      } yield updateProperty(entry, key, propValue, indentation, isJsonFormat, yMap, removedEntries)
    }.flatten

    // E.g. existing keys a and b with properties b and c give c to add, a to remove and b to
    // update.
    val keysToAdd = newKeys -- existingKeys
    val newProps = properties.filter { case (k, _) => keysToAdd.contains(k) }
    val newEntriesMap = PropertyYPartBuilder().buildPropertiesMap(newProps)
    // Values that hold nothing build no entry, and are not added.
    val addEdits = if (newEntriesMap.entries.nonEmpty) {
      // All new keys go out as one rendered map at the map's insert position, not as one edit per
      // key; in JSON as members after the last one.
      Seq(if (isJsonFormat) appendJson(yMap.range, yMap.entries, yMap.entries.exists(e => !removedEntries(e)), indentation, newEntriesMap.entries)
          else TextEdit(YamlEditBuilder.getInsertPosition(yMap), renderYNode(YNode(newEntriesMap), indentation)))
    } else Seq.empty

    removeEdits ++ updateEdits ++ addEdits
  }

  private def updateProperty(entry: YMapEntry, key: String, propValue: PropertyValue, indentation: Int, isJsonFormat: Boolean, parentMap: YMap,
                             removed: Set[YMapEntry]): Seq[TextEdit] =
    // Checked first, so an empty scalar, array or object never reaches the cases below.
    if (removes(propValue)) Seq(YamlEditBuilder.removeEntry(entry, Some(parentMap), removed))
    else propValue match {
      case PropertyValue.Scalar(value) =>
        value.value.map(YamlEditBuilder.updateScalarValue(entry, _, isJsonFormat)).toSeq
      case PropertyValue.Array(arr) =>
        // Arrays are never merged: a non-empty array rewrites the whole entry, in JSON its value.
        PropertyYPartBuilder().buildEntry(key, PropertyValue.Array(arr)).map(e =>
          if (isJsonFormat) replaceJson(entry.value, e.value, parentMap.range, indentation) else replaceWholeEntry(entry, e, indentation)).toSeq
      case PropertyValue.Object(obj) =>
        // Objects are merged: an existing map value is edited key by key through
        // replaceNodeProperties, so keys missing from the new object are removed from it.
        extractYMap(entry.value)
          .map(yMap => replaceNodeProperties(yMap, obj.value, isJsonFormat))
          .getOrElse {
            // When the old value is not a map, e.g. a scalar, the whole value is replaced by the
            // new map; YAML rewrites the entry's lines, JSON only the value's text.
            val newMap = PropertyYPartBuilder().buildPropertiesMap(obj.value)
            Seq(if (isJsonFormat) replaceJson(entry.value, YNode(newMap), parentMap.range, indentation) else replaceEntryValue(entry, key, newMap, indentation))
          }
      case PropertyValue.Connection(conn) =>
        // A connection is written as a scalar holding its value.
        Seq(YamlEditBuilder.updateScalarValue(entry, conn.value, isJsonFormat))
      // Union values produce no edit.
      case _: PropertyValue.Union => Seq.empty
    }

  /**
    * A scalar with no value, an empty array or an empty object deletes the entry instead of writing
    * an empty value.
    */
  private def removes(value: PropertyValue): Boolean = value match {
    case PropertyValue.Scalar(s) => s.value.isEmpty
    case PropertyValue.Array(a)  => a.value.isEmpty
    case PropertyValue.Object(o) => o.value.isEmpty
    case _                       => false
  }

  /**
   * Rewrites the entry's full lines as a one-entry map of the key and the new value, rendered at
   * the map's indentation.
   */
  private def replaceEntryValue(entry: YMapEntry, key: String, newValue: YMap, indentation: Int): TextEdit = {
    val range = entryRange(entry)
    val entryNode = YMapEntry(YNode.fromString(key), YNode(newValue))
    TextEdit(LspRangeConverter.toLspRange(range), renderYNode(YNode(YMap(IndexedSeq(entryNode), "")), indentation))
  }

  private def replaceWholeEntry(oldEntry: YMapEntry, newEntry: YMapEntry, indentation: Int): TextEdit = {
    val range = entryRange(oldEntry)
    TextEdit(LspRangeConverter.toLspRange(range), renderYNode(YNode(YMap(IndexedSeq(newEntry), "")), indentation))
  }

  /**
   * Each key is read as an item index, e.g. keys 0 and 5 on a three-item sequence edit item 0
   * only; out-of-range indexes and values that build no node are skipped, not appended.
   */
  private def replaceArrayElements(ySeq: YSequence, properties: Properties, isJsonFormat: Boolean): Seq[TextEdit] = {
    val indentation = getSequenceIndentation(ySeq)
    properties.toSeq.flatMap { case (indexStr, propValue) =>
      val index = indexStr.toInt
      if (index >= 0 && index < ySeq.nodes.size) {
        PropertyYPartBuilder().buildNode(propValue).map(replaceElement(ySeq, index, _, indentation, isJsonFormat)).toSeq
      } else Seq.empty
    }
  }

  /**
   * Writes the properties, wrapped in the remaining path segments, into the item at index; an
   * index past the end appends one item, so index 7 on a two-item sequence adds a third item.
   */
  private def replaceOrInsertArrayElement(ySeq: YSequence, index: Int, properties: Properties, remainingPath: Seq[String],
                                          isJsonFormat: Boolean): Option[Seq[TextEdit]] = {
    val indentation = getSequenceIndentation(ySeq)
    val innerStructure = buildNestedStructure(properties, remainingPath)

    if (index >= 0 && index < ySeq.nodes.size)
      Some(Seq(replaceElement(ySeq, index, innerStructure, indentation, isJsonFormat)))
    else if (isJsonFormat)
      // JSON items align with the first item's column, or column 0 for an empty array, and need a
      // leading comma only when items exist.
      Some(Seq(appendJson(ySeq.range, ySeq.nodes, ySeq.nodes.nonEmpty, ySeq.nodes.headOption.fold(0)(_.range.columnFrom), Seq(innerStructure))))
    else
      // YAML inserts a one-item sequence on the line after the last item.
      Some(Seq(TextEdit(getSequenceInsertPosition(ySeq), renderSequenceElement(innerStructure, indentation))))
  }

  // A YAML element replaces the old one's whole lines, a JSON element its own text.
  private def replaceElement(ySeq: YSequence, index: Int, newNode: YNode, indentation: Int, isJsonFormat: Boolean): TextEdit = {
    val old = ySeq.nodes(index)
    // JSON nesting starts from the old item's column, not from the sequence indentation.
    if (isJsonFormat) replaceJson(old, newNode, ySeq.range, old.range.columnFrom)
    else TextEdit(LspRangeConverter.toLspRange(nodeRange(old)), renderSequenceElement(newNode, indentation))
  }

  // A JSON value replaces just the old value's text; the column is that of its key or item.
  private def replaceJson(old: YNode, newNode: YNode, container: InputRange, indentation: Int): TextEdit =
    // The old node's range covers only its text, so surrounding commas and brackets stay;
    // multi-line rendering is used only when the container spans lines.
    TextEdit(LspRangeConverter.toLspRange(PositionRange(old.range)), renderJson(newNode, jsonIndentation(container, indentation)))

  /**
   * Handles a path with missing segments in three ways, tried in order, each giving no edits when
   * its parent map or array cannot be found.
   */
  private def createNodeAtPath(unit: BaseUnit, nodePath: String, properties: Properties, isJsonFormat: Boolean): Seq[TextEdit] = {
    val pathSegments = JsonPointerNavigator.parseJsonPointer(nodePath)
    if (pathSegments.isEmpty) return Seq.empty

    val (existingPath, missingSegments) = findDeepestExistingParent(unit, pathSegments)
    // When every prefix resolves, the node exists and its part matched no edit case in
    // processEntry, so nothing is written.
    if (missingSegments.isEmpty) return Seq.empty

    // Case 1: Single missing segment naming an array in the parent → replace existing elements by index.
    if (missingSegments.length == 1 && hasNumericKeys(properties))
      // The array must already exist in the parent map; with no such sequence nothing is created.
      return resolveParentMap(unit, existingPath)
        .flatMap(yMap => findSequenceInMap(yMap, missingSegments.head))
        .map(ySeq => replaceArrayElements(ySeq, properties, isJsonFormat))
        .getOrElse(Seq.empty)

    // Case 2: Path goes through an existing array with a specific index
    // e.g. missingSegments = ["examples", "0"], remainingPath = []
    // e.g. missingSegments = ["examples", "0", "payload"], remainingPath = ["payload"]
    if (missingSegments.length >= 2 && missingSegments(1).forall(_.isDigit)) {
      val arrayName     = missingSegments.head
      val index         = missingSegments(1).toInt
      val remainingPath = missingSegments.drop(2)

      // If the parent map has no sequence by that name, no edits are made; the path is not created
      // as a map instead.
      return resolveParentMap(unit, existingPath)
        .flatMap(yMap => findSequenceInMap(yMap, arrayName))
        .flatMap(ySeq => replaceOrInsertArrayElement(ySeq, index, properties, remainingPath, isJsonFormat))
        .getOrElse(Seq.empty)
    }

    // Case 3: Insert missing nodes into the parent map
    val parentYMap = if (existingPath.isEmpty) getRootYMap(unit) else resolveParentMap(unit, existingPath)
    // If the parent can't be read as a map, the whole path is built under the root map instead,
    // which exists only for JSON-LD instance documents.
    parentYMap
      .map(yMap => insertNestedNode(yMap, missingSegments, properties, isJsonFormat))
      .orElse(getRootYMap(unit).map(yMap => insertNestedNode(yMap, pathSegments, properties, isJsonFormat)))
      .getOrElse(Seq.empty)
  }

  /**
   * Returns the longest resolving prefix and the missing tail, which starts at the first
   * unresolved segment; e.g. a/b/c where /a resolves but /a/b does not gives (a) and (b, c), and
   * when every prefix resolves the tail is empty.
   */
  private def findDeepestExistingParent(unit: BaseUnit, pathSegments: Seq[String]): (Seq[String], Seq[String]) =
    pathSegments.inits.toSeq.reverse.tail
      .find(prefix => JsonPointerNavigator.resolveNodeByPath(unit, "/" + prefix.mkString("/")).isEmpty)
      .map(firstMissing => (firstMissing.init, pathSegments.drop(firstMissing.length - 1)))
      .getOrElse((pathSegments, Seq.empty))

  /**
   * Only a JSON-LD instance document has a root map here, taken from the YAML part of its first
   * encoded element; any other unit gives None.
   */
  private def getRootYMap(unit: BaseUnit): Option[YMap] =
    unit match {
      case doc: amf.shapes.client.scala.model.document.JsonLDInstanceDocument =>
        doc.encodes.headOption
          .flatMap((e: JsonLDElement) => e.annotations.yPart)
          .flatMap(extractYMapFromPart)
      case _ => None
    }

  private def resolveParentMap(unit: BaseUnit, path: Seq[String]): Option[YMap] =
    JsonPointerNavigator
      .resolveNodeByPath(unit, "/" + path.mkString("/"))
      .flatMap((obj: AmfObject) => obj.annotations.yPart)
      .flatMap(extractYMapFromPart)

  /**
   * Unlike extractYMap, also looks through a map entry to its value.
   */
  private def extractYMapFromPart(part: YPart): Option[YMap] = part match {
    case yMap: YMap       => Some(yMap)
    case e: YMapEntry     => extractYMap(e.value)
    case yNode: YNode     => extractYMap(yNode)
    case _                => None
  }

  private def extractYMap(part: YPart): Option[YMap] = part match {
    case yMap: YMap => Some(yMap)
    case yNode: YNode =>
      yNode.value match {
        case yMap: YMap => Some(yMap)
        case _          => None
      }
    case _ => None
  }

  /**
   * Separates a node's sequence (Left) from its map (Right); scalars and non-node parts give None.
   */
  private def extractFromNode(part: YPart): Option[Either[YSequence, YMap]] = part match {
    case yNode: YNode =>
      yNode.value match {
        case s: YSequence => Some(Left(s))
        case m: YMap      => Some(Right(m))
        case _            => None
      }
    case _ => None
  }

  /**
   * Finds the named entry and keeps it only when its value is a sequence.
   */
  private def findSequenceInMap(yMap: YMap, name: String): Option[YSequence] =
    YamlEditBuilder.findEntry(yMap, name).flatMap(entry =>
      entry.value.value match {
        case s: YSequence => Some(s)
        case _            => None
      })

  /**
   * From column 0 of the key's first line to column 0 of the line after the value ends, so
   * replacing it swaps whole lines, trailing newline included.
   */
  private def entryRange(entry: YMapEntry): PositionRange =
    PositionRange(DtoPosition(LexicalPosition(entry.key.range.lineFrom, 0)), DtoPosition(LexicalPosition(entry.value.range.lineTo + 1, 0)))

  private def nodeRange(node: YNode): PositionRange =
    // The same whole-line span, for a single sequence item.
    PositionRange(DtoPosition(LexicalPosition(node.range.lineFrom, 0)), DtoPosition(LexicalPosition(node.range.lineTo + 1, 0)))

  private def getSequenceIndentation(ySeq: YSequence): Int =
    // Strips the two columns of the dash and its space from the first item's column, e.g. an item
    // starting at column 4 gives 2; an empty sequence or a column below 2 gives 0.
    ySeq.nodes.headOption.map(n => Math.max(0, n.range.columnFrom - 2)).getOrElse(0)

  private def getSequenceInsertPosition(ySeq: YSequence): Range = {
    // Inserts at the start of the line after the last item, or with no items the line after the
    // sequence starts; the range is empty, so nothing is replaced.
    val line = ySeq.nodes.lastOption.map(_.range.lineTo + 1).getOrElse(ySeq.range.lineFrom + 1)
    LspRangeConverter.toLspRange(PositionRange(DtoPosition(LexicalPosition(line, 0)), DtoPosition(LexicalPosition(line, 0))))
  }

  private def renderYNode(node: YNode, indentation: Int): String =
    // The trailing newline keeps an inserted or replaced block from joining the next line, since
    // the whole-line ranges end at column 0 of that line.
    ensureTrailingNewline(YamlRender.render(node, indentation, new YamlRenderOptions().withIndentationSize(IndentSize)))

  private def renderSequenceElement(node: YNode, indentation: Int): String =
    // Wrapping in a one-item sequence makes the renderer emit the item with its dash.
    renderYNode(YNode(YSequence(IndexedSeq(node))), indentation)

  private def renderNestedNode(pathSegments: Seq[String], properties: Properties, indentation: Int): String =
    renderYNode(buildNestedStructure(properties, pathSegments), indentation)

  private def insertNestedNode(yMap: YMap, pathSegments: Seq[String], properties: Properties, isJsonFormat: Boolean): Seq[TextEdit] = {
    val indentation = YamlEditBuilder.getMapIndentation(yMap)
    if (isJsonFormat)
      // In JSON only the entries of the built structure are appended as members of the existing
      // object: one member keyed by the first missing segment, holding the rest of the path.
      Seq(appendJson(yMap.range, yMap.entries, yMap.entries.nonEmpty, indentation, extractYMap(buildNestedStructure(properties, pathSegments)).toSeq.flatMap(_.entries)))
    else Seq(TextEdit(YamlEditBuilder.getInsertPosition(yMap), renderNestedNode(pathSegments, properties, indentation)))
  }

  /**
    * Adds members to a JSON object, or items to a JSON array: after the last one, behind a comma
    * where one stays, each on a line of its own where the brackets stand on different lines; into
    * an empty one just after its opening bracket.
    */
  private def appendJson(range: InputRange, existing: Seq[YPart], stays: Boolean, indentation: Int, added: Seq[YPart]): TextEdit = {
    // With no existing parts the text goes right after the opening bracket, one column past the
    // container's start.
    val lines     = jsonIndentation(range, indentation)
    val separator = lines.fold(", ")(",\n" + " " * _)
    val at        = existing.lastOption.fold(DtoPosition(LexicalPosition(range.lineFrom, range.columnFrom + 1)))(p => PositionRange(p.range).end)
    // E.g. adding b = 2 to the one-line object {"a": 1} inserts , "b": 2 after the 1; in a
    // multi-line object at indentation 2 each member instead follows a comma, a newline and two
    // spaces.
    TextEdit(LspRangeConverter.toLspRange(PositionRange(at, at)), (if (stays) separator else "") + added.map(renderJson(_, lines)).mkString(separator))
  }

  // Where the brackets stand on different lines, nested values go over lines indented from the given column.
  private def jsonIndentation(range: InputRange, indentation: Int): Option[Int] = Some(indentation).filter(_ => range.lineTo > range.lineFrom)

  /** A map entry as a JSON member, or a node as JSON: on one line, or over lines indented from the given column. */
  private def renderJson(part: YPart, indentation: Option[Int]): String = {
    // Nested members sit IndentSize past the given column and the closing bracket back at it; e.g.
    // column 2 renders a map holding x = 1 as {, newline, four spaces, "x": 1, newline, two
    // spaces, }.
    val inner = indentation.map(_ + IndentSize)
    val (open, separator, close) = inner.fold(("", ", ", ""))(i => ("\n" + " " * i, ",\n" + " " * i, "\n" + " " * (i - IndentSize)))
    part match {
      // Keys always stay on one line; the value gets the entry's indentation, so its nested
      // members indent from it.
      case e: YMapEntry => renderJson(e.key, None) + ": " + renderJson(e.value, indentation)
      case n: YNode =>
        n.value match {
          case m: YMap if m.entries.nonEmpty    => m.entries.map(renderJson(_, inner)).mkString("{" + open, separator, close + "}")
          case s: YSequence if s.nodes.nonEmpty => s.nodes.map(renderJson(_, inner)).mkString("[" + open, separator, close + "]")
          // Empty maps and sequences are written as bare brackets in either layout.
          case _: YMap                          => "{}"
          case _: YSequence                     => "[]"
          // Numbers and booleans are written from their value, any other scalar as a string.
          case YScalar(v @ (_: Long | _: Double | _: Boolean), _, _, _) => String.valueOf(v)
          // ujson quotes and escapes the scalar text as a JSON string.
          case s: YScalar                       => ujson.write(ujson.Str(s.text))
        }
    }
  }

  /**
   * Wraps the properties map in one single-entry map per segment, the last segment innermost, e.g.
   * segments a, b with x = 1 give a: b: x: 1 nested three deep; no segments give the properties
   * map itself.
   */
  private def buildNestedStructure(properties: Properties, pathSegments: Seq[String]): YNode = {
    val propsMap = PropertyYPartBuilder().buildPropertiesMap(properties)
    if (pathSegments.isEmpty) YNode(propsMap)
    else pathSegments.reverse.foldLeft[YNode](YNode(propsMap)) { (inner, segment) =>
      YNode(YMap(IndexedSeq(YMapEntry(YNode.fromString(segment), inner)), ""))
    }
  }

  private def ensureTrailingNewline(s: String): String = if (s.endsWith("\n")) s else s + "\n"
}

/**
 * Config type the module is registered under; it carries no options.
 */
object PropertyConfigType extends ConfigType[Unit, Unit]
