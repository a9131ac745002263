/*
 * Shared dialog shells. `GaldavioDialog` draws a padded, width-capped surface with a title,
 * optional sub-lines, a close button, a content column and an actions row. It also remembers an
 * `EnterAction` holder and provides it through `LocalEnterAction`. Any `GaldavioDialogActions`
 * composed inside that provider stores its confirm callback in the holder, so the dialog's key
 * handler can run it when Enter is released and `enterConfirms` is set. Many parameters are
 * aliases, resolved by taking the first one supplied. `GaldavioAlertDialog` and
 * `GaldavioConfirmDialog` wrap Material's AlertDialog, and `ManagerPinDialog` builds on
 * `GaldavioDialog` and `GaldavioDialogActions`.
 */
package com.galdavio.pos.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import kotlinx.coroutines.launch

/** Holds the confirm action of the dialog around, for dialogs where Enter confirms. */
private class EnterAction { var run: (() -> Unit)? = null }

/**
 * The default is null, so a `GaldavioDialogActions` with no enclosing provider registers nothing.
 */
private val LocalEnterAction = staticCompositionLocalOf<EnterAction?> { null }

/**
 * The app's dialog: a title (with an optional line under it), a close button, the [content]
 * column and an optional [actions] row. It is as wide as [width] allows on the screen.
 * The other parameters are the names some screens use for the same things.
 */
@Composable
fun GaldavioDialog(
    title: String,
    onDismiss: () -> Unit = {},
    subtitle: String? = null,
    width: Dp = Dp.Unspecified,
    dismissOnClickOutside: Boolean = false,
    scrollable: Boolean = false,
    showCloseButton: Boolean = true,
    closeAffordance: Boolean = true,
    canDismiss: Boolean = true,
    enterConfirms: Boolean = false,
    actions: (@Composable () -> Unit)? = null,
    onDismissRequest: (() -> Unit)? = null,
    message: String? = null,
    note: String? = null,
    widthDp: Dp = Dp.Unspecified,
    maxWidth: Dp = Dp.Unspecified,
    minWidth: Dp = Dp.Unspecified,
    widthWhenMaxWidth: Dp = Dp.Unspecified,
    dismissible: Boolean = true,
    showActions: Boolean = true,
    body: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // `onDismissRequest` wins over `onDismiss` when both are given.
    val close = onDismissRequest ?: onDismiss
    // Both `canDismiss` and `dismissible` must be true before Back, an outside tap or the close
    // button can close the dialog.
    val closable = canDismiss && dismissible
    // The first width that is specified wins, in this order. For example, with only `maxWidth` set
    // to 400.dp the cap is 400.dp, and with none set it is 520.dp.
    val w = listOf(width, widthDp, maxWidth, minWidth, widthWhenMaxWidth).firstOrNull { it != Dp.Unspecified } ?: 520.dp
    // One holder per dialog, remembered so that the key handler and the actions below share the
    // same object across recompositions.
    val enter = remember { EnterAction() }
    // `usePlatformDefaultWidth` is false so that the Surface's own width cap applies. An outside
    // tap closes the dialog only when it is closable and `dismissOnClickOutside` is set as well.
    Dialog(
        onDismissRequest = { if (closable) close() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = closable,
            dismissOnClickOutside = closable && dismissOnClickOutside,
        ),
    ) {
        // The padding comes before the width cap, so the surface fills the screen width minus a
        // 16.dp margin, up to `w`.
        Surface(
            Modifier.padding(16.dp).widthIn(max = w).fillMaxWidth()
                .onPreviewKeyEvent {
                    // Enter runs the confirm button of GaldavioDialogActions, when the dialog asks for it.
                    val run = enter.run
                    // Only the key-up of Enter triggers, so one press confirms once, and returning
                    // true consumes the event. Preview events reach this parent before any focused
                    // text field below it.
                    if (enterConfirms && run != null && it.key == Key.Enter && it.type == KeyEventType.KeyUp) { run(); true } else false
                },
            shape = RoundedCornerShape(16.dp),
            color = GaldavioColors.surface,
        ) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.Top) {
                    Column(Modifier.weight(1f)) {
                        Text(title, color = GaldavioColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                        // Subtitle, message and note each get their own line, in that order, and
                        // nulls are skipped.
                        listOfNotNull(subtitle, message, note).forEach {
                            Text(it, color = GaldavioColors.textSecondary, fontSize = 13.sp)
                        }
                    }
                    // The close button shows only when both display flags allow it and the dialog
                    // is closable.
                    if (showCloseButton && closeAffordance && closable) IconButton(onClick = close) {
                        Icon(Icons.Default.Close, contentDescription = "Close", tint = GaldavioColors.textSecondary)
                    }
                }
                // Only the body and content see this dialog's `EnterAction`. A
                // `GaldavioDialogActions` passed in the `actions` slot, which is composed below
                // outside the provider, reads whatever value surrounds the dialog instead.
                CompositionLocalProvider(LocalEnterAction provides enter) {
                    // The weight without fill keeps a long body scrolling while the actions stay in view.
                    Column(
                        Modifier.weight(1f, fill = false).let { if (scrollable) it.verticalScroll(rememberScrollState()) else it },
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // When both are given, `body` is drawn before `content` in the same
                        // column.
                        body?.invoke(this)
                        content()
                    }
                }
                // `showActions` false hides the actions even when they are given.
                if (showActions) actions?.invoke()
            }
        }
    }
}

/**
 * The Cancel + confirm buttons at the foot of a dialog. The other parameters are the names some
 * screens use for the same things.
 */
@Composable
fun GaldavioDialogActions(
    onDismiss: () -> Unit = {},
    confirm: String = "Save",
    onConfirm: () -> Unit = {},
    enabled: Boolean = true,
    destructive: Boolean = false,
    showCancel: Boolean = true,
    secondaryLabel: String = "Cancel",
    onCancel: (() -> Unit)? = null,
    confirmLabel: String? = null,
    confirmText: String? = null,
    primary: String? = null,
    primaryLabel: String? = null,
    primaryText: String? = null,
    onPrimary: (() -> Unit)? = null,
    canConfirm: Boolean = true,
    confirmEnabled: Boolean = true,
    primaryEnabled: Boolean = true,
    confirmDestructive: Boolean = false,
    showDismiss: Boolean = true,
) {
    // The first label supplied wins. For example, passing only `primary = "Pay"` labels the button
    // "Pay", and with none supplied the label is `confirm`, which defaults to "Save".
    val label = confirmLabel ?: confirmText ?: primary ?: primaryLabel ?: primaryText ?: confirm
    val ok = onPrimary ?: onConfirm
    // The button is enabled only when all four enable flags are true.
    val can = enabled && canConfirm && confirmEnabled && primaryEnabled
    val danger = destructive || confirmDestructive
    // This runs during composition. A disabled button clears the holder, so Enter does nothing
    // until the button is enabled again.
    LocalEnterAction.current?.run = if (can) ok else null
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
        // `onCancel` wins over `onDismiss`. Both `showCancel` and `showDismiss` must be true for
        // Cancel to show.
        if (showCancel && showDismiss) TextButton(onClick = onCancel ?: onDismiss) { Text(secondaryLabel) }
        Button(
            onClick = ok,
            enabled = can,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = if (danger) GaldavioColors.dangerRed else GaldavioColors.primaryBlue),
        ) { Text(label) }
    }
}

/**
 * Material's AlertDialog in the app's colours. The other parameters are the names some screens
 * use for the same slots.
 */
@Composable
fun GaldavioAlertDialog(
    onDismissRequest: () -> Unit = {},
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
    dismissButton: (@Composable () -> Unit)? = null,
    containerColor: Color = GaldavioColors.surface,
    shape: Shape = RoundedCornerShape(16.dp),
    onDismiss: (() -> Unit)? = null,
    confirm: (@Composable () -> Unit)? = null,
    dismiss: (@Composable () -> Unit)? = null,
    buttons: (@Composable () -> Unit)? = null,
    content: (@Composable () -> Unit)? = null,
    confirmButton: @Composable () -> Unit = {},
) {
    // Each slot takes its first alias that was given. The trailing `confirmButton` lambda is used
    // only when neither `confirm` nor `buttons` is passed.
    AlertDialog(
        onDismissRequest = onDismiss ?: onDismissRequest,
        confirmButton = confirm ?: buttons ?: confirmButton,
        dismissButton = dismiss ?: dismissButton,
        title = title,
        text = content ?: text,
        shape = shape,
        containerColor = containerColor,
    )
}

/** Asks one yes/no question: [message] with Cancel and [confirmLabel] (or [confirmText]). */
@Composable
fun GaldavioConfirmDialog(
    title: String,
    message: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    confirmLabel: String = "OK",
    confirmText: String? = null,
) {
    // The trailing lambda fills `confirmButton`, and `confirmText` wins over `confirmLabel` as its
    // label.
    GaldavioAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message, color = GaldavioColors.textSecondary) },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    ) { Button(onClick = onConfirm, shape = RoundedCornerShape(10.dp)) { Text(confirmText ?: confirmLabel) } }
}

/**
 * Asks for an owner's or manager's PIN. [onVerify] checks it; true runs [onDone], false shows
 * [errorMessage] or "Wrong PIN". The other parameters are the names some screens use.
 */
@Composable
fun ManagerPinDialog(
    title: String,
    onDismiss: () -> Unit,
    subtitle: String? = null,
    onVerify: (suspend (String) -> Boolean)? = null,
    onDone: () -> Unit = {},
    errorMessage: String? = null,
    description: String? = null,
    onVerifyPin: (suspend (String) -> Boolean)? = null,
    onSuccess: (() -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    var pin by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var wrong by remember { mutableStateOf(false) }
    val verify = onVerify ?: onVerifyPin
    // The dialog is 400.dp wide and uses `subtitle`, or else `description`, as its sub-line. It
    // cannot be dismissed while a check is running.
    GaldavioDialog(title, onDismiss, subtitle ?: description, 400.dp, canDismiss = !busy) {
        OutlinedTextField(
            value = pin,
            onValueChange = { v -> pin = v.filter(Char::isDigit).take(8); wrong = false },
            label = { Text("PIN") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            shape = RoundedCornerShape(10.dp),
            modifier = Modifier.fillMaxWidth(),
        )
        // The message appears only after a failed check, and `errorMessage` replaces the default
        // text.
        ErrorLine(if (wrong) errorMessage ?: "Wrong PIN. Try again." else null)
        GaldavioDialogActions(onDismiss, if (busy) "Checking…" else "Verify", {
            busy = true
            scope.launch {
                // A missing verifier or a thrown exception both count as a wrong PIN.
                val ok = runCatching { verify?.invoke(pin) ?: false }.getOrDefault(false)
                busy = false
                // On success `onSuccess` runs in preference to `onDone`. On failure the PIN is
                // cleared, so the user must type at least 4 digits again before Verify is enabled.
                if (ok) (onSuccess ?: onDone)() else { wrong = true; pin = "" }
            }
        }, enabled = pin.length >= 4 && !busy)
    }
}
