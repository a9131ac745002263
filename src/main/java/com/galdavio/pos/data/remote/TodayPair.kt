/*
 * Pairs one amount for today with yesterday's amount.
 */
package com.galdavio.pos.data.remote

data class TodayPair(val today: Double, val yesterday: Double)
