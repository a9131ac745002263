package com.galdavio.pos.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.galdavio.pos.data.remote.CustomerTypeDto

// A blank email is accepted; otherwise it must look like local@domain.tld.
private fun validEmail(v: String): Boolean = v.isBlank() || Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s.]{2,}$").matches(v)

/**
 * Every field is held with remember, so typed values survive recomposition but are lost when the
 * dialog leaves composition.
 */
@Composable
fun PartyFormDialog(
    initial: Party? = null,
) {
    // Form state.
    var name by remember { mutableStateOf("") }
    // No remember key is given, so passing a different initial later does not reset these fields.
    var type by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var gstin by remember { mutableStateOf("") }
    var line1 by remember { mutableStateOf("") }
    var line2 by remember { mutableStateOf("") }
    var phoneAlt by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var pan by remember { mutableStateOf("") }
    var stateCode by remember { mutableStateOf("") }
    var fssai by remember { mutableStateOf("") }
    var drugLicence by remember { mutableStateOf("") }
    var tan by remember { mutableStateOf("") }
    var tdsSection by remember { mutableStateOf("") }
    var registrationType by remember { mutableStateOf("") }
    var registrationPicked by remember { mutableStateOf(false) }
    var lowerTdsCertificate by remember { mutableStateOf("") }
    var lowerTdsRate by remember { mutableStateOf("") }
    var lowerTdsValidTo by remember { mutableStateOf("") }
    var goodsCarriage by remember { mutableStateOf(false) }
    var city by remember { mutableStateOf("") }
    var pincode by remember { mutableStateOf("") }
    var limit by remember { mutableStateOf("") }
    var days by remember { mutableStateOf("") }
    var customerType by remember { mutableStateOf("") }
    var typeList by remember { mutableStateOf<List<CustomerTypeDto>>(emptyList()) }
    // mutableIntStateOf holds step as a primitive Int, avoiding boxing on each change; the form
    // starts at step 0.
    var step by remember { mutableIntStateOf(0) }

    // Validation messages.
    var nameError by remember { mutableStateOf<String?>(null) }
    // A null error means there is no message to show.
    var phoneError by remember { mutableStateOf<String?>(null) }
    var emailError by remember { mutableStateOf<String?>(null) }

    var shown by remember { mutableStateOf("") }
    // Null until a value is set, which keeps "none" apart from step 0.
    var serverStep by remember { mutableStateOf<Int?>(null) }
    var panAuto by remember { mutableStateOf("") }
}
