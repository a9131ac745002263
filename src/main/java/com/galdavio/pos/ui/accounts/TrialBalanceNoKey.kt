package com.galdavio.pos.ui.accounts

/**
 * Like SectionNoKey, it maps every input to null.
 */
private object TrialBalanceNoKey : (Any?) -> Any? {
    override fun invoke(input: Any?) = null
}
