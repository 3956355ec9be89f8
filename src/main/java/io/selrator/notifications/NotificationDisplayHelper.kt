/*
 * Builds and posts one local notification for a string identifier, then records that it was
 * delivered. The identifier's hashCode is used both as the Android notification ID and as the
 * PendingIntent request code. The delivery record goes into the selrator_notifications preferences
 * under a key derived from the same identifier, and the step removes that identifier's scheduled
 * entry.
 */
package io.selrator.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

/**
 * Utility for displaying local notifications.
 *
 * NotificationReceiver delegates to this class after optional preflight
 * checks (such as entitlement validation) are completed.
 */
internal object NotificationDisplayHelper {

    /**
     * Display a local notification immediately.
     * Called by NotificationReceiver when an alarm fires.
     */
    fun showNotification(
        context: Context,
        id: String,
        title: String,
        body: String,
        channelId: String,
        extras: Map<String, String> = emptyMap()
    ) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // BigTextStyle repeats the body so the expanded notification shows the full text, while
        // setContentText supplies the collapsed one-line form; setAutoCancel dismisses the
        // notification once it is tapped.
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(getSmallIconRes(context))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)

        // Tapping the notification opens the app's launch activity with the extras attached.
        getLaunchIntent(context)?.let { intent ->
            extras.forEach { (key, value) ->
                intent.putExtra(key, value)
            }
            // The hashed request code gives each identifier its own PendingIntent, and
            // FLAG_UPDATE_CURRENT makes a repeat of the same identifier replace the earlier extras
            // instead of keeping stale ones. If the package has no launch activity, this block is
            // skipped and the notification has no tap action.
            val pendingIntent = PendingIntent.getActivity(
                context,
                id.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.setContentIntent(pendingIntent)
        }

        // Posting again with the same hashed ID replaces any notification already shown for this
        // identifier; NotificationForegroundHandler.removeNotification(String) cancels through the
        // same hash.
        notificationManager.notify(id.hashCode(), builder.build())

        // Track delivered notification
        trackNotificationDelivered(context, id)

        if (SelraTorNotifications.enableLogging) {
            println("[SelraTor NotificationDisplayHelper] Showed notification: $id")
        }
    }

    /**
     * Falls back to a system info icon when the application declares no icon (resource ID 0),
     * because a notification needs a small icon.
     */
    private fun getSmallIconRes(context: Context): Int {
        val appInfo = context.applicationInfo
        return if (appInfo.icon != 0) appInfo.icon else android.R.drawable.ic_dialog_info
    }

    /**
     * Returns null when the package has no launcher activity. NEW_TASK is needed to start an
     * activity from a non-activity context, and CLEAR_TOP clears the activities above an existing
     * instance.
     */
    private fun getLaunchIntent(context: Context): Intent? {
        return context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
    }

    /**
     * Stores the delivery time in epoch milliseconds and drops the scheduled key in a single edit;
     * apply commits asynchronously, so the receiver is not blocked on disk.
     */
    private fun trackNotificationDelivered(context: Context, notificationId: String) {
        val prefs = context.getSharedPreferences("selrator_notifications", Context.MODE_PRIVATE)
        prefs.edit()
            .putLong("delivered_$notificationId", System.currentTimeMillis())
            .remove("scheduled_$notificationId")
            .apply()
    }
}
