package com.galdavio.pos.ui.billing

/**
 * What the current manager-PIN unlock was granted for.
 */
enum class ManagerPinPurpose { GENERAL, LINE_APPROVALS, CREDIT_OVERRIDE }
