/*
 * Each test sends geofences through setLocalNotificationData and then plays indoor fixes through
 * IndoorSdk. The default plan has scale 1, so fix coordinates are pixels. A fix is checked against
 * visible days, a time window given in minutes since midnight, and a date range. A fix inside
 * sends a found callback; the first fix outside afterwards sends one dismissal. today and minute
 * are read again each time they are used, from the device clock.
 */
package com.calleren

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Calendar

/** Job 9: local notifications from floor geofences, checked on every indoor fix. */
@RunWith(RobolectricTestRunner::class)
class LocalNotificationTest {
    private lateinit var indoor: IndoorSdk
    /**
     * Calendar numbers days from 1 (Sunday) to 7 (Saturday), the same form used in VisibleDays.
     */
    private val today get() = Calendar.getInstance()[Calendar.DAY_OF_WEEK]
    /**
     * For example, 13:05 gives 785.
     */
    private val minute get() = Calendar.getInstance().let { it[Calendar.HOUR_OF_DAY] * 60 + it[Calendar.MINUTE] }

    @Before
    fun start() {
        Play.fresh()
        indoor = IndoorSdk(WebApp.launch())
    }

    /** "yyyy-MM-dd HH:mm:ss" of today plus [days], at [time]. */
    private fun date(days: Int, time: String = "12:00:00"): String {
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, days) }
        return SimpleDateFormat("yyyy-MM-dd").format(day.time) + " " + time
    }

    /**
     * A geofence centred on (100, 100) with radius 5.
     */
    private fun geofence(days: String?, start: Int, end: Int, from: String? = null, to: String? = null) =
        JSONObject().put("ID", 9).put("X", 100).put("Y", 100).put("Radius", 5).put("Title", "Cafe")
            .put("StartTime", start).put("EndTime", end).put("VisibleDays", days)
            .put("StartDateOfNotification", from).put("EndDateOfNotification", to).toString()

    /** Whether a fix at the geofence's centre finds it. */
    private fun found(geofence: String): Boolean {
        // Clears the recorded scripts, so names() shows only what this call produced.
        RecordingWebView.scripts.clear()
        indoor.web.setLocalNotificationData("[$geofence]")
        indoor.fix(100.0, 100.0)
        return "callbackLocalNotificationFound" in WebApp.names()
    }

    @Test
    fun fixInsideValidGeofenceFindsNotificationAndFixOutsideDismissesItOnce() {
        indoor.web.setLocalNotificationData("[${geofence("$today", 0, 1439, date(0), date(0))}]")

        // (103, 104) is exactly 5 from the centre, so it counts as inside; (106, 100) is 6 away
        // and dismisses the notification; (120, 100) sends no second dismissal.
        indoor.fix(103.0, 104.0)
        indoor.fix(106.0, 100.0)
        indoor.fix(120.0, 100.0)

        assertEquals(listOf("callbackLocalNotificationFound", "callbackDismissLocalNotification"),
            WebApp.names().filter { it.contains("LocalNotification") })
        assertEquals("Cafe", JSONObject(WebApp.last("callbackLocalNotificationFound")!!).getString("Title"))
        assertTrue(JSONObject(WebApp.last("callbackDismissLocalNotification")!!).getBoolean("dismissNotification"))
    }

    @Test
    fun dateRangeCountsWholeDaysWithBothEndsIncluded() {
        // A start at 23:59:59 and an end at 00:00:00 on the same day still match, so only the date
        // part counts.
        assertTrue(found(geofence("$today", 0, 1439, date(0, "23:59:59"), date(0, "00:00:00"))))
        assertTrue(found(geofence("$today", 0, 1439, date(-3), date(3))))
        // A range that starts tomorrow or ended yesterday does not match.
        assertFalse(found(geofence("$today", 0, 1439, date(1), date(3))))
        assertFalse(found(geofence("$today", 0, 1439, date(-3), date(-1))))
    }

    @Test
    fun onlyVisibleDaysCountAndNoDaysWithoutTimesMeansEveryDay() {
        val otherDays = (1..7).filter { it != today }.joinToString(",")
        assertFalse(found(geofence(otherDays, 0, 1439, date(0), date(0))))
        assertTrue(found(geofence("$otherDays,$today", 0, 1439, date(0), date(0))))
        // Without dates, the visible days still apply, but no days at all matches every day.
        assertFalse(found(geofence(otherDays, 0, 0)))
        assertTrue(found(geofence(null, 0, 0)))
    }

    @Test
    fun timeWindowInMinutesSinceMidnightIsInclusive() {
        // A window that starts and ends at the current minute matches, while windows that end one
        // minute early or start one minute late do not.
        assertTrue(found(geofence("$today", minute, minute, date(0), date(0))))
        assertFalse(found(geofence("$today", minute + 1, 1440, date(0), date(0))))
        assertFalse(found(geofence("$today", -1, minute - 1, date(0), date(0))))
        // The time window applies even when no dates are given.
        assertTrue(found(geofence("$today", minute, minute)))
        assertFalse(found(geofence("$today", minute + 1, 1440)))
    }
}
