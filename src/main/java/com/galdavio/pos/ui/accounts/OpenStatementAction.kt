package com.galdavio.pos.ui.accounts

/** Opens the statement for [id] on [viewModel]. */
private class OpenStatementAction(val viewModel: AccountsViewModel, val id: String) : () -> Unit {
    /**
     * id is fixed at construction, so every call opens that same statement.
     */
    override fun invoke() = viewModel.openStatement(id)
}
