package com.galdavio.pos.ui.online

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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

// Day keys and their labels, in week order.
private val SHOP_DAYS = listOf(
    "mon" to "Monday", "tue" to "Tuesday", "wed" to "Wednesday", "thu" to "Thursday",
    "fri" to "Friday", "sat" to "Saturday", "sun" to "Sunday",
)

/**
 * The online shop: open/closed, its link, its look, pickup and delivery, what it shows,
 * and, behind "More options", about, hours, featured categories and an own domain.
 */
@Composable
fun OnlineShopSettings(vm: OnlineShopViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    // Keyed on Unit, so the shop loads once each time this screen enters composition.
    LaunchedEffect(Unit) { vm.load() }

    // The callback clears the message, so the same message is not shown again.
    ToastOn(vm.message) { vm.message = null }

    val s = vm.shop
    Column(Modifier.fillMaxSize().background(GaldavioColors.background)) {
        ScreenHeader(
            "Online shop",
            onBack,
            vm.loading,
            s?.link?.removePrefix("https://")?.removePrefix("http://"),
        )

        // Until a shop is loaded only the error line shows, and the header carries the loading
        // state.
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
            var fee by remember(s) { mutableStateOf(trimZero(s.deliveryFee)) }
            // Null shows as blank, and on save a blank value turns back into null.
            var feeAbove by remember(s) { mutableStateOf(s.freeDeliveryAbove?.let { trimZero(it) } ?: "") }
            var minOrder by remember(s) { mutableStateOf(trimZero(s.minOrder)) }
            var template by remember(s) { mutableStateOf(s.template) }
            var slug by remember(s) { mutableStateOf(s.slug) }

            // Whether the extra options are shown.
            var showAdvanced by remember { mutableStateOf(false) }
            // A null value shows as blank and is saved back as an empty string, not null.
            var about by remember(s) { mutableStateOf(s.about ?: "") }
            var whatsapp by remember(s) { mutableStateOf(s.whatsapp ?: "") }
            var deliveryNote by remember(s) { mutableStateOf(s.deliveryNote ?: "") }
            // Chosen names that are not among the shop's categories stay in the list and are saved
            // again.
            var featured by remember(s) { mutableStateOf(s.featuredCategories ?: emptyList()) }
            // Every day in SHOP_DAYS gets an entry, with blanks for days the shop has no hours
            // for, so a save always sends all seven days.
            var hours by remember(s) {
                mutableStateOf(SHOP_DAYS.associate { (day, _) ->
                    val h = s.hours?.get(day)
                    day to (h?.open.orEmpty() to h?.close.orEmpty())
                })
            }

            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).pageInsets().padding(vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                ErrorLine(vm.error)

                // active is read-only here and separate from isOpen, which the switch below
                // changes.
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
                        Switch(checked = isOpen, onCheckedChange = { isOpen = it })
                    }
                    Text(
                        "${s.itemsOnline} items on the page",
                        color = GaldavioColors.textSecondary, fontSize = 12.sp,
                    )
                }

                ShopLinkPanel(s)

                // ── Look ────────────────────────────────────────────────────────
                Panel {
                    SectionLabel("Look of the page")
                    // The highlight compares by key, so a stored template missing from the list
                    // highlights nothing.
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
                        ) { Text(t.label, Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) }
                    }
                    // Keeps only lowercase letters, digits and hyphens, at most 40, so "My
                    // Shop-1!" becomes "myshop-1". isLetterOrDigit also lets non-ASCII letters
                    // through. The label uses the part of the link before "/s/", and a link
                    // without "/s/" is shown whole.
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
                    // Hidden fields keep their values while delivery is off.
                    if (delivery) {
                        TextLine(
                            pincodes, { pincodes = it },
                            "Deliver to pincodes (comma-separated, blank = any)",
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            NumberField(fee, { fee = it }, "Delivery fee (₹)", Modifier.weight(1f))
                            NumberField(feeAbove, { feeAbove = it }, "Free above (₹)", Modifier.weight(1f))
                        }
                    }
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
                        OutlinedTextField(
                            value = about,
                            onValueChange = { about = it.take(1500) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("About") },
                            maxLines = 6,
                            minLines = 3,
                        )
                        // Allows digits, "+" and spaces only, capped at 15 characters counting the
                        // spaces.
                        TextLine(
                            whatsapp,
                            { whatsapp = it.filter { c -> c.isDigit() || c == '+' || c == ' ' }.take(15) },
                            "WhatsApp number (blank: the shop's phone)",
                        )
                        TextLine(
                            deliveryNote, { deliveryNote = it.take(200) },
                            "Delivery note (e.g. Within 3 km, 1 to 2 hours)",
                        )
                        SectionLabel("Opening hours")
                        Text(
                            "Times like 09:00 and 21:00. Leave both blank on a day you are closed.",
                            color = GaldavioColors.textSecondary, fontSize = 12.sp,
                        )
                        SHOP_DAYS.forEach { (k, label) ->
                            val (o, c) = hours[k] ?: ("" to "")
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Text(label, Modifier.width(96.dp), color = GaldavioColors.textPrimary, fontSize = 14.sp)
                                // Each edit builds a new map, so the state change is seen and the
                                // other time of the day is kept from this row's pair. Replacing an
                                // existing key keeps its place, so the map stays in week order and
                                // "Same hours every day" still takes the earliest day that has an
                                // opening time.
                                TextLine(o, { v -> hours = hours + (k to (timeText(v) to c)) }, "Opens", Modifier.weight(1f))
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
                        // The section is left out when the shop has no categories.
                        val cats = s.categories ?: emptyList()
                        if (cats.isNotEmpty()) {
                            SectionLabel("Categories to show first on the home page")
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                cats.forEach { c ->
                                    val picked = c.name in featured
                                    Surface(
                                        modifier = Modifier.clickable {
                                            // New picks are added at the end, so the list keeps
                                            // the order they were chosen in.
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
                        // Held inside the collapsible panel, so an unsaved domain edit is dropped
                        // when "Fewer options" hides it. It is saved only through its own button,
                        // never by the main Save.
                        var domain by remember(s) { mutableStateOf(s.customDomain ?: "") }
                        val saved = s.customDomain ?: ""
                        SectionLabel("Your own domain")
                        Text(
                            "Use your own web address, like www.yourshop.in, instead of ours. Buy the domain from a provider first.",
                            color = GaldavioColors.textSecondary, fontSize = 12.sp,
                        )
                        // Lowercased with spaces removed. 253 characters is the longest DNS name.
                        TextLine(
                            domain,
                            { domain = it.lowercase().replace(" ", "").take(253) },
                            "Domain, e.g. www.yourshop.in",
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Enabled only when the trimmed input differs from the stored domain.
                            // Clearing a stored domain sends a blank string.
                            Button(
                                onClick = { vm.saveDomain(domain.trim()) },
                                enabled = !vm.loading && domain.trim() != saved,
                            ) { Text("Save domain") }
                            // Checking needs a stored domain, not just typed text.
                            if (saved.isNotBlank()) {
                                OutlinedButton(onClick = { vm.checkDomain() }, enabled = !vm.loading) {
                                    Text("Check now")
                                }
                            }
                        }
                        when {
                            // Checked first, so the verified flag is ignored when no domain is
                            // stored.
                            saved.isBlank() ->
                                Text("Not set", color = GaldavioColors.textSecondary, fontSize = 13.sp)
                            // The flag is nullable, and null counts as not verified.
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
                        // Shown whenever the domain is not verified, including before any domain
                        // is stored.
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

                // Copies the loaded shop, so fields not edited on this screen go back unchanged.
                // The extra options are saved even while hidden, since their state lives above the
                // toggle. Delivery fields are saved even with delivery off, a blank free-delivery
                // amount becomes null, and saving needs pickup or delivery on.
                Button(
                    onClick = {
                        vm.save(
                            s.copy(
                                isOpen = isOpen, pickup = pickup, delivery = delivery, showOutOfStock = showOos,
                                headline = headline, notice = notice, deliveryPincodes = pincodes,
                                deliveryFee = fee, freeDeliveryAbove = feeAbove.ifBlank { null }, minOrder = minOrder,
                                template = template, slug = slug, about = about, whatsapp = whatsapp,
                                deliveryNote = deliveryNote, featuredCategories = featured,
                                hours = hours.mapValues { (_, v) -> ShopHoursDto(open = v.first, close = v.second) },
                            )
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
    // At most four digits survive. The colon is put back after the first two as the user types, so
    // "213" gives "21:3" and "2130" gives "21:30", while "9" or "21" stay as typed.
    val digits = s.filter { it.isDigit() }.take(4)
    return when {
        digits.length <= 2 -> digits
        else -> digits.take(2) + ":" + digits.drop(2)
    }
}
