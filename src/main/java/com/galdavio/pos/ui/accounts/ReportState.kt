/*
 * Bundles a report's data or error text with a retry callback.
 */
package com.galdavio.pos.ui.accounts

class ReportState<T>(val data: T?, val error: String?, val retry: () -> Unit)
