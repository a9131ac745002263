package com.galdavio.pos.ui.branches

import com.galdavio.pos.data.remote.TransferDto

/**
 * A click hands t to receiving as the transfer being received.
 */
internal class ReceiveTransferAction(
    private val t: TransferDto,
    private val receiving: (TransferDto) -> Unit,
) : () -> Unit {
    override fun invoke() { receiving(t) }
}
