package org.garletia.als.server.modules.ast

sealed trait NotificationKind

/** The project configuration of the folder changed. */
case object CHANGE_CONFIG extends NotificationKind

/** A file was opened or its text changed. */
case object CHANGE_FILE extends NotificationKind

/** A file was closed in the editor. */
case object CLOSE_FILE extends NotificationKind
