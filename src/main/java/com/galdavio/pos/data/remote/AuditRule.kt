package com.galdavio.pos.data.remote

/** قاعدة، مع قيمها الافتراضية لكل سياق. */
data class AuditRule(val key: String, val label: String, val defaults: Map<String, Int> = emptyMap())
