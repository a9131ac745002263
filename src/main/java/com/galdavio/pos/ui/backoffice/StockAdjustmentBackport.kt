/*
 * Holds only an empty private class with no members.
 */
package com.galdavio.pos.ui.backoffice

private class StockAdjustmentBackport
