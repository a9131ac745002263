package com.galdavio.pos.ui.components

import androidx.compose.runtime.MutableState
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.PickAccountDto
import com.galdavio.pos.data.remote.problem

// Creates the account; on success reloads the cached picks for these kinds and hands the new account to onMade.
// Any failure ends up in error; busy is cleared afterwards.
internal suspend fun newAccountDialogSubmit(kinds: String, onMade: (PickAccountDto) -> Unit, name: MutableState<String>, groupId: MutableState<String?>, phone: MutableState<String>, error: MutableState<String>, busy: MutableState<Boolean>) {
try {
val api = ApiClient.service
// groupId must be set before this is called; a null throws here and is reported through the catch
// below.
val resp = api.createAccount(mapOf("kinds" to kinds, "name" to name.value.trim(), "group_id" to groupId.value!!, "phone" to phone.value))
val made = resp.body()
if (!resp.isSuccessful || made == null) {
error.value = resp.problem()
} else {
AccountPickStore.forget()
AccountPickStore.load(kinds, true)
onMade(made)
}
} catch (e: Exception) {
error.value = "Can't reach the server."
}
// Reached on success and failure alike, because every Exception is caught above, coroutine
// cancellation included.
busy.value = false
}
