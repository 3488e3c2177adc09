package com.torritix.runtime

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Single receiver for the whole reminder system: exact alarm fire, the
 * done/snooze notification actions, and re-arming after power events
 * (reboot,
 * wall-clock / timezone changes, package replaced) or the exact-alarm
 * permission state changing.
 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED ->
                Reminders.rearmAll(context)
            "com.torritix.runtime.DONE", "com.torritix.runtime.SNOOZE" ->
                Reminders.handleAction(context, intent)
            else -> Reminders.idFrom(intent).takeIf { it >= 0 }?.let {
                Reminders.fire(context, it)
            }
        }
    }
}
