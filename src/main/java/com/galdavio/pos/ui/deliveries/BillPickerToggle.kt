/*
 * Click handler for one bill: removes its invoiceId from picked when already selected (at >= 0),
 * otherwise appends it to the end, then reports the new list.
 */
package com.galdavio.pos.ui.deliveries

import com.galdavio.pos.data.remote.TripCandidateDto

internal class BillPickerToggle(
    private val onPicked: (List<String>) -> Unit,
    private val at: Int,
    private val picked: List<String>,
    private val dto: TripCandidateDto,
) : () -> Unit {
    override fun invoke() {
        onPicked(if (at >= 0) picked - dto.invoiceId else picked + dto.invoiceId)
    }
}
