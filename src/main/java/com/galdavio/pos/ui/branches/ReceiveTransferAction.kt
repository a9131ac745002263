package com.galdavio.pos.ui.branches

import androidx.compose.runtime.MutableState
import com.galdavio.pos.data.remote.TransferDto

/**
 * A click stores t in receiving as the transfer being received.
 */
private class ReceiveTransferAction(
    private val t: TransferDto,
    private val receiving: MutableState<TransferDto?>,
) : () -> Unit {
    override fun invoke() { receiving.value = t }
}
