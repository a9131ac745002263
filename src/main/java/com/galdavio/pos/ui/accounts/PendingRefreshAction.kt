/*
 * Function object that forwards each call to the view model's refresh().
 */
package com.galdavio.pos.ui.accounts

/** Refreshes [viewModel]. */
private class PendingRefreshAction(val viewModel: AccountsViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
