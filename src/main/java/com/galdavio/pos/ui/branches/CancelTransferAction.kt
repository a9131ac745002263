/*
 * Wraps cancelling one transfer as a no-argument callback that calls vm.cancel.
 */
package com.galdavio.pos.ui.branches

import com.galdavio.pos.data.remote.TransferDto

internal class CancelTransferAction(
    private val vm: BranchesViewModel,
    private val t: TransferDto,
) : () -> Unit {
    override fun invoke() { vm.cancel(t) }
}
