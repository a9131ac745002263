package com.galdavio.pos.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.ui.i18n.Lang
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.ui.theme.GaldavioType

/** Lists at least this long always get a search box; shorter ones only when creating is allowed. */
private const val SEARCH_FROM = 8

/** One choice of a [SelectField]: the [value] it stands for, its [label] and an optional [hint] line. */
data class SelectOption<out T>(val value: T, val label: String, val hint: String = "")

/**
 * A styled, searchable single-choice picker. The closed state is a readonly [OutlinedTextField]
 * (matching the app's inputs) with a chevron; tapping it opens a popup with a filter box on top
 * and the option list below.
 *
 * [onCreate], if given, turns the list into a *combobox*: when there's a non-empty filter that
 * doesn't exactly match an existing option, a create row for the typed text appears and picking it
 * hands the typed string to the caller. [createLabel] is the verb shown before it, e.g. `"Add"`.
 */
@Composable
fun <T> SelectField(
    label: String,
    options: List<SelectOption<T>>,
    selected: T? = null,
    onSelect: (T) -> Unit = {},
    modifier: Modifier = Modifier,
    placeholder: String = "",
    onCreate: ((String) -> Unit)? = null,
    createLabel: String = "Add",
    enabled: Boolean = true,
    // Other names some screens use for selected and onSelect.
    value: T? = null,
    selectedId: T? = null,
    onValueChange: ((T) -> Unit)? = null,
    onSelected: ((T) -> Unit)? = null,
    onChange: ((T) -> Unit)? = null,
) {
    @Suppress("NAME_SHADOWING") val selected = selected ?: value ?: selectedId
    @Suppress("NAME_SHADOWING") val onSelect = onValueChange ?: onSelected ?: onChange ?: onSelect
    var open by remember { mutableStateOf(false) }
    // Empty when selected is null or not among the options, so the placeholder shows. With
    // duplicate values the first match wins.
    val text = options.firstOrNull { it.value == selected }?.let { Lang.tr(it.label) }.orEmpty()
    FieldBox(label, text, placeholder, enabled, modifier) { open = true }
    if (open) {
        // Picking a row selects it and closes the dialog.
        PickerDialog(
            title = label.ifBlank { placeholder.ifBlank { "Choose" } },
            options = options,
            onCreate = onCreate,
            createLabel = createLabel,
            onDismiss = { open = false },
            isChosen = { it == selected },
            multi = false,
            onPick = { onSelect(it); open = false },
        )
    }
}

/**
 * A styled, searchable *multi-choice* picker (same dialog as [SelectField], rows toggle instead of
 * closing).
 */
@Composable
fun <T> MultiSelectField(
    label: String,
    options: List<SelectOption<T>>,
    selected: Set<T>,
    onToggle: (T) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "Choose",
) {
    var open by remember { mutableStateOf(false) }
    // Follows option order, not selection order. Selected values missing from options are not
    // shown.
    val text = options.filter { it.value in selected }.joinToString(", ") { Lang.tr(it.label) }
    FieldBox(label, text, placeholder, enabled = true, modifier) { open = true }
    if (open) {
        // onToggle leaves the dialog open so several rows can be toggled.
        PickerDialog(
            title = label.ifBlank { placeholder },
            options = options,
            onCreate = null,
            createLabel = "",
            onDismiss = { open = false },
            isChosen = { it in selected },
            multi = true,
            onPick = onToggle,
        )
    }
}

/** The closed field: a readonly outlined box + chevron, click anywhere to open the picker. */
@Composable
private fun FieldBox(label: String, value: String, placeholder: String, enabled: Boolean, modifier: Modifier, onOpen: () -> Unit) {
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        OutlinedTextField(
            value = value,
            onValueChange = {},
            readOnly = true,
            enabled = false, // styled as a disabled field so the parent's clickable receives taps
            singleLine = true,
            label = if (label.isNotEmpty()) ({ Text(label) }) else null,
            placeholder = if (placeholder.isNotEmpty()) ({ Text(placeholder) }) else null,
            trailingIcon = { Icon(Icons.Default.KeyboardArrowDown, contentDescription = null, tint = GaldavioColors.textSecondary) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = OutlinedTextFieldDefaults.colors(
                disabledTextColor = if (enabled) GaldavioColors.textPrimary else GaldavioColors.textTertiary,
                disabledBorderColor = GaldavioColors.border,
                disabledTrailingIconColor = GaldavioColors.textSecondary,
                disabledLabelColor = GaldavioColors.textSecondary,
                disabledPlaceholderColor = GaldavioColors.textTertiary,
            ),
        )
        // Overlay that opens the picker (the text field itself is disabled so it can't be focused).
        Box(Modifier.matchParentSize().clickable(enabled = enabled, onClick = onOpen))
    }
}

/** Shared single/multi picker dialog with an optional filter box (auto-focused for long lists) and optional "＋ create". */
@Composable
private fun <T> PickerDialog(
    title: String,
    options: List<SelectOption<T>>,
    onCreate: ((String) -> Unit)?,
    createLabel: String,
    onDismiss: () -> Unit,
    isChosen: (T) -> Boolean,
    multi: Boolean,
    onPick: (T) -> Unit,
) {
    // Starts empty on every open, because the dialog leaves composition when closed.
    var text by remember { mutableStateOf("") }
    val showSearch = options.size >= SEARCH_FROM || onCreate != null
    // Trimmed, so "  tea " both matches "Tea" and reaches onCreate as "tea".
    val needle = text.trim()
    // A blank or all-whitespace filter shows every option. Otherwise a row stays if the translated
    // label, the raw label or the hint contains the text.
    val filtered = if (needle.isEmpty()) options else options.filter { o ->
        (Lang.tr(o.label).contains(needle, ignoreCase = true)) ||
            o.label.contains(needle, ignoreCase = true) || o.hint.contains(needle, ignoreCase = true)
    }
    // Checks every option, not just the filtered ones, against both the translated and the raw
    // label, ignoring case. Typing "tea" when "Tea" exists offers no create row. Hints are not
    // compared.
    val canCreate = onCreate != null && needle.isNotEmpty() && options.none {
        Lang.tr(it.label).equals(needle, ignoreCase = true) || it.label.equals(needle, ignoreCase = true)
    }

    GaldavioDialog(title, onDismiss, widthDp = 520.dp) {
        if (showSearch) {
            val fr = remember { FocusRequester() }
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                singleLine = true,
                placeholder = { Text(if (onCreate != null) "Search or add…" else "Search…", color = GaldavioColors.textTertiary) },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                shape = RoundedCornerShape(10.dp),
                modifier = Modifier.fillMaxWidth().focusRequester(fr),
            )
            // Only long lists grab focus on open. Short lists that allow creating still show the
            // box but leave it unfocused. LaunchedEffect(Unit) fires once each time the dialog
            // enters composition.
            if (options.size >= SEARCH_FROM) LaunchedEffect(Unit) { fr.requestFocus() } // focus the filter for long lists
        }
        // Capped height keeps long lists scrolling inside the dialog.
        LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
            // The create row always sits above the matches and closes the dialog after handing
            // over the text.
            if (canCreate) {
                item {
                    OptionRow(
                        label = "$createLabel | $needle",
                        chosen = false,
                        multi = false,
                        leadingPlus = true,
                    ) { onCreate?.invoke(needle); onDismiss() }
                }
            }
            items(filtered) { o ->
                val chosen = isChosen(o.value)
                OptionRow(
                    label = Lang.tr(o.label),
                    hint = o.hint, chosen = chosen, multi = multi, leadingPlus = false,
                ) { onPick(o.value) }
            }
            // Shown only when neither a match nor a create row exists. An empty option list with
            // no filter shows it with empty quotes.
            if (filtered.isEmpty() && !canCreate) item { Text("No matches for “$needle”.", style = GaldavioType.BodyMD, color = GaldavioColors.textTertiary, modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) }
        }
        // Toggles are already applied through onPick, so "Done" only closes.
        if (multi) GaldavioDialogActions(onDismiss, primary = "Done", onPrimary = onDismiss)
    }
}

/** One row of the picker: a tick (or checkbox for [multi]), or a plus for the create row. */
@Composable
private fun OptionRow(label: String, chosen: Boolean, multi: Boolean, leadingPlus: Boolean, hint: String = "", onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        when {
            leadingPlus -> Icon(Icons.Default.Add, contentDescription = null, tint = GaldavioColors.primaryBlue)
            multi -> Checkbox(checked = chosen, onCheckedChange = null)
        }
        Column(Modifier.weight(1f).padding(start = 8.dp)) {
            Text(label, color = if (chosen) GaldavioColors.primaryBlue else GaldavioColors.textPrimary, fontSize = 15.sp)
            if (hint.isNotBlank()) Text(hint, color = GaldavioColors.textTertiary, fontSize = 12.sp)
        }
        if (chosen && !multi) Icon(Icons.Default.Check, contentDescription = null, tint = GaldavioColors.primaryBlue)
    }
}
