/*
 * Collects a new company's shop details and its owner's account in a two-step form, then posts
 * them as one flat string map to the sign-up API. Every input on both steps reads and writes a
 * single remembered map through v and set, so values survive moving between steps. Nothing but the
 * header and language picker renders until load has fetched the sign-up options, which supply the
 * states, business kinds and whether an invite code is asked for. next checks step 1 locally,
 * submit sends everything, and signupProblem turns a failed reply into a message plus the field to
 * highlight, which can send the user back to step 1.
 */
package com.galdavio.pos.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonParser
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.SignupOptions
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import kotlinx.coroutines.launch

// Self-serve company sign-up in two steps (the shop, then you). On success it
// saves the session tokens and marks step 1 of the "finish setup" flow.

/** Fields step 1 (the shop) owns — where a server error there brings you back. */
private val SHOP_FIELDS = setOf(
    "name", "trade_name", "state_code", "city",
    "registration_type", "gstin", "business_type",
)

/**
 * Each key is the registration_type value sent to the server; each label is the chip text, and the
 * chips appear in this order.
 */
private val REGISTRATIONS = listOf(
    "REGULAR" to "Regular GST",
    "COMPOSITION" to "Composition",
    "UNREGISTERED" to "Not registered",
)

@Composable
fun SignUpScreen(
    onBack: () -> Unit,
    onSignedUp: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val api = remember { ApiClient.service }
    val scope = rememberCoroutineScope()
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // Null until load succeeds; the form body stays hidden while it is null.
    var options by remember { mutableStateOf<SignupOptions?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var step by remember { mutableIntStateOf(1) }   // 1 = shop, 2 = you
    var error by remember { mutableStateOf<String?>(null) }
    // Key of the field the current error refers to, so that field is drawn in error state and
    // editing it clears the message; null for errors tied to no field.
    var errorField by remember { mutableStateOf<String?>(null) }
    // True while a submit request is in flight; it disables the main button and changes its label.
    var busy by remember { mutableStateOf(false) }

    // Starts with a registration type and business kind chosen; every other key is absent until
    // typed, and v reads an absent key as "".
    val form = remember {
        mutableStateMapOf(
            "registration_type" to "REGULAR",
            "business_type" to "KIRANA",
        )
    }
    fun v(k: String) = form[k] ?: ""
    // Editing the flagged field clears the error; editing any other field leaves it shown.
    fun set(k: String, value: String) { form[k] = value; if (errorField == k) { error = null; errorField = null } }

    // Clears any earlier load error first, so a retry shows the spinner again instead of the old
    // message.
    fun load() = scope.launch {
        loadError = null
        try {
            val r = api.signupOptions()
            // A non-success reply leaves options null, so the error text and retry button stay up.
            if (r.isSuccessful) options = r.body() else loadError = "Sign-up isn't open right now."
        } catch (_: Exception) {
            loadError = "Can't reach the server. Check the connection and try again."
        }
    }
    // Unit as key runs the first fetch once, when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    fun next() {
        // Checks run in order and only the first gap is reported; for example a blank name with a
        // blank state flags only "name". City is not required.
        val missing: Pair<String, String>? = when {
            v("name").isBlank() -> "name" to "Give the shop's name."
            v("state_code").isBlank() -> "state_code" to "Choose the state the shop is in."
            // Any type except UNREGISTERED, e.g. COMPOSITION, needs a GSTIN.
            v("registration_type") != "UNREGISTERED" && v("gstin").isBlank() ->
                "gstin" to "Enter the GSTIN, or choose Not registered."
            else -> null
        }
        if (missing != null) { errorField = missing.first; error = missing.second; return }
        error = null; errorField = null
        step = 2
    }

    fun submit() {
        // The guard drops repeat submits while a request is running.
        if (busy) return
        scope.launch {
            busy = true; error = null; errorField = null
            try {
                // Blank fields are dropped and the rest trimmed, with the GSTIN also uppercased;
                // for example " 27abc " becomes "27ABC". A GSTIN typed before switching to Not
                // registered is still in the map, so it is removed here.
                val payload = form.filterValues { it.isNotBlank() }
                    .mapValues { (k, value) ->
                        if (k == "gstin") value.trim().uppercase() else value.trim()
                    }
                    .let { p ->
                        // An unregistered business sends no GSTIN.
                        if (p["registration_type"] == "UNREGISTERED") p - "gstin" else p
                    }
                    .plus("password" to v("password"))
                    .plus("app" to "1")
                val resp = api.signUp(payload)
                val ok = resp.body()
                if (resp.isSuccessful && ok != null) {
                    // Uses the trimmed username, the same value used in the preferences key on the
                    // next line.
                    ApiClient.saveSession(ok.access, ok.refresh, v("username").trim())
                    // The fresh company lands on step 1 of the setup flow.
                    ctx.getSharedPreferences("galdavio_setup", android.content.Context.MODE_PRIVATE)
                        .edit().putInt("step_" + v("username").trim(), 1).apply()
                    onSignedUp()
                } else {
                    // With no error body, signupProblem gets null and falls back to a message with
                    // the HTTP status.
                    val (msg, field) = signupProblem(resp.errorBody()?.string(), resp.code())
                    error = msg; errorField = field
                    // A null field is not in the set, so the user stays on step 2; a field such as
                    // "gstin" moves them to step 1, where that input is shown highlighted.
                    if (field in SHOP_FIELDS) step = 1 // the problem is back on step 1
                }
            } catch (_: Exception) {
                // Any exception in the request or the success handling ends here, with no field
                // highlighted.
                error = "Can't reach the server. Check the connection and try again."
            } finally {
                // Runs on success, failure and exception alike, so the button is always enabled
                // again.
                busy = false
            }
        }
    }

    // The whole wizard scrolls and stays clear of the system bars and the keyboard.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(GaldavioColors.background)
            .systemBarsPadding()
            .imePadding(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                modifier = Modifier.widthIn(max = 460.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // On step 2 this goes back to step 1 with all entries kept in the map; on step
                    // 1 it leaves the screen.
                    IconButton(onClick = { if (step == 2) step = 1 else onBack() }) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back",
                            tint = GaldavioColors.textPrimary,
                        )
                    }
                    Text(
                        "Create your company",
                        modifier = Modifier.weight(1f),
                        color = GaldavioColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                    )
                }
                com.galdavio.pos.ui.i18n.LanguagePicker()
                Text(
                    if (step == 1) "Step 1 of 2 · Your shop" else "Step 2 of 2 · You",
                    color = GaldavioColors.textSecondary, fontSize = 13.sp,
                )
                // Copied into a local val so the null check smart-casts; options is a delegated
                // state property and cannot be smart-cast itself.
                val opts = options
                if (opts == null) {
                    if (loadError != null) {
                        Text(loadError!!, color = GaldavioColors.dangerRed, fontSize = 13.sp)
                        OutlinedButton(onClick = { load() }) { Text("Try again") }
                    } else {
                        Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    }
                    // Leaves the column early, so neither step's fields nor the main button render
                    // until options arrive.
                    return@Column
                }

                if (step == 1) {
                    // Each Field's isError compares errorField with the key it writes, so a server
                    // error naming that key highlights it.
                    Field("Shop name", v("name"), { set("name", it) }, errorField == "name",
                        KeyboardCapitalization.Words)
                    StatePicker(opts, v("state_code"), { set("state_code", it) }, errorField == "state_code")
                    Field("Town or city", v("city"), { set("city", it) }, errorField == "city",
                        KeyboardCapitalization.Words)
                    Text("GST", color = GaldavioColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        REGISTRATIONS.forEach { (key, label) ->
                            FilterChip(
                                selected = v("registration_type") == key,
                                onClick = { set("registration_type", key) },
                                label = { Text(label) },
                            )
                        }
                    }
                    // Hidden for Not registered, which also hides any GSTIN error; submit drops
                    // the GSTIN in that case.
                    if (v("registration_type") != "UNREGISTERED") {
                        Field(
                            "GSTIN", v("gstin"),
                            { g ->
                                set("gstin", g.uppercase())
                                // A GSTIN starts with the two-digit state code.
                                if (g.length >= 2 && g.take(2).all { it.isDigit() }) {
                                    set("state_code", g.take(2))
                                }
                            },
                            errorField == "gstin", KeyboardCapitalization.Characters,
                        )
                    }
                    Text("What kind of business?", color = GaldavioColors.textPrimary, fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold)
                    Text("Sets sensible defaults; you can change any of them later.",
                        color = GaldavioColors.textTertiary, fontSize = 12.sp)
                    // Kinds come from the server, listed in its order; tapping anywhere on a card
                    // or its radio button selects the same key.
                    opts.kinds.forEach { k ->
                        val on = v("business_type") == k.key
                        Surface(
                            modifier = Modifier.fillMaxWidth().clickable { set("business_type", k.key) },
                            shape = RoundedCornerShape(10.dp),
                            color = if (on) GaldavioColors.selectedRowBg else GaldavioColors.surface,
                            border = androidx.compose.foundation.BorderStroke(
                                if (on) 2.dp else 1.dp,
                                if (on) GaldavioColors.primaryBlue else GaldavioColors.border,
                            ),
                        ) {
                            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                RadioButton(
                                    selected = on,
                                    onClick = { set("business_type", k.key) },
                                )
                                Column(Modifier.padding(start = 4.dp)) {
                                    Text(k.label, color = GaldavioColors.textPrimary, fontSize = 15.sp,
                                        fontWeight = FontWeight.Medium)
                                    Text(k.hint, color = GaldavioColors.textSecondary, fontSize = 12.sp,
                                        lineHeight = 16.sp)
                                }
                            }
                        }
                    }
                } else {
                    Field("Your name", v("full_name"), { set("full_name", it) }, errorField == "full_name",
                        KeyboardCapitalization.Words)
                    // Keeps only digits and '+', so pasted spaces or dashes are dropped as they
                    // arrive.
                    Field("Mobile", v("mobile"),
                        { set("mobile", it.filter { c -> c.isDigit() || c == '+' }) },
                        errorField == "mobile", KeyboardCapitalization.None, KeyboardType.Phone)
                    // Trimmed on every keystroke, so spaces at either end can't be typed at all.
                    Field("Username (to sign in)", v("username"),
                        { set("username", it.trim()) }, errorField == "username")
                    // Remembered inside the step 2 branch, so leaving step 2 and coming back hides
                    // the password again.
                    var shown by remember { mutableStateOf(false) }
                    OutlinedTextField(
                        value = v("password"),
                        onValueChange = { set("password", it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Password") },
                        isError = errorField == "password",
                        visualTransformation = if (shown) VisualTransformation.None
                        else PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                        trailingIcon = {
                            IconButton(onClick = { shown = !shown }) {
                                Icon(
                                    if (shown) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                                    contentDescription = if (shown) "Hide password" else "Show password",
                                )
                            }
                        },
                    )
                    // The rule is only shown here; nothing in this screen checks it, and the
                    // server's reply reports any failure.
                    Text("8 or more characters, not just numbers.", color = GaldavioColors.textTertiary,
                        fontSize = 12.sp)
                    // Asked for only when the options require it; if left blank it is dropped from
                    // the payload.
                    if (opts.needCode) {
                        Field("Invite code", v("invite"), { set("invite", it) }, errorField == "invite")
                    }
                }

                if (error != null) Text(error!!, color = GaldavioColors.dangerRed, fontSize = 13.sp)

                // The same button runs next on step 1 and submit on step 2.
                Button(
                    onClick = { if (step == 1) next() else submit() },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(10.dp),
                ) {
                    Text(
                        when {
                            // Checked first, so step 1 always reads "Next" even if a request is
                            // somehow running.
                            step == 1 -> "Next"
                            busy -> "Creating…"
                            else -> "Create my company"
                        },
                        fontSize = 15.sp, fontWeight = FontWeight.Medium,
                    )
                }
                // Calls onBack directly, leaving the screen even from step 2.
                TextButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                    Text("Already have an account? Sign in")
                }
            }
        }
    }
}

// ─── building blocks ────────────────────────────────────────────────────────

@Composable
private fun Field(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    isError: Boolean,
    caps: KeyboardCapitalization = KeyboardCapitalization.None,
    type: KeyboardType = KeyboardType.Text,
) {
    // A single-line, full-width text field; caps and type only pick the keyboard's capitalization
    // and layout.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        isError = isError,
        keyboardOptions = KeyboardOptions(capitalization = caps, keyboardType = type),
        singleLine = true,
    )
}

/** A read-only field that opens a scrollable list of states. */
@Composable
private fun StatePicker(
    opts: SignupOptions, code: String, onPick: (String) -> Unit, isError: Boolean,
) {
    var open by remember { mutableStateOf(false) }
    // Shows the state's name for the stored code, or an empty field when the code is blank or
    // matches no state.
    val current = opts.states.firstOrNull { it.code == code }?.name ?: ""
    Box {
        OutlinedTextField(
            value = current,
            onValueChange = {},
            modifier = Modifier.fillMaxWidth(),
            readOnly = true,
            label = { Text("State") },
            trailingIcon = { Icon(Icons.Filled.ArrowDropDown, contentDescription = null) },
            singleLine = true,
            isError = isError,
        )
        // A transparent layer over the read-only field takes the tap and opens the menu.
        Box(Modifier.matchParentSize().clickable { open = true })
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            modifier = Modifier.heightIn(max = 380.dp),
        ) {
            opts.states.forEach { s ->
                DropdownMenuItem(
                    text = { Text(s.name) },
                    onClick = { onPick(s.code); open = false },
                )
            }
        }
    }
}

/** The message and the offending field from a failed sign-up response. */
private fun signupProblem(text: String?, code: Int): Pair<String, String?> = try {
    // Null or non-JSON text, or JSON that is not an object, throws and falls to the catch below.
    val o = JsonParser.parseString(text ?: "").asJsonObject
    // Absent or JSON-null "field" both give null, meaning no input is highlighted; for example
    // {"detail":"Username taken","field":"username"} returns ("Username taken", "username").
    val field = o.get("field")?.takeIf { !it.isJsonNull }?.asString
    (o.get("detail")?.asString ?: "Didn't work ($code).") to field
} catch (_: Exception) {
    // The rate-limit message is used only when the body can't be parsed; a parsed 429 reply with
    // no detail reads "Didn't work (429)."
    Pair(if (code == 429) "Too many tries. Wait a minute and try again." else "Didn't work ($code).", null)
}
