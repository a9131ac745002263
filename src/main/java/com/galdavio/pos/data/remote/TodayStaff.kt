/*
 * Carries three integer staff counts, total, present and marked, without defaults.
 */
package com.galdavio.pos.data.remote

data class TodayStaff(val total: Int, val present: Int, val marked: Int)
