package com.galdavio.pos.ui.components

import androidx.compose.runtime.MutableState
import com.galdavio.pos.data.remote.UserDto

/**
 * Staff click handler: toggles the selection of [staff] and resets the PIN entry when a new
 * staff member is selected.
 */
class StaffClickHandler(
    private val staff: UserDto,
    private val selectedStaffState: MutableState<UserDto?>,
    private val enteredPinState: MutableState<String>,
    private val isErrorState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val currentSelected = selectedStaffState.value
        // Matches by id, not instance, so a refreshed copy of the selected member still deselects.
        // Deselecting leaves the entered PIN and error untouched.
        if (currentSelected?.id == staff.id) {
            selectedStaffState.value = null // Deselect
        } else {
            selectedStaffState.value = staff
            // Clear PIN and error state when switching
            enteredPinState.value = ""
            isErrorState.value = false
        }
    }
}
