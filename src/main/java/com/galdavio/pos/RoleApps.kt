package com.galdavio.pos

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.store.DeviceBranch

/**
 * The driver's and the salesman's own apps, as MainActivityOnCreateContent routes them by role
 * ([onSignedOut] closes the More screen and goes back to sign-in).
 */
@Composable
internal fun RoleApp(currentRole: String, onSignedOut: () -> Unit) {
            if (currentRole == "DRIVER") {
                // Drivers get a dedicated delivery-focused view instead of the POS grid.
                val deliveriesViewModel: com.galdavio.pos.ui.deliveries.DeliveriesViewModel = viewModel()
                // The device binding is cleared along with the session. On the next login the
                // effect keyed on isLoggedIn re-reads DeviceBranch, so device setup shows again.
                com.galdavio.pos.ui.deliveries.DeliveriesScreen(
                    viewModel = deliveriesViewModel,
                    cashierRole = currentRole,
                    onSignOut = {
                        DeviceBranch.clear()
                        ApiClient.signOut()
                        onSignedOut()
                    },
                    modifier = Modifier
                        .fillMaxSize()
                        .systemBarsPadding(),
                    isDriver = true,
                )
            } else {
              if (currentRole == "SALESMAN") {
                // Salesmen get the field-sales app. See ui/field/.
                com.galdavio.pos.ui.field.FieldApp(
                    onSignOut = {
                        DeviceBranch.clear()
                        ApiClient.signOut()
                        onSignedOut()
                    },
                    modifier = Modifier
                        .fillMaxSize()
                        .systemBarsPadding(),
                )
              }
            }
}
