/*
 * Pairs the HSN-wise rows with their summary and any reported problems.
 */
package com.galdavio.pos.data.remote

data class Gstr1Table12Response(
    val items: List<Gstr1HsnItem>,
    val summary: Gstr1HsnSummary,
    val problems: List<GstProblem> = emptyList(),
)
