package com.torritix.runtime

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val am = app.getSystemService(AlarmManager::class.java)!!
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    private val alarms get() = shadowOf(am)
    private val notifications get() = shadowOf(nm)
    private val bridge by lazy { launch().get().bridge }

    @Before
    fun allow() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    /** Moves the clock to the next alarm and fires it. */
    private fun fireNext(): Long {
        val alarm = alarms.peekNextScheduledAlarm()!!
        ShadowSystemClock.advanceBy(Duration.ofMillis(alarm.triggerAtMs - ShadowSystem.currentTimeMillis()))
        alarms.fireAlarm(alarm)
        ShadowLooper.idleMainLooper()
        return alarm.triggerAtMs
    }

    @Test
    fun weeklyReminderFiresOnItsWeekdayAndArmsTheNextWeek() {
        val wednesday = 1 shl (Calendar.WEDNESDAY - 1)
        assertTrue(bridge.schedule("""[{"id":7,"hour":9,"minute":30,"days":$wednesday,"title":"T","text":"x","route":"plan"}]"""))
        val first = fireNext()
        val at = Calendar.getInstance().apply { timeInMillis = first }
        assertEquals(Calendar.WEDNESDAY, at.get(Calendar.DAY_OF_WEEK))
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY)); assertEquals(30, at.get(Calendar.MINUTE))
        val shown = notifications.getNotification(7)
        assertEquals("plan", shadowOf(shown.contentIntent).savedIntent.getStringExtra("elite.route"))
        assertEquals(first + Duration.ofDays(7).toMillis(), alarms.peekNextScheduledAlarm()!!.triggerAtMs)
    }

    @Test
    fun oneTimeReminderFiresOnce() {
        val at = ShadowSystem.currentTimeMillis() + 60_000
        assertTrue(bridge.scheduleAt(3, at.toDouble(), "T", "x"))
        assertEquals(at, fireNext())
        assertEquals(at, notifications.getNotification(3).`when`)
        assertNull(alarms.peekNextScheduledAlarm())
        assertEquals("[]", bridge.listReminders())
        nm.cancelAll()
        Reminders.fire(app, 3)
        assertEquals(0, notifications.size())
    }

    @Test
    fun scheduleJsonIsListedWithNextTimes() {
        val at = ShadowSystem.currentTimeMillis() + 60_000
        assertTrue(bridge.schedule("""[{"id":1,"hour":8,"minute":0,"days":127,"title":"A","text":"a"},
            {"id":2,"at":$at,"title":"B","text":"b","prio":"p1","route":"r"}]"""))
        val listed = JSONArray(bridge.listReminders())
        val byId = (0 until listed.length()).map { listed.getJSONObject(it) }.associateBy { it.getInt("id") }
        assertEquals("p2", byId.getValue(1).getString("prio"))
        assertEquals(8, Calendar.getInstance().apply { timeInMillis = byId.getValue(1).getLong("next") }
            .get(Calendar.HOUR_OF_DAY))
        assertEquals(at, byId.getValue(2).getLong("next"))
        assertEquals("p1", byId.getValue(2).getString("prio"))
        assertEquals("r", byId.getValue(2).getString("route"))
        assertEquals(2, alarms.scheduledAlarms.size)
    }

    @Test
    fun cancelDropsRemindersAndAlarms() {
        assertTrue(bridge.scheduleReminder(1, 8, 0, 127, "A", "a"))
        assertTrue(bridge.scheduleReminder(2, 9, 0, 127, "B", "b"))
        bridge.cancelReminder(1)
        assertEquals(2, JSONArray(bridge.listReminders()).getJSONObject(0).getInt("id"))
        assertEquals(1, alarms.scheduledAlarms.size)
        bridge.cancelAllReminders()
        assertEquals("[]", bridge.listReminders())
        assertEquals(0, alarms.scheduledAlarms.size)
    }

    @Test
    fun doneAndSnoozeReachTakeActionsOnce() {
        assertTrue(bridge.scheduleReminder(4, 8, 0, 127, "T", "x"))
        val weekly = fireNext() + Duration.ofDays(1).toMillis()
        notifications.getNotification(4).actions[0].actionIntent.send()
        ShadowLooper.idleMainLooper()
        assertEquals(0, notifications.size())
        Reminders.fire(app, 4)
        notifications.getNotification(4).actions[1].actionIntent.send()
        ShadowLooper.idleMainLooper()
        val taken = JSONArray(bridge.takeActions())
        assertEquals(listOf("done", "snooze"), (0 until 2).map { taken.getJSONObject(it).getString("action") })
        assertEquals(4, taken.getJSONObject(1).getInt("id"))
        assertEquals("[]", bridge.takeActions())
        val snoozeAt = ShadowSystem.currentTimeMillis() + Duration.ofMinutes(10).toMillis()
        assertEquals(snoozeAt, fireNext())
        assertEquals("T", shadowOf(notifications.getNotification(4)).contentTitle)
        assertEquals(weekly, alarms.peekNextScheduledAlarm()!!.triggerAtMs)
    }

    @Test
    fun bootCompletedRearmsAndShowsMissedOnes() {
        assertTrue(bridge.scheduleReminder(5, 8, 0, 127, "W", "w"))
        assertTrue(bridge.scheduleAt(6, ShadowSystem.currentTimeMillis() + 60_000.0, "O", "o"))
        alarms.scheduledAlarms.forEach { am.cancel(it.operation!!) }
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        ShadowLooper.idleMainLooper()
        assertEquals(1, alarms.scheduledAlarms.size)
        assertEquals("O", shadowOf(notifications.getNotification(6)).contentTitle)
        assertEquals(5, JSONArray(bridge.listReminders()).getJSONObject(0).getInt("id"))
    }

    @Test
    fun profileSoundAndVibrationReachTheChannel() {
        assertTrue(bridge.setProfiles("""{"p1":{"sound":"bell","vibrate":"double"}}"""))
        bridge.notifyTest("p1", "T", "x")
        val channel = nm.getNotificationChannel(notifications.getNotification(9991).channelId)
        assertTrue(channel.sound.toString().endsWith("/" + R.raw.elite_bell))
        assertEquals(listOf(0L, 200, 150, 200), channel.vibrationPattern.toList())
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
    }

    @Test
    fun invalidInputSchedulesNothing() {
        assertFalse(bridge.scheduleReminder(1, 8, 60, 127, "T", "x"))
        assertFalse(bridge.scheduleReminder(1, 8, 0, 0, "T", "x"))
        assertFalse(bridge.scheduleAt(1, ShadowSystem.currentTimeMillis() - 1.0, "T", "x"))
        assertFalse(bridge.schedule("{not json"))
        assertFalse(bridge.schedule("""[{"id":1,"at":${ShadowSystem.currentTimeMillis() + 60_000},"title":"T","text":"x"},{"id":2,"title":"T"}]"""))
        assertEquals("[]", bridge.listReminders())
        assertEquals(0, alarms.scheduledAlarms.size)
        assertFalse(bridge.setProfiles("""{"p1":{"sound":"horn"}}"""))
        assertFalse(bridge.setProfiles("""{"p9":{"sound":"bell"}}"""))
        assertFalse(bridge.setProfiles("nope"))
    }

    @Test
    fun nothingIsPostedWithoutNotificationPermission() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        bridge.notifyNow("T", "x")
        assertEquals(0, notifications.size())
    }
}
