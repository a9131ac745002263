/*
 * Shows a screen for bringing outside data into the app and sends each picked file to
 * `ImportViewModel`. The user chooses a kind, either directly or through a step of the
 * source-software list, then picks a file. Its bytes are read off the main thread and passed to
 * `send` with `false`. The file is also kept in `file` so the result card can send it again,
 * either with `true` or with a hand-made column mapping. The screen shares `kind`, `file`,
 * `viewModel.result` and `viewModel.loading`, and it clears `file` and `result` whenever the kind
 * changes, so a kept file is never re-sent under another kind.
 */
package com.galdavio.pos.ui.imports

import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.ToastOn
import com.galdavio.pos.ui.components.exportFile
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.theme.GaldavioColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The four kinds, in display order. Each `key` is what `send` and `template` receive, and it must
 * also match every `MoveStep.kind` in `MOVES`. `KINDS[0]` is the kind selected when the screen
 * opens.
 */
private val KINDS = listOf(
    Kind(
        "items", "Items and stock",
        "An Excel or CSV export of items from Vyapar, Marg, Busy or your own sheet. Batch-wise stock with expiry is kept batch by batch.",
    ),
    Kind(
        "parties", "Customers & suppliers",
        "Names, phones, GSTINs and what each owes (a Dr/Cr column or minus sign for the other way).",
    ),
    Kind(
        "tally", "Accounts and items (XML)",
        "An XML export of all masters from your accounting software. Brings debtors, creditors, " +
            "cash, bank, other openings and stock items, and each party's bill-by-bill dues when " +
            "the export has them.",
    ),
    Kind(
        "bills", "Unpaid bills",
        "Each customer's and supplier's bills that are still unpaid, one row per bill, with the " +
            "bill date. You can then take payment against each bill, and the dues list shows how " +
            "old each one is. Tally: Display → Statements of accounts → Outstandings → Bills " +
            "receivable (or payable), then export it as Excel.",
    ),
)

/**
 * Per-software steps. Each step's kind must be a key in `KINDS`, because `onStep` looks it up with
 * `first`, which throws when nothing matches.
 */
private val MOVES = listOf(
    MoveFrom("Tally", listOf(
        MoveStep("tally", "Tally file: Gateway → Export → Masters, in XML. It brings customers, suppliers, opening balances, items and bill-wise dues."),
        MoveStep("bills", "Optional, Unpaid bills from the Outstandings report, if the masters had no bill-wise details."),
    )),
    MoveFrom("Vyapar", listOf(
        MoveStep("items", "Items: Items → Export to Excel."),
        MoveStep("parties", "Customers and suppliers: Parties → Export."),
        MoveStep("bills", "Unpaid bills: the Receivable/Payable aging report → Excel."),
    )),
    MoveFrom("Busy", listOf(
        MoveStep("items", "Items: the item master list → Excel."),
        MoveStep("parties", "Customers and suppliers: the account master list with opening balances → Excel."),
        MoveStep("bills", "Unpaid bills: Bills receivable / payable → Excel."),
    )),
    MoveFrom("Marg", listOf(
        MoveStep("items", "Items: the stock statement with batches → Excel."),
        MoveStep("parties", "Customers and suppliers: the ledger list with balances."),
        MoveStep("bills", "Unpaid bills: the outstanding report."),
    )),
    MoveFrom("Excel or paper", listOf(
        MoveStep("items", "Items: download the blank template and fill it in."),
        MoveStep("parties", "Customers and suppliers: download the blank template and fill it in."),
        MoveStep("bills", "Unpaid bills: download the blank template and fill it in."),
    )),
)

/**
 * Holds the screen's choices in remembered state and wires the file picker, the template download
 * and the re-send buttons to the view model.
 */
@Composable
fun ImportScreen(viewModel: ImportViewModel, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var kind by remember { mutableStateOf(KINDS[0]) }
    // Only shown for `parties` and `bills`, but every `send` passes it, whatever the kind.
    var partyType by remember { mutableStateOf("CUSTOMER") }
    // `null` means no software is chosen, so no steps are listed.
    var from by remember { mutableStateOf<MoveFrom?>(null) }
    // the last file picked, kept so it can be sent again from the result
    var file by remember { mutableStateOf<Pair<String, ByteArray>?>(null) }

    // The callback sets `message` back to `null` once `ToastOn` has dealt with it.
    ToastOn(viewModel.message) { viewModel.message = null }

    // Opens the system content picker. A `null` uri means the user cancelled, and nothing changes.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Reads the display name from the provider. It falls back to `import.csv` when the query
        // returns no cursor, no row or no `DISPLAY_NAME` column.
        val name = context.contentResolver.query(uri, null, null, null, null)?.use { c ->
            val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (c.moveToFirst() && i >= 0) c.getString(i) else null
        } ?: "import.csv"
        scope.launch {
            // Reads the whole file into memory on the IO dispatcher. If `openInputStream` gives
            // `null`, nothing is stored or sent.
            val bytes = withContext(Dispatchers.IO) { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }
            if (bytes != null) {
                // The file is kept before sending, so the result card's buttons can send the same
                // bytes again. Clearing the old result first keeps the previous file's counts from
                // showing while this one is pending.
                file = name to bytes
                viewModel.result = null
                // Uses `kind` as it is when the coroutine runs, not when the picker opened.
                viewModel.send(kind.key, name, bytes, false, partyType)
            }
        }
    }

    Column(
        modifier.fillMaxSize().background(GaldavioColors.background),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        ScreenHeader("Bring in your data", onBack, viewModel.loading)

        LazyColumn(
            pageInsets(Modifier.fillMaxSize()),
            contentPadding = PaddingValues(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // ── where the data comes from: the steps for each other software ──────────────
            item {
                Card(
                    colors = CardDefaults.cardColors(GaldavioColors.surfaceContainerLow, contentColor = GaldavioColors.onSurfaceVariant),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column(
                        Modifier.padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Text(
                            "Coming from another billing software? Pick where your data lives.",
                            color = GaldavioColors.softRowChipInk,
                        )
                        // A step switches to its kind and drops the kept file and result, just
                        // like tapping that kind's chip by hand.
                        MovePicker(
                            moves = MOVES,
                            selected = from,
                            onPick = { from = it },
                            onStep = { key ->
                                kind = KINDS.first { k -> k.key == key }
                                file = null
                                viewModel.result = null
                            },
                        )
                    }
                }
            }

            // ── what kind of file is being brought in ─────────────────────────────────────
            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("What are you bringing in?")
                    KINDS.forEach { k ->
                        RadioChip(kind == k, k.title) {
                            // Clearing `file` and `result` here keeps a file picked under one kind
                            // from being re-sent under another.
                            kind = k
                            file = null
                            viewModel.result = null
                        }
                    }
                }
            }

            item {
                Text(kind.hint, color = GaldavioColors.softRowChipInk)
            }

            // The customer/supplier choice only appears for the two kinds whose rows belong to one
            // side or the other.
            if (kind.key == "parties" || kind.key == "bills") {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("Apply as")
                        RadioChip(partyType == "CUSTOMER", "Customers") { partyType = "CUSTOMER" }
                        RadioChip(partyType == "SUPPLIER", "Suppliers") { partyType = "SUPPLIER" }
                    }
                }
            }

            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Button(
                        onClick = { pick.launch("*/*") },
                        enabled = !viewModel.loading,
                    ) { Text("Choose a file") }
                    TextButton(
                        {
                            // The key is captured once, so the template request and the saved file
                            // name always name the same kind.
                            val key = kind.key
                            scope.launch {
                                val tpl = viewModel.template(key)
                                exportFile(
                                    context, "galdavio_template_${key}.xlsx",
                                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", tpl,
                                )
                            }
                        },
                    ) { Text("Download a blank Excel template") }
                }
            }

            // ── the checklist: ticks, progress and submission order ──────────────
            item {
                ImportChecklist(viewModel)
            }

            // The result card exists only after a send has produced a result. Changing the kind
            // removes it by clearing `result`.
            val r = viewModel.result
            if (r != null) {
                item {
                    val f = file
                    // Remembered inside the item, so the mapper closes again whenever the card
                    // leaves the list and comes back.
                    var showMapper by remember { mutableStateOf(false) }
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // send the picked file again, this time with every row imported
                        if (f != null && kind.key != "tally" && !viewModel.loading) {
                            TextButton(
                                { viewModel.send(kind.key, f.first, f.second, true, partyType) },
                            ) {
                                Text(
                                    if (r.hasAlreadyCount)
                                        "Import every row, none is a list's 'already'"
                                    else "Import every row (no TOTAL line in the file)",
                                    color = GaldavioColors.primary,
                                )
                            }
                        }
                        if (f != null && kind.key != "tally" && !viewModel.loading) {
                            TextButton({ showMapper = !showMapper }) {
                                Text(
                                    if (showMapper) "Hide the import columns" else "Map the columns yourself",
                                )
                            }
                            if (showMapper) {
                                // Headers come from the kept bytes. `current` is `null`, so every
                                // column starts unmapped.
                                ColumnMapper(
                                    headers = ColumnMapping.headersOf(f.second),
                                    current = null,
                                    onApply = { override ->
                                        viewModel.send(
                                            kind.key, f.first, f.second, false, partyType,
                                            overrideMapping = override,
                                        )
                                    },
                                )
                            }
                        }
                    }
                }
            }

            item {
                Text(
                    "You can also bring in a Tally export as Accounts and items.",
                    color = GaldavioColors.softRowChipInk,
                )
            }
        }
    }
}

// ─── parts of the page ──────────────────────────────────────────────────────

/** The software the data comes from; picking one lists its steps, each of which picks its kind. */
@Composable
private fun MovePicker(moves: List<MoveFrom>, selected: MoveFrom?, onPick: (MoveFrom?) -> Unit, onStep: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Tapping the chosen software again passes `null`, which hides its steps.
        moves.forEach { m -> RadioChip(selected == m, m.title) { onPick(if (selected == m) null else m) } }
        // Steps are numbered from 1, in list order.
        selected?.steps?.forEachIndexed { i, step ->
            TextButton({ onStep(step.kind) }) { Text("${i + 1}. ${step.text}") }
        }
    }
}

@Composable
private fun RadioChip(selected: Boolean, label: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The row and the radio button call the same `onClick`, so tapping either selects the
        // option.
        RadioButton(selected = selected, onClick = onClick)
        Text(label)
    }
}

/**
 * What the last file gave: a dry run shows what would come in, a commit what did, then the rows
 * the server could not read. Before any file, the order to bring things in.
 */
@Composable
private fun ImportChecklist(vm: ImportViewModel) {
    val r = vm.result
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (r == null) {
                Text("Bring in items first, then customers & suppliers, then unpaid bills. Each file is checked first; nothing is saved until you import every row.")
                return@Column
            }
            // Only the mode `commit` counts as saved. Any other mode is labelled as a check, and
            // the counts read as "would be".
            val done = r.mode == "commit"
            Text(if (done) "Imported" else "Checked, nothing saved yet")
            Text("✓ ${r.rows} rows read")
            Text("✓ ${r.created} ${if (done) "new" else "would be new"}")
            Text("✓ ${r.updated} ${if (done) "updated" else "would be updated"}")
            // The skipped line only appears when at least one row was skipped.
            if (r.skipped > 0) Text("✗ ${r.skipped} skipped", color = GaldavioColors.dangerRed)
            r.errors.forEach { e ->
                Text("Row ${(e.row as? Number)?.toInt() ?: e.row ?: "?"}: ${e.error}", color = GaldavioColors.dangerRed)
            }
        }
    }
}

/** Each column of the file with the field it holds; Apply sends the file again with that mapping. */
@Composable
private fun ColumnMapper(headers: List<String>, current: ColumnMapping?, onApply: (ColumnMapping) -> Unit) {
    // Maps each header to a field key, seeded from `current` when one is given.
    val chosen = remember { mutableStateMapOf<String, String>().apply { current?.columns?.let(::putAll) } }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // When no headers are found, the mapper shows a hint and no Apply button.
        if (headers.isEmpty()) {
            Text("This file has no column names to map (save it as CSV to map them).", color = GaldavioColors.softRowChipInk)
            return@Column
        }
        headers.forEach { h ->
            var open by remember { mutableStateOf(false) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(h, Modifier.weight(1f))
                Box {
                    // A header with nothing chosen looks up `orEmpty()`. `first` throws if no
                    // `FIELDS` entry has that key.
                    TextButton({ open = true }) { Text(ColumnMapping.FIELDS.first { it.first == chosen[h].orEmpty() }.second) }
                    DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                        ColumnMapping.FIELDS.forEach { (key, label) ->
                            DropdownMenuItem(text = { Text(label) }, onClick = { chosen[h] = key; open = false })
                        }
                    }
                }
            }
        }
        // Dropping empty values means headers left at the entry with an empty key are not part of
        // the mapping that is sent.
        Button({ onApply(ColumnMapping(chosen.filterValues { it.isNotEmpty() })) }) { Text("Check with these columns") }
    }
}
