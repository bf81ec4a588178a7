package org.garletia.amfintegration.relationships

import org.yaml.model.YPart

/** From a reference's value to the key that declares it. */
case class RelationshipLink(source: YPart, destination: YPart)

/** A YAML alias (*name) and the anchored node (&name) it refers to. */
case class AliasInfo(tag: String, alias: YPart, anchor: YPart)
