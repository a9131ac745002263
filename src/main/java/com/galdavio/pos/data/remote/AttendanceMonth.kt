package com.galdavio.pos.data.remote

/** الحضور الشهري. */
data class AttendanceMonth(
    val days: List<AttendanceMark> = emptyList(),
    val summary: PayslipDto? = null
)
