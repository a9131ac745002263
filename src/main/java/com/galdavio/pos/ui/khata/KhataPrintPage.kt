/*
 * Opens a party's printable statement for the date range held in the UI state, and shows an error
 * if it won't open.
 */
package com.galdavio.pos.ui.khata

import android.content.Context
import com.galdavio.pos.data.remote.ApiClient

/** Open the party statement as a printable page. */
internal suspend fun printPartyPage(
    context: Context,
    id: String,
    state: KhataUiState,
    model: KhataViewModel,
) {
    // Only a false return counts as failure here; an exception from openPrintPage reaches the
    // caller.
    if (!ApiClient.openPrintPage(
            context,
            "/app/statements/party/$id/print/?from=${state.stFrom}&to=${state.stTo}",
        )
    ) {
        model.showError("Couldn't open the statement. Try again.")
    }
}
