package com.galdavio.pos.ui.shift

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.galdavio.pos.data.remote.ZReportResponse
import com.galdavio.pos.hardware.printer.PrinterService
import com.galdavio.pos.ui.theme.GaldavioColors

/**
 * A closed shift's Z report in a card: the summary, Print, WhatsApp and Close. With [autoPrint]
 * (right after a close) it goes to the printer once as it opens; a failed print raises the banner.
 */
@Composable
fun ZReportDialog(report: ZReportResponse, onDismiss: () -> Unit, autoPrint: Boolean = true) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isPrinting = PrinterService.isPrinting.collectAsState()
    val printFailed = remember(report) { mutableStateOf(false) }
    LaunchedEffect(report) {
        if (autoPrint) {
            // printZReport clears the flag only when the printer took the report.
            printFailed.value = true
            printZReport(context, report, printFailed)
        }
    }
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth().heightIn(max = 680.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = GaldavioColors.surface),
        ) {
            Column { ZReportCardContent(report, isPrinting, printFailed, onDismiss, scope, context) }
        }
    }
}
