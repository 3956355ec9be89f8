/*
 * Alarms do not survive a reboot: after one, this sets the needs_reschedule flag that
 * SelraTorNotifications.configure reads.
 */
package io.selrator.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootCompletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        context.getSharedPreferences("selrator_notifications", Context.MODE_PRIVATE)
            .edit().putBoolean("needs_reschedule", true).apply()
    }
}
