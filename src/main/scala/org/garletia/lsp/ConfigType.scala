package org.garletia.lsp

/** Names a module's configuration (C) and what applying it gives (I). */
trait ConfigType[C, I]
