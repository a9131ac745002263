/*
 * Holds one snapshot of what the staff screen shows: the selected tab, a date with attendance
 * marks, an optional payroll run, employee, user and branch lists, optional statutory and settings
 * data, money accounts, an optional receipt, and loading, error and info values.
 */
package com.galdavio.pos.ui.staff

import com.galdavio.pos.data.remote.AttendanceMark
import com.galdavio.pos.data.remote.BranchDto
import com.galdavio.pos.data.remote.EmployeeDto
import com.galdavio.pos.data.remote.HrSettingsDto
import com.galdavio.pos.data.remote.LedgerDto
import com.galdavio.pos.data.remote.PayrollRunDto
import com.galdavio.pos.data.remote.ReceiptDto
import com.galdavio.pos.data.remote.StatutoryRegister
import com.galdavio.pos.data.remote.UserDto
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The date default formats the current time as yyyy-MM-dd with Locale.US, so the digits stay ASCII
 * on any device; it runs only when no date is passed, and copy() keeps the existing one.
 */
data class StaffUiState(
    val tab: StaffTab = StaffTab.ATTENDANCE,
    val date: String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()),
    val attendance: List<AttendanceMark> = emptyList(),
    val monthsBack: Int = 0,
    val payroll: PayrollRunDto? = null,
    val employees: List<EmployeeDto> = emptyList(),
    val users: List<UserDto> = emptyList(),
    val branches: List<BranchDto> = emptyList(),
    val statutory: StatutoryRegister? = null,
    val settings: HrSettingsDto? = null,
    val moneyAccounts: List<LedgerDto> = emptyList(),
    val receipt: ReceiptDto? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val info: String? = null,
)
