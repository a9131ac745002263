/*
 * Lists the staff screen's three tabs, each carrying its display title.
 */
package com.galdavio.pos.ui.staff

enum class StaffTab(val title: String) { ATTENDANCE("Attendance"), PAYROLL("Payroll"), STAFF("Staff") }
