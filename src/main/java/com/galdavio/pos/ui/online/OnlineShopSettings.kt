/*
 * Renders the online shop settings screen, plus a few parts that other screens share: a dialog for
 * changing an order's lines, the shop-link panel with its share actions, and a template preview
 * swatch. When the screen first enters composition it asks the view model to load the shop. It
 * then copies each field of the loaded shop into local Compose state keyed on that shop object, so
 * a reload replaces every unsaved edit. Edits stay local until Save, which hands the current
 * values to saveSettings; that builds one map of server field names and passes it to vm.save. The
 * custom domain is the exception: it has its own save and check buttons, which call the view model
 * directly.
 */
package com.galdavio.pos.ui.online

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.rememberCoroutineScope
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.ui.components.shareBytes
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.ShopHoursDto
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.NumberField
import com.galdavio.pos.ui.components.Panel
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.SectionLabel
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.components.ToastOn
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import androidx.compose.runtime.MutableState
import com.galdavio.pos.data.remote.OnlineShopDto
import com.galdavio.pos.data.remote.SalesOrderDto
import com.galdavio.pos.ui.components.ItemLinePicker
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.inr
import android.content.Intent
import androidx.compose.material3.AssistChip
import android.graphics.Color as AndroidColor
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import com.galdavio.pos.data.remote.ShopTemplateDto

// Day keys and their labels, in week order.
private val SHOP_DAYS = listOf(
    "mon" to "Monday", "tue" to "Tuesday", "wed" to "Wednesday", "thu" to "Thursday",
    "fri" to "Friday", "sat" to "Saturday", "sun" to "Sunday",
)

/**
 * The online shop: open/closed, its link, its look, pickup and delivery, what it shows,
 * and, behind "More options", about, hours, featured categories and an own domain.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OnlineShopSettings(vm: OnlineShopViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    // Keyed on Unit, so the load runs when the screen enters composition and not on later
    // recompositions; leaving the screen and coming back runs it again.
    LaunchedEffect(Unit) { vm.load() }

    // ToastOn gets a callback that sets vm.message back to null, so the message is cleared once it
    // has been handed over.
    ToastOn(vm.message) { vm.message = null }

    // While vm.shop is null, only the error line is shown. Once it is set, this object is the key
    // for every remember(s) below, so a different shop object resets the whole form.
    val s = vm.shop
    Column(Modifier.fillMaxSize().background(GaldavioColors.background)) {
        ScreenHeader(
            "Online shop",
            onBack,
            vm.loading,
            s?.link?.removePrefix("https://")?.removePrefix("http://"),
        )

        if (s == null) {
            ErrorLine(vm.error)
        } else {
            // Editable copies, reset whenever the shop is reloaded.
            var isOpen by remember(s) { mutableStateOf(s.isOpen) }
            var pickup by remember(s) { mutableStateOf(s.pickup) }
            var delivery by remember(s) { mutableStateOf(s.delivery) }
            var showOos by remember(s) { mutableStateOf(s.showOutOfStock) }
            var headline by remember(s) { mutableStateOf(s.headline) }
            var notice by remember(s) { mutableStateOf(s.notice) }
            var pincodes by remember(s) { mutableStateOf(s.deliveryPincodes) }
            // Amounts pass through trimZero, so "0" or "0.0" shows as an empty field and "40.00"
            // shows as "40".
            var fee by remember(s) { mutableStateOf(trimZero(s.deliveryFee)) }
            // A null free-delivery amount starts blank, and saveSettings turns a blank back into
            // null.
            var feeAbove by remember(s) { mutableStateOf(s.freeDeliveryAbove?.let { trimZero(it) } ?: "") }
            var minOrder by remember(s) { mutableStateOf(trimZero(s.minOrder)) }
            var template by remember(s) { mutableStateOf(s.template) }
            var slug by remember(s) { mutableStateOf(s.slug) }

            // Whether the extra options are shown.
            var showAdvanced by remember { mutableStateOf(false) }
            // Null optional texts start as empty strings, so a later save sends them back as empty
            // strings rather than null.
            var about by remember(s) { mutableStateOf(s.about ?: "") }
            var whatsapp by remember(s) { mutableStateOf(s.whatsapp ?: "") }
            var deliveryNote by remember(s) { mutableStateOf(s.deliveryNote ?: "") }
            var featured by remember(s) { mutableStateOf(s.featuredCategories ?: emptyList()) }
            // One entry per day in SHOP_DAYS order, each an (open, close) pair of strings; a day
            // missing from s.hours, or a missing time, becomes blank. E.g. hours holding only mon
            // 09:00 to 21:00 gives mon to ("09:00", "21:00") and every other day ("", "").
            var hours by remember(s) {
                mutableStateOf(SHOP_DAYS.associate { (day, _) ->
                    val h = s.hours?.get(day)
                    day to (h?.open.orEmpty() to h?.close.orEmpty())
                })
            }

            // The whole form scrolls as one column, and Save sits at its end.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).pageInsets().padding(vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Shown again here because the ErrorLine in the branch above appears only while
                // there is no shop, so errors raised after loading, such as a failed save, appear
                // here.
                ErrorLine(vm.error)

                // Shown when the shop is inactive, but the form stays editable. s.active is also
                // the value that saveSettings copies into OnlineWatch.enabled.
                if (!s.active) {
                    Panel {
                        Text(
                            "This shop is switched off.",
                            color = GaldavioColors.textSecondary, fontSize = 12.sp,
                        )
                    }
                }

                // ── Open / closed ───────────────────────────────────────────────
                Panel {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("Taking orders", color = GaldavioColors.textPrimary, fontWeight = FontWeight.SemiBold)
                            Text(
                                if (isOpen) "Customers can order now." else "Closed: the page shows the shop as closed.",
                                color = GaldavioColors.textSecondary, fontSize = 12.sp,
                            )
                        }
                        // Only changes local state; the server learns of it when Save is pressed.
                        Switch(checked = isOpen, onCheckedChange = { isOpen = it })
                    }
                    // The count comes from the loaded shop and changes only on the next load.
                    Text(
                        "${s.itemsOnline} items on the page",
                        color = GaldavioColors.textSecondary, fontSize = 12.sp,
                    )
                }

                // Called without onSettings, so the panel's own settings button does not appear on
                // this screen.
                ShopLinkPanel(s)

                // ── Look ────────────────────────────────────────────────────────
                Panel {
                    SectionLabel("Look of the page")
                    // One tappable row per template in the loaded shop. The picked one gets a 2 dp
                    // blue border, and a tap only changes the local template key.
                    s.templates.forEach { t ->
                        val picked = template == t.key
                        Surface(
                            modifier = Modifier.fillMaxWidth().clickable { template = t.key },
                            shape = RoundedCornerShape(12.dp),
                            color = GaldavioColors.surface,
                            border = BorderStroke(
                                if (picked) 2.dp else 1.dp,
                                if (picked) GaldavioColors.primaryBlue else GaldavioColors.border,
                            ),
                        ) { Text(t.name, Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) }
                    }
                    // Each keystroke is lowercased, reduced to letters, digits and hyphens, and
                    // capped at 40 characters, e.g. "My Shop!" becomes "myshop". The label shows
                    // the link up to "/s/"; if the link has no "/s/", substringBefore returns the
                    // whole link.
                    TextLine(
                        slug,
                        { slug = it.lowercase().filter { c -> c.isLetterOrDigit() || c == '-' }.take(40) },
                        "Page address: ${s.link.substringBefore("/s/")}/s/\u2026",
                    )
                }

                // ── How orders reach you ────────────────────────────────────────
                Panel {
                    SectionLabel("How customers get it")
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Pickup from the shop", Modifier.weight(1f))
                        Switch(checked = pickup, onCheckedChange = { pickup = it })
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Home delivery", Modifier.weight(1f))
                        Switch(checked = delivery, onCheckedChange = { delivery = it })
                    }
                    // The pincode and fee fields are hidden while delivery is off, but their
                    // values stay in state.
                    if (delivery) {
                        TextLine(
                            pincodes, { pincodes = it },
                            "Deliver to pincodes (comma-separated, blank = any)",
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            NumberField(fee, { fee = it }, "Delivery fee (₹)", Modifier.weight(1f))
                            // Left blank, there is no free-delivery threshold; saveSettings sends
                            // it as null.
                            NumberField(feeAbove, { feeAbove = it }, "Free above (₹)", Modifier.weight(1f))
                        }
                    }
                    // Shown for pickup and delivery alike; a blank value is sent as "0".
                    NumberField(minOrder, { minOrder = it }, "Minimum order (₹)", Modifier.fillMaxWidth())
                }

                // ── What it shows ───────────────────────────────────────────────
                Panel {
                    SectionLabel("On the page")
                    TextLine(headline, { headline = it }, "Headline (e.g. Fresh atta and daily needs)")
                    TextLine(notice, { notice = it }, "Notice (e.g. Orders after 8 pm go out next morning)")
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("List items that are out of stock", Modifier.weight(1f))
                        Switch(checked = showOos, onCheckedChange = { showOos = it })
                    }
                    Text(
                        "Choose which items show from each item's \"Show in online shop\" switch. Prescription medicines never show.",
                        color = GaldavioColors.textSecondary, fontSize = 12.sp,
                    )
                }

                // ── Extra options ───────────────────────────────────────────────
                TextButton(onClick = { showAdvanced = !showAdvanced }, contentPadding = PaddingValues(0.dp)) {
                    Text(if (showAdvanced) "Fewer options" else "More options: about, hours, WhatsApp")
                }

                if (showAdvanced) {
                    Panel {
                        SectionLabel("About the shop")
                        // Capped at 1,500 characters as typed; the field shows three to six lines.
                        OutlinedTextField(
                            value = about,
                            onValueChange = { about = it.take(1500) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("About") },
                            maxLines = 6,
                            minLines = 3,
                        )
                        // Keeps digits, '+' and spaces, at most 15 characters, e.g. "+91 98-765"
                        // becomes "+91 98765".
                        TextLine(
                            whatsapp,
                            { whatsapp = it.filter { c -> c.isDigit() || c == '+' || c == ' ' }.take(15) },
                            "WhatsApp number (blank: the shop's phone)",
                        )
                        // Capped at 200 characters as typed.
                        TextLine(
                            deliveryNote, { deliveryNote = it.take(200) },
                            "Delivery note (e.g. Within 3 km, 1 to 2 hours)",
                        )
                        SectionLabel("Opening hours")
                        Text(
                            "Times like 09:00 and 21:00. Leave both blank on a day you are closed.",
                            color = GaldavioColors.textSecondary, fontSize = 12.sp,
                        )
                        // Rows follow SHOP_DAYS order; a key missing from hours reads as two
                        // blanks.
                        SHOP_DAYS.forEach { (k, label) ->
                            val (o, c) = hours[k] ?: ("" to "")
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Text(label, Modifier.width(96.dp), color = GaldavioColors.textPrimary, fontSize = 14.sp)
                                // Each edit rebuilds the map with the new opening time and this
                                // row's current closing time. timeText reshapes the typed text,
                                // e.g. "0930" becomes "09:30".
                                TextLine(o, { v -> hours = hours + (k to (timeText(v) to c)) }, "Opens", Modifier.weight(1f))
                                // The same for the closing time, keeping this row's opening time.
                                TextLine(c, { v -> hours = hours + (k to (o to timeText(v))) }, "Closes", Modifier.weight(1f))
                            }
                        }
                        // Copies the first day with an opening time (or 09:00-21:00) to every day.
                        TextButton(
                            onClick = {
                                val first = hours.values.firstOrNull { it.first.isNotBlank() } ?: ("09:00" to "21:00")
                                hours = SHOP_DAYS.associate { (k, _) -> k to first }
                            },
                            contentPadding = PaddingValues(0.dp),
                        ) { Text("Same hours every day") }
                        // Featured categories are picked from the shop's own category list; the
                        // section is hidden when that list is null or empty.
                        val cats = s.categories ?: emptyList()
                        if (cats.isNotEmpty()) {
                            SectionLabel("Categories to show first on the home page")
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                cats.forEach { c ->
                                    val picked = c.name in featured
                                    Surface(
                                        modifier = Modifier.clickable {
                                            // A tap toggles the name in or out. Additions go to
                                            // the end, so the list keeps the order of the taps.
                                            // Names already in featured but missing from cats are
                                            // not shown, yet Save still sends them.
                                            featured = if (picked) featured - c.name else featured + c.name
                                        },
                                        shape = RoundedCornerShape(20.dp),
                                        color = GaldavioColors.surface,
                                        border = BorderStroke(
                                            1.dp,
                                            if (picked) GaldavioColors.primaryBlue else GaldavioColors.border,
                                        ),
                                    ) { Text(c.name, Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) }
                                }
                            }
                        }
                    }
                }

                if (showAdvanced) {
                    Panel {
                        // Remembered inside the showAdvanced branch, so hiding the options leaves
                        // composition and drops an unsaved domain entry. The domain is saved only
                        // by its own button, not by Save.
                        var domain by remember(s) { mutableStateOf(s.customDomain ?: "") }
                        // The domain as loaded; it decides which buttons and status lines appear
                        // below.
                        val saved = s.customDomain ?: ""
                        SectionLabel("Your own domain")
                        Text(
                            "Use your own web address, like www.yourshop.in, instead of ours. Buy the domain from a provider first.",
                            color = GaldavioColors.textSecondary, fontSize = 12.sp,
                        )
                        TextLine(
                            domain,
                            { domain = it.lowercase().replace(" ", "").take(253) },
                            "Domain, e.g. www.yourshop.in",
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Enabled only when the trimmed entry differs from the saved domain.
                            // With a domain saved, clearing the field enables the button and sends
                            // an empty string.
                            Button(
                                onClick = { vm.saveDomain(domain.trim()) },
                                enabled = !vm.loading && domain.trim() != saved,
                            ) { Text("Save domain") }
                            // Check now is offered only when a domain is saved, and vm.checkDomain
                            // is called with no argument.
                            if (saved.isNotBlank()) {
                                OutlinedButton(onClick = { vm.checkDomain() }, enabled = !vm.loading) {
                                    Text("Check now")
                                }
                            }
                        }
                        when {
                            // Branches are tried in order: no saved domain, then a verified one,
                            // then anything else. That includes domainVerified being null, which
                            // shows the server's error or "not checked yet".
                            saved.isBlank() ->
                                Text("Not set", color = GaldavioColors.textSecondary, fontSize = 13.sp)
                            s.domainVerified == true ->
                                Text(
                                    "Working. Your website opens at https://$saved",
                                    color = GaldavioColors.primaryBlue, fontSize = 13.sp,
                                )
                            else ->
                                Text(
                                    "Waiting for DNS: ${(s.domainError ?: "").ifBlank { "not checked yet" }}",
                                    color = GaldavioColors.warningAmber, fontSize = 13.sp,
                                )
                        }
                        // The DNS instructions stay visible until verification succeeds, even
                        // while no domain is saved. A blank CNAME target falls back to a phrase,
                        // and an empty IP list prints nothing after "to".
                        if (s.domainVerified != true) {
                            Text(
                                "At your domain provider (GoDaddy, Hostinger, BigRock\u2026), add a CNAME record: name www, value ${(s.cnameTarget ?: "").ifBlank { "our website address" }}.",
                                color = GaldavioColors.textSecondary, fontSize = 12.sp,
                            )
                            Text(
                                "For a domain without www, add an A record to ${(s.serverIps ?: emptyList()).joinToString(", ")}. It can take a few hours to start working.",
                                color = GaldavioColors.textSecondary, fontSize = 12.sp,
                            )
                        }
                    }
                }

                // Sends every field of this screen; the server keeps the rest. The extra options are saved even while hidden, since their state lives above the
                // toggle. Delivery fields are saved even with delivery off, a blank free-delivery
                // amount becomes null, and saving needs pickup or delivery on.
                Button(
                    onClick = {
                        saveSettings(
                            vm, mutableStateOf(isOpen), mutableStateOf(pickup), mutableStateOf(delivery), mutableStateOf(showOos),
                            mutableStateOf(headline), mutableStateOf(notice), mutableStateOf(pincodes),
                            mutableStateOf(fee), mutableStateOf(feeAbove), mutableStateOf(minOrder),
                            mutableStateOf(template), mutableStateOf(slug), mutableStateOf(about), mutableStateOf(whatsapp),
                            mutableStateOf(deliveryNote), mutableStateOf(featured),
                            mutableStateOf(hours), s,
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !vm.loading && (pickup || delivery),
                ) { Text("Save") }
            }
        }
    }
}

/** "9:5" is not a time.  Keep its digits and put the colon back, so it is one. */
private fun timeText(s: String): String {
    // Keeps at most the first four digits and drops every other character, including a typed
    // colon.
    val digits = s.filter { it.isDigit() }.take(4)
    // Up to two digits are returned as they are. From the third digit on, a colon goes after the
    // first two, e.g. "2" gives "2", "093" gives "09:3", and "21:00" gives "21:00".
    return when {
        digits.length <= 2 -> digits
        else -> digits.take(2) + ":" + digits.drop(2)
    }
}

// State accessors for the settings form fields.

private fun readOpen(state: MutableState<Boolean>): Boolean = state.value
/**
 * Each reader returns, and each writer sets, the .value of the MutableState it is given;
 * saveSettings calls only the readers.
 */
private fun writeOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readPickup(state: MutableState<Boolean>): Boolean = state.value
private fun writePickup(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readDelivery(state: MutableState<Boolean>): Boolean = state.value
private fun writeDelivery(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readOutOfStock(state: MutableState<Boolean>): Boolean = state.value
private fun writeOutOfStock(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readHeadline(state: MutableState<String>): String = state.value
private fun writeHeadline(state: MutableState<String>, value: String) { state.value = value }
private fun readNotice(state: MutableState<String>): String = state.value
private fun writeNotice(state: MutableState<String>, value: String) { state.value = value }
private fun readPincodes(state: MutableState<String>): String = state.value
private fun writePincodes(state: MutableState<String>, value: String) { state.value = value }
private fun readFee(state: MutableState<String>): String = state.value
private fun writeFee(state: MutableState<String>, value: String) { state.value = value }
private fun readFreeAbove(state: MutableState<String>): String = state.value
private fun writeFreeAbove(state: MutableState<String>, value: String) { state.value = value }
private fun readMinOrder(state: MutableState<String>): String = state.value
private fun writeMinOrder(state: MutableState<String>, value: String) { state.value = value }
private fun readTemplate(state: MutableState<String>): String = state.value
private fun writeTemplate(state: MutableState<String>, value: String) { state.value = value }
private fun readSlug(state: MutableState<String>): String = state.value
private fun writeSlug(state: MutableState<String>, value: String) { state.value = value }
private fun readMore(state: MutableState<Boolean>): Boolean = state.value
private fun writeMore(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readAbout(state: MutableState<String>): String = state.value
private fun writeAbout(state: MutableState<String>, value: String) { state.value = value }
private fun readWhatsapp(state: MutableState<String>): String = state.value
private fun writeWhatsapp(state: MutableState<String>, value: String) { state.value = value }
private fun readDeliveryNote(state: MutableState<String>): String = state.value
private fun writeDeliveryNote(state: MutableState<String>, value: String) { state.value = value }
private fun readFeatured(state: MutableState<List<String>>): List<String> = state.value
private fun writeFeatured(state: MutableState<List<String>>, value: List<String>) { state.value = value }
private fun readHours(state: MutableState<Map<String, Pair<String, String>>>): Map<String, Pair<String, String>> = state.value
private fun writeHours(state: MutableState<Map<String, Pair<String, String>>>, value: Map<String, Pair<String, String>>) { state.value = value }

// Builds the settings payload and saves it. Blank fee / minimum order go as "0", a blank
// free-delivery threshold as null, and hours rows with both times blank are dropped.
private fun saveSettings(
    vm: OnlineShopViewModel,
    open: MutableState<Boolean>,
    pickup: MutableState<Boolean>,
    delivery: MutableState<Boolean>,
    outOfStock: MutableState<Boolean>,
    headline: MutableState<String>,
    notice: MutableState<String>,
    pincodes: MutableState<String>,
    fee: MutableState<String>,
    freeAbove: MutableState<String>,
    minOrder: MutableState<String>,
    template: MutableState<String>,
    slug: MutableState<String>,
    about: MutableState<String>,
    whatsapp: MutableState<String>,
    deliveryNote: MutableState<String>,
    featured: MutableState<List<String>>,
    hours: MutableState<Map<String, Pair<String, String>>>,
    s: OnlineShopDto,
) {
    // The three amounts are read first because each needs a blank check when the map is built.
    val feeText = readFee(fee)
    val freeAboveText = readFreeAbove(freeAbove)
    val minOrderText = readMinOrder(minOrder)
    // Days with both times blank are dropped, while a day with only one time is kept with the
    // other one blank. Each kept day becomes a small map, e.g. mon to ("09:00", "21:00") gives
    // "mon" to {open=09:00, close=21:00}.
    val hoursMap = readHours(hours)
        .filterValues { (o, c) -> !(o.isBlank() && c.isBlank()) }
        .mapValues { (_, oc) -> mapOf("open" to oc.first, "close" to oc.second) }
    // Every field goes into one map keyed by server field names, and buildMap keeps insertion
    // order. The trailing lambda given to vm.save sets OnlineWatch.enabled from s.active, which is
    // the shop as loaded, not any value in this form.
    vm.save(
        buildMap {
            put("is_open", readOpen(open))
            put("pickup", readPickup(pickup))
            put("delivery", readDelivery(delivery))
            put("show_out_of_stock", readOutOfStock(outOfStock))
            put("headline", readHeadline(headline))
            put("notice", readNotice(notice))
            put("delivery_pincodes", readPincodes(pincodes))
            // Amounts are sent as the typed strings. A blank or whitespace-only fee or minimum
            // order becomes "0", while a blank or whitespace-only free-delivery amount becomes
            // null.
            put("delivery_fee", feeText.ifBlank { "0" })
            put("free_delivery_above", freeAboveText.takeIf { it.isNotBlank() })
            put("min_order", minOrderText.ifBlank { "0" })
            put("template", readTemplate(template))
            put("slug", readSlug(slug))
            put("about", readAbout(about))
            put("whatsapp", readWhatsapp(whatsapp))
            put("delivery_note", readDeliveryNote(deliveryNote))
            // Sent in the order the categories were tapped.
            put("featured_categories", readFeatured(featured))
            put("hours", hoursMap)
        },
    ) { OnlineWatch.enabled = s.active }
}

/** Display "0"/"0.0" as empty so a blank field reads as "not set" rather than a literal zero. */
@JvmName("trimZeroOf")
private fun trimZero(s: String) = s.trimZero()

private fun String.trimZero(): String {
    // Text that does not parse as a number comes back unchanged.
    val d = toDoubleOrNull() ?: return this
    // Zero becomes blank, a whole number loses its fraction, and anything else uses
    // Double.toString. E.g. "0.0" gives "", "40.00" gives "40", and "12.50" gives "12.5".
    return if (d == 0.0) "" else if (d % 1.0 == 0.0) d.toLong().toString() else d.toString()
}

/** Change-order: edit the order's lines before saving. The delivery fee line is carried through
 *  untouched. */
@Composable
fun ChangeOrderDialog(o: SalesOrderDto, busy: Boolean, onSave: (List<Map<String, Any?>>) -> Unit, onDismiss: () -> Unit) {
    // Local to this dialog. The quantity is kept as typed text, so a half-typed value such as "1."
    // stays in the field.
    data class Draft(val productId: String, val name: String, val unitId: String?, val unitName: String?, val quantity: String)

    // remember has no key, so the lines are built from o once, when the dialog first composes.
    // Items named exactly "Delivery charges" are left out. A zero quantity shows as "0", since
    // trimZero's blank is turned back into "0".
    var lines by remember {
        mutableStateOf(o.items.filter { it.productName != "Delivery charges" }.map {
            Draft(it.product, it.productName, it.unit, it.unitName, it.quantity.trimZero().ifBlank { "0" })
        })
    }
    // True while the product picker is open; the picker is composed after the dialog when it is.
    var picking by remember { mutableStateOf(false) }
    GaldavioDialog(title = "Change ${o.number}", onDismiss = onDismiss, widthDp = 520.dp) {
        // Lines are addressed by index, so editing or removing a line rebuilds the whole list;
        // after a removal, the later lines move down by one.
        lines.forEachIndexed { i, l ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(l.name, Modifier.weight(1f), color = GaldavioColors.textPrimary, fontSize = 14.sp)
                // Copies the list with only line i's quantity replaced.
                NumberField(l.quantity, { v -> lines = lines.mapIndexed { j, x -> if (j == i) x.copy(quantity = v) else x } },
                    suffix = l.unitName, modifier = Modifier.width(110.dp))
                TextButton(onClick = { lines = lines.filterIndexed { j, _ -> j != i } }) { Text("Remove", color = GaldavioColors.dangerRed) }
            }
        }
        TextButton(onClick = { picking = true }, contentPadding = PaddingValues(0.dp)) { Text("+ Add product") }
        // The fee line is found by the same exact name that kept it out of lines. It is only shown
        // as a note and is not part of the list passed to onSave.
        val fee = o.items.firstOrNull { it.productName == "Delivery charges" }
        if (fee != null) Text("The delivery fee of ${inr(fee.rate)} stays as agreed.",
            color = GaldavioColors.textSecondary, fontSize = 12.sp)
        // Save needs at least one line whose quantity parses to more than zero, and text that does
        // not parse counts as zero. onSave then gets only those lines, each as product_id, the
        // quantity text as typed, and unit_id, which may be null.
        GaldavioDialogActions(primaryText = if (busy) "Saving…" else "Save changes", primaryEnabled = !busy &&
                lines.any { (it.quantity.toDoubleOrNull() ?: 0.0) > 0.0 },
            onPrimary = {
                onSave(lines.filter { (it.quantity.toDoubleOrNull() ?: 0.0) > 0.0 }.map {
                    mapOf("product_id" to it.productId, "quantity" to it.quantity, "unit_id" to it.unitId)
                })
            }, onDismiss = onDismiss)
    }
    // A picked product is added as a new line even if it is already listed. Its unit name falls
    // back to the product's uom, a zero quantity becomes "1", and the picker closes.
    if (picking) ItemLinePicker(title = "Add to ${o.number}",
        onPicked = { p -> lines = lines + Draft(p.product.id, p.product.name, p.unit?.id,
            p.unit?.name ?: p.product.uom, p.quantity.toString().trimZero().ifBlank { "1" }); picking = false },
        onDismiss = { picking = false })
}

// The shop's public link with share actions, plus an optional settings button.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ShopLinkPanel(s: OnlineShopDto, onSettings: (() -> Unit)? = null) {
    // Used by the copy, share and WhatsApp chips below.
    val context = LocalContext.current
    Panel {
        SectionLabel("Your shop's link")
        // Strip the scheme so only the host and path are shown.
        val host = s.link.removePrefix("https://").removePrefix("http://")
        Text(
            host,
            color = com.galdavio.pos.ui.theme.GaldavioColors.primaryBlue,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The QR chip appears only when the shop has a QR image, and the file name includes
            // the shop id.
            s.shareQr?.let { shareImageChip(it, "galdavio-shop-${s.id}.png", "Share QR") }
            // Copies the full link, scheme included, and shows a toast.
            AssistChip(onClick = { context.copyToClipboard(s.link, "Shop link") }, label = { Text("Copy") })
            // Wraps a plain-text send in a chooser, so the user picks the app on every share.
            AssistChip(
                onClick = {
                    context.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, s.link) },
                            "Share your shop link"
                        )
                    )
                },
                label = { Text("Share") }
            )
            // A blank WhatsApp URL hides this chip.
            s.whatsappUrl.ifBlank { null }?.let { wa ->
                AssistChip(onClick = { openUrl(context, wa) }, label = { Text("Share on WhatsApp") })
            }
        }
        Text(
            "Put it in your WhatsApp status, on the shop's Google listing, or print the QR from the web.",
            color = com.galdavio.pos.ui.theme.GaldavioColors.textSecondary, fontSize = 12.sp
        )
        // The settings button appears only when a callback is passed.
        if (onSettings != null) TextButton(onClick = onSettings, contentPadding = PaddingValues(0.dp)) { Text("Shop settings") }
    }
}

// Miniature preview of a shop template: header strip with a title bar, then an accent button.
@Composable
private fun TemplateSwatch(t: ShopTemplateDto) {
    // Unparseable hex values fall back to the border colour.
    fun color(hex: String): Color =
        runCatching { Color(AndroidColor.parseColor(hex)) }.getOrDefault(GaldavioColors.border)

    // The swatch is a 56 by 44 dp card in the bg colour: a 16 dp header strip, an 8 dp gap, then a
    // small accent block that stands for a button.
    val accent = color(t.accent)
    val bg = color(t.bg)
    val ink = color(t.ink)
    Box(
        Modifier
            .size(56.dp, 44.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .border(1.dp, GaldavioColors.border, RoundedCornerShape(8.dp))
    ) {
        Column(Modifier.fillMaxSize()) {
            // A "band" header fills the strip with the accent and draws the title bar in bg; any
            // other header leaves the strip in bg and draws the bar in ink.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(16.dp)
                    .background(if (t.header == "band") accent else bg)
            ) {
                // A "center" header starts the 20 dp bar 18 dp from the left, which centres it in
                // the 56 dp strip; other headers start it at 6 dp.
                Box(
                    Modifier
                        .padding(start = if (t.header == "center") 18.dp else 6.dp, top = 6.dp)
                        .size(20.dp, 4.dp)
                        .background(if (t.header == "band") bg else ink)
                )
            }
            Spacer(Modifier.height(8.dp))
            Box(
                Modifier
                    .padding(start = 6.dp)
                    .size(22.dp, 8.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(accent)
            )
        }
    }
}

/** A chip that fetches the image at [url] and opens the share sheet for it, saved as [name]. */
@Composable
private fun shareImageChip(url: String, name: String, label: String) {
    val context = LocalContext.current
    // The scope belongs to this chip's place in composition, so a fetch still running when the
    // chip leaves composition is cancelled.
    val scope = rememberCoroutineScope()
    // The URL first goes through ApiClient.absoluteUrl. The bytes are read on the IO dispatcher,
    // and the share starts after withContext returns, back on the scope's own context.
    AssistChip(onClick = {
        scope.launch {
            // A failed fetch shares nothing.
            runCatching { withContext(Dispatchers.IO) { URL(ApiClient.absoluteUrl(url)).readBytes() } }
                .onSuccess { shareBytes(context, it, name, "image/png", label) }
        }
    }, label = { Text(label) })
}

/**
 * The label is only the clip's label; the toast always says "Link copied".
 */
private fun Context.copyToClipboard(text: String, label: String) {
    (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(label, text))
    Toast.makeText(this, "Link copied", Toast.LENGTH_SHORT).show()
}

/** Opens [url] in the app that handles it; nothing happens when none does. */
private fun openUrl(context: Context, url: String) {
    // Uri.parse accepts any string without checking it, so any failure comes from startActivity
    // and is dropped by runCatching.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}
