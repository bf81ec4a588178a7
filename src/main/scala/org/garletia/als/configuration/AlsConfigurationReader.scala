package org.garletia.als.configuration

/** What the client's initialize capabilities say: whether it takes workspace edits as documentChanges. */
case class AlsConfigurationReader(supportsDocumentChanges: Boolean)
