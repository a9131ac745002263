/*
 * Lists every number series from NumberingViewModel under its group heading and opens a dialog to
 * change one series or to add a branch's own copy of it. NumberSeriesForm collects the view
 * model's state, asks it to load once, and remembers which row is open and whether the dialog is
 * in branch-adding mode. SeriesDialog keeps its own editable copies of the row's fields. On each
 * recomposition it rebuilds the preview with previewNumber and checks it against the row's
 * maxLength before Save can run. Save goes through createBranchSeries or save, and removal through
 * removeBranch; each returns an error text or null, and only null closes the dialog.
 */
package com.galdavio.pos.ui.accounts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.galdavio.pos.data.remote.BranchDto
import com.galdavio.pos.data.remote.NumberSeriesDto
import com.galdavio.pos.data.remote.NumberSeriesRequest
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.components.GaldavioAlertDialog
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

import kotlinx.coroutines.launch

// The bill-numbering settings: each series shows a live preview of the number
// it will print as, its format controls, and the number to continue from.

/** Year styles with the sample label shown on each chip. */
private val YEAR_STYLES = listOf(
    "YY-YY" to "26-27",
    "YYYY" to "2627",
    "YY" to "26",
    "NONE" to "No year",
)

/**
 * Pairs of stored value and chip label; the empty value joins the parts with nothing between them.
 */
private val SEPARATORS = listOf("/" to "/", "-" to "-", "" to "None")

/** Builds the bill number a series will print, for the live preview. */
fun previewNumber(
    prefix: String,
    separator: String,
    yearStyle: String,
    digits: Int,
    fy: String,
    n: Int,
): String {
    // With fy "26-27", YY gives "26", YYYY gives "2627" and YY-YY keeps "26-27"; NONE or any
    // unknown style gives no year part.
    val year = when (yearStyle) {
        "YY" -> fy.take(2)
        "YYYY" -> fy.replace("-", "")
        "YY-YY" -> fy
        else -> ""
    }
    // Empty parts are dropped, so a blank prefix or a NONE year adds no stray separator.
    val parts = listOf(prefix.uppercase(), year).filter { it.isNotEmpty() }
    // Every kept part is followed by the separator, so a separator also sits before the counter:
    // "inv", "/", YY-YY, 4 digits, fy "26-27" and n 7 give "INV/26-27/0007", while no prefix with
    // NONE gives just "0007".
    val body = parts.joinToString("") { it + separator }
    // Digits are clamped to 1..8, and padStart only pads, so a longer number stays whole: n 12345
    // with 3 digits gives "12345".
    val padded = n.toString().padStart(digits.coerceIn(1, 8), '0')
    return body + padded
}

/**
 * The numbering editor as a form rather than a full screen.
 */
@Composable
fun NumberSeriesForm(
    compact: Boolean = false,
    viewModel: NumberingViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsState()
    // Keyed on Unit, so load runs once when the form enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.load() }
    // A non-null row means the dialog is open for it; editingBranch decides whether that dialog
    // edits the row or adds a branch series under it.
    var editing by remember { mutableStateOf<NumberSeriesDto?>(null) }
    var editingBranch by remember { mutableStateOf(false) }
    // Compact shows only the Sales series until the rest is asked for.
    var showAll by remember { mutableStateOf(!compact) }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The branches are checked in order, so loading hides an error, and an error hides the
        // list.
        when {
            state.loading -> Text("Loading…", color = GaldavioColors.textSecondary)
            // Show why loading failed.
            state.error != null -> Text(
                state.error!!,
                color = GaldavioColors.dangerRed,
                fontSize = 13.sp,
            )
            else -> {
                Text(
                    "How your bills are numbered this year (${state.financialYear}). " +
                        "Moving from other software? Set the next number to carry on from your last bill. " +
                        "GST bills can have up to 16 characters; a number with the year starts again at 1 each April.",
                    color = GaldavioColors.textSecondary,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
                // The success message stays until clearMessage, which every row tap and branch
                // button calls before opening the dialog.
                state.message?.let {
                    Text(it, color = GaldavioColors.successGreen, fontSize = 13.sp)
                }

                // Only the TAX_INVOICE and BILL_OF_SUPPLY series are hidden when the store profile
                // does not allow them; every other doc type passes this filter.
                val allowed = StoreProfile.current.allowedDocTypes
                val visible = state.series.filter { row ->
                    (showAll || row.group == "Sales") &&
                        (row.docType !in setOf("TAX_INVOICE", "BILL_OF_SUPPLY") || row.docType in allowed)
                }
                // groupBy keeps the order in which groups first appear, so headings follow the
                // order of the series list.
                visible.groupBy { it.group }.forEach { (group, rows) ->
                    Text(
                        group,
                        color = GaldavioColors.textPrimary,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                    // Tapping anywhere on a card opens it for editing, with branch mode switched
                    // off.
                    rows.forEach { row ->
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                // A branch's series sits indented under its parent.
                                .padding(start = if (row.branch != null) 20.dp else 0.dp)
                                .clickable { viewModel.clearMessage(); editingBranch = false; editing = row },
                            shape = RoundedCornerShape(10.dp),
                            color = GaldavioColors.surfaceVariant,
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    // Branch rows are labelled by branch name instead of the
                                    // series label.
                                    Text(
                                        if (row.branch != null) "↳ ${row.branchName} (own series)" else row.label,
                                        color = GaldavioColors.textPrimary,
                                        fontSize = 14.sp,
                                    )
                                    // The count of used numbers appears only once lastNumber is
                                    // above zero.
                                    Text(
                                        "Next: ${row.next}" +
                                            if (row.lastNumber > 0) " · ${row.lastNumber} used this year" else "",
                                        color = GaldavioColors.textSecondary,
                                        fontSize = 12.sp,
                                        fontFamily = FontFamily.Monospace,
                                    )
                                }
                                // Only a document series without a branch can get a
                                // branch's own series, and only with several branches.
                                if (row.branch == null && row.kind == "DOCUMENT" && state.branches.size > 1) {
                                    // This button handles its own tap inside the clickable card
                                    // and opens the same dialog in branch-adding mode.
                                    TextButton(onClick = {
                                        viewModel.clearMessage(); editingBranch = true; editing = row
                                    }) { Text("Add for a branch") }
                                }
                                // Plain text, not a button; the tap is caught by the card's
                                // clickable.
                                Text("Change", color = GaldavioColors.primaryBlue, fontSize = 13.sp)
                            }
                        }
                    }
                }

                // Offer the other groups while only Sales is listed.
                if (!showAll) {
                    // showAll is only ever set to true here, so the full list stays open until the
                    // form leaves composition.
                    TextButton(onClick = { showAll = true }) {
                        Text("Show the rest — purchases, GRN, adjustments")
                    }
                }
            }
        }
    }

    // In branch mode the choices are the branches with no series yet for this doc type: with
    // branches A, B and C and one B series for the type, A and C remain; in edit mode the list is
    // null.
    editing?.let { row ->
        SeriesDialog(row, state.financialYear, viewModel,
            branchChoices = if (editingBranch) state.branches.filter { b ->
                state.series.none { it.docType == row.docType && it.branch == b.id }
            } else null,
            onDone = { editing = null },
        )
    }
}

/**
 * Edits a series' format and next number, or adds a branch's series, showing the number it would
 * print before anything is sent.
 */
@Composable
private fun SeriesDialog(
    row: NumberSeriesDto,
    fy: String,
    viewModel: NumberingViewModel,
    branchChoices: List<BranchDto>? = null,
    onDone: () -> Unit,
) {
    // With branchChoices set, the dialog adds a branch's own series instead
    // of editing this one.
    val scope = rememberCoroutineScope()
    // Defaults to the first free branch; stays null in edit mode or when no branch is free.
    var branch by remember { mutableStateOf(branchChoices?.firstOrNull()?.id) }
    // A new branch series starts with a blank prefix and next number 1, but copies separator, year
    // style and digits from the parent row.
    var prefix by remember { mutableStateOf(if (branchChoices != null) "" else row.prefix) }
    var separator by remember { mutableStateOf(row.separator) }
    var yearStyle by remember { mutableStateOf(row.yearStyle) }
    var digits by remember { mutableStateOf(row.digits) }
    var next by remember { mutableStateOf(if (branchChoices != null) "1" else row.nextNumber.toString()) }
    // Holds validation failures and error texts returned by the view model.
    var error by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }

    // Blank or zero input previews as 1, so the preview never fails; the real value is checked
    // again on Save.
    val n = next.toIntOrNull()?.coerceAtLeast(1) ?: 1
    val shown = previewNumber(prefix, separator, yearStyle, digits, fy, n)
    // A preview over the series' limit disables Save.
    val tooLong = shown.length > row.maxLength

    GaldavioAlertDialog(
        onDismissRequest = onDone,
        title = {
            Text(
                if (branchChoices != null) "${row.label}: a branch's own series"
                else if (row.branch == null) row.label else "${row.label} · ${row.branchName}",
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (branchChoices != null) {
                    // Nothing to pick, so only the note is shown; pressing Save then stops at the
                    // branch check.
                    if (branchChoices.isEmpty()) {
                        Text(
                            "Every branch already has its own series.",
                            color = GaldavioColors.textSecondary,
                            fontSize = 13.sp,
                        )
                    } else {
                        // Picking a chip replaces the chosen branch id.
                        Choice(
                            "Branch",
                            branchChoices.map { it.id to it.name },
                            branch ?: "",
                        ) { branch = it }
                    }
                }
                // The counter shows the preview's length against the series' limit.
                Text(
                    shown,
                    color = GaldavioColors.textPrimary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                )
                Text(
                    "${shown.length} of ${row.maxLength} characters" +
                        if (tooLong) " — too long" else "",
                    color = if (tooLong) GaldavioColors.dangerRed else GaldavioColors.textTertiary,
                    fontSize = 12.sp,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                )

                // Input is uppercased, reduced to letters, digits, '-' and '/', and cut to 10
                // characters, so "inv 24" becomes "INV24".
                OutlinedTextField(
                    value = prefix,
                    onValueChange = {
                        prefix = it.uppercase().filter { c -> c.isLetterOrDigit() || c == '-' || c == '/' }.take(10)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Prefix") },
                    placeholder = { Text("INV") },
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                )

                // Each pick changes the remembered field, and the preview above recomputes from it
                // at once.
                Choice("Year in the number", YEAR_STYLES, yearStyle) { yearStyle = it }
                Choice("Separator", SEPARATORS, separator) { separator = it }
                // Only 3 to 6 digits are offered; toInt cannot fail because each option text is
                // built from an Int.
                Choice("Digits", (3..6).map { it.toString() to it.toString() },
                    digits.toString()) { digits = it.toInt() }
                // Digits only, at most 8, so the largest entry, 99999999, still fits in an Int for
                // toIntOrNull.
                OutlinedTextField(
                    value = next,
                    onValueChange = { next = it.filter(Char::isDigit).take(8) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Continue from") },
                    supportingText = {
                        Text("Currently ${row.nextNumber}")
                    },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                    ),
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                )
                // Shown until the next failed save replaces it; a successful save closes the
                // dialog instead.
                error?.let { Text(it, color = GaldavioColors.dangerRed, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            if (row.branch == null || branchChoices != null) TextButton(
                enabled = !saving && !tooLong,
                onClick = {
                    scope.launch {
                        // Save appears only for a series without a branch or in adding mode, so an
                        // existing branch series can only be removed; the start is read from the
                        // raw text, so blank or 0 is refused here even though the preview showed
                        // 1.
                        val v = next.toIntOrNull()
                        if (v == null || v < 1) { error = "Enter a starting number"; return@launch }
                        // With no prefix and no year, the bill number would be only the padded
                        // counter.
                        if (prefix.isEmpty() && yearStyle == "NONE") {
                            error = "Add a prefix, or keep a year on the number"
                            return@launch
                        }
                        // While true, the button is disabled and reads "Saving…", which blocks a
                        // second tap during the call.
                        saving = true
                        val err = if (branchChoices != null) {
                            val b = branch
                            // Early exits must reset saving, or the button would stay disabled.
                            if (b == null) { error = "Choose a branch"; saving = false; return@launch }
                            // The branch call takes the start as an Int, while the request below
                            // carries it as text.
                            viewModel.createBranchSeries(
                                b, row.docType, prefix, separator, yearStyle, digits, next = v,
                            )
                        } else viewModel.save(NumberSeriesRequest(
                            kind = row.kind,
                            docType = row.docType,
                            prefix = prefix,
                            separator = separator,
                            yearStyle = yearStyle,
                            digits = digits,
                            nextNumber = v.toString(),
                        ))
                        saving = false
                        // Null means success and closes the dialog; otherwise the returned text is
                        // shown and the form stays open.
                        if (err == null) onDone() else error = err
                    }
                },
            ) { Text(if (saving) "Saving…" else "Save") }
        },
        dismissButton = {
            Row {
                // An existing branch series can be removed from here.
                if (row.branch != null && branchChoices == null) TextButton(onClick = {
                    scope.launch {
                        // Removal closes the dialog only when the view model reports no error.
                        val err = viewModel.removeBranch(row)
                        if (err == null) onDone() else error = err
                    }
                }) { Text("Remove") }
                // Closing drops the dialog from composition, so its remembered edits are
                // discarded.
                TextButton(onClick = onDone) { Text("Cancel") }
            }
        },
    )
}

/**
 * Renders a labelled group of chips from (value, label) pairs; the chip whose value equals
 * selected is marked, and a tap passes its value to onPick, so the caller keeps the state.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Choice(
    label: String,
    options: List<Pair<String, String>>,
    selected: String,
    onPick: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = GaldavioColors.textSecondary, fontSize = 12.sp)
        // Chips wrap onto new lines instead of scrolling.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Matching is by value, so a selected value not among the options leaves every chip
            // unmarked.
            options.forEach { (value, text) ->
                FilterChip(
                    selected = selected == value,
                    onClick = { onPick(value) },
                    label = { Text(text) },
                )
            }
        }
    }
}
