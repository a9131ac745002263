package com.galdavio.pos.ui.accounts

import com.galdavio.pos.util.dateLocale
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Date helpers for the Accounts tab — all sent/received as "yyyy-MM-dd". */
object AccountDates {
    /**
     * Locale.US keeps the digits ASCII in the "yyyy-MM-dd" strings the server exchanges.
     */
    private val iso = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    /**
     * A getter, so each use builds a formatter in the current dateLocale().
     */
    private val display get() = SimpleDateFormat("d MMM yyyy", dateLocale())

    fun today(): String = iso.format(Calendar.getInstance().time)

    /** 1 April of the current financial year (FY starts April). */
    fun financialYearStart(): String {
        val cal = Calendar.getInstance()
        // A January–March date belongs to the year that began the previous April, e.g. February
        // yields 1 April of last year.
        val year = if (cal.get(Calendar.MONTH) >= Calendar.APRIL) cal.get(Calendar.YEAR) else cal.get(Calendar.YEAR) - 1
        cal.set(year, Calendar.APRIL, 1)
        return iso.format(cal.time)
    }

    /** First day of [monthsBack] months before the current month (0 = this month). */
    fun monthStart(monthsBack: Int = 0): String {
        val cal = Calendar.getInstance()
        // Calendar.add crosses year boundaries: monthsBack 2 in January gives November of last
        // year.
        cal.add(Calendar.MONTH, -monthsBack)
        cal.set(Calendar.DAY_OF_MONTH, 1)
        return iso.format(cal.time)
    }

    /** Last day of [monthsBack] months before the current month. */
    fun monthEnd(monthsBack: Int): String {
        val cal = Calendar.getInstance()
        cal.add(Calendar.MONTH, -monthsBack)
        // The maximum is read after moving months, giving 28–31 as that month has.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH))
        return iso.format(cal.time)
    }

    /**
     * A null or unparseable input comes back unchanged ("" for null). take(10) drops any time
     * part.
     */
    fun pretty(isoDate: String?): String =
        runCatching { display.format(iso.parse(isoDate!!.take(10))!!) }.getOrDefault(isoDate.orEmpty())

    /** Compact date for a history line: a same-year date reads "26 Jul",
     *  any other year keeps the full "d MMM yyyy", in the user's locale. */
    fun short(isoDate: String?): String = runCatching {
        // The length check guarantees take(4) below is a full year.
        require(isoDate!!.length >= 10)
        val date = iso.parse(isoDate.take(10))!!
        val sameYear = isoDate.take(4) == today().take(4)
        (if (sameYear) SimpleDateFormat("d MMM", dateLocale()) else display).format(date)
    }.getOrDefault(isoDate.orEmpty())

    /** A "yyyy-MM" period. */
    fun period(monthsBack: Int): String = monthStart(monthsBack).take(7)

    fun monthName(monthsBack: Int): String {
        val cal = Calendar.getInstance()
        cal.add(Calendar.MONTH, -monthsBack)
        return SimpleDateFormat("MMMM yyyy", dateLocale()).format(cal.time)
    }
}
