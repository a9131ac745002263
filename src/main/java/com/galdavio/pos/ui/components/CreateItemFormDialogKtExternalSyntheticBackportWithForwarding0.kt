/*
 * Declares an empty public class with no members or behavior.
 */
package com.galdavio.pos.ui.components

public class CreateItemFormDialogKtExternalSyntheticBackportWithForwarding0 {}
