/*
 * Schedules local reminder notifications for subscription trials, upcoming renewals and expiries,
 * always at 10:00 local time on a day derived from the subscription's dates. The three public
 * schedule methods run on the IO dispatcher and compute a trigger time. Each builds an id such as
 * "renewal_<subscriptionId>_day3" and hands everything to one private path. That path uses an
 * exact alarm broadcast to NotificationReceiver when exact alarms are allowed, and otherwise a
 * delayed WorkManager job for NotificationWorker. Every success is recorded in SharedPreferences
 * as "scheduled_<id>" mapped to its trigger time, and those entries drive cancellation by
 * subscription and the pending-id list.
 */
package io.selrator.notifications

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Handles scheduling notifications for trial, renewal and expiry reminders.
 * Uses AlarmManager for exact timing and WorkManager as fallback.
 */
class NotificationScheduler(
    private val context: Context,
) {
    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Holds one Long per scheduled reminder under "scheduled_<id>"; entries are added only after a
     * successful schedule and removed only by cancelNotification.
     */
    private val prefs = context.getSharedPreferences("selrator_notifications", Context.MODE_PRIVATE)

    /**
     * Runs on every construction so the channels exist before any notification is posted on
     * Android O and later.
     */
    init {
        createNotificationChannels()
    }

    /**
     * Schedule a trial reminder notification.
     *
     * @param subscription The trial subscription
     * @param config Notification configuration
     * @return True if scheduled successfully
     */
    suspend fun scheduleTrialNotification(
        subscription: SubscriptionInfo,
        config: NotificationConfig,
    ): Boolean =
        withContext(Dispatchers.IO) {
            // Any Exception, including ones from system services, is logged and turned into false,
            // so callers never see a throw from scheduling.
            try {
                // Non-trial subscriptions return false without touching alarms, jobs or prefs.
                if (!subscription.isTrial) {
                    logDebug("Subscription is not a trial, skipping")
                    return@withContext false
                }

                val expiresAt = subscription.expiresAt
                // A missing expiry date is treated like a past one: nothing to remind about.
                if (expiresAt == null || expiresAt.before(Date())) {
                    logDebug("Subscription already expired, skipping")
                    return@withContext false
                }

                val notificationTime = calculateNotificationTime(subscription, config.dayOfTrial)
                // Snapping can pull a future time into the past. For example, a target of today at
                // 15:00 becomes today at 10:00, which is already gone by the afternoon, so it is
                // skipped here.
                if (notificationTime <= System.currentTimeMillis()) {
                    logDebug("Notification time already passed, skipping")
                    return@withContext false
                }

                // The day is part of the id, so several trial reminders for one subscription
                // coexist, while rescheduling the same day reuses the id and replaces the earlier
                // alarm.
                val notificationId = "trial_${subscription.id}_day${config.dayOfTrial}"
                val scheduled =
                    scheduleNotification(
                        id = notificationId,
                        title = config.title,
                        body = config.body,
                        triggerAtMillis = notificationTime,
                        channelId = CHANNEL_ID_TRIAL,
                        data =
                            mapOf(
                                "subscription_id" to subscription.id,
                                "notification_type" to "trial_reminder",
                                "day_of_trial" to config.dayOfTrial.toString(),
                            ),
                    )

                if (scheduled) {
                    // Written asynchronously with apply; the stored value is the trigger time, not
                    // the scheduling time.
                    prefs.edit().putLong("$PREFS_SCHEDULED_PREFIX$notificationId", notificationTime).apply()
                    logDebug("Trial notification scheduled for ${Date(notificationTime)}")
                }

                scheduled
            } catch (e: Exception) {
                logError("Failed to schedule trial notification", e)
                false
            }
        }

    /**
     * Schedule a renewal notification.
     *
     * @param subscription The active subscription
     * @param config Notification configuration
     * @return True if scheduled successfully
     */
    suspend fun scheduleRenewalNotification(
        subscription: SubscriptionInfo,
        config: NotificationConfig,
    ): Boolean =
        withContext(Dispatchers.IO) {
            try {
                val renewsAt = subscription.renewsAt
                if (renewsAt == null || renewsAt.before(Date())) {
                    logDebug("No renewal date or already renewed, skipping")
                    return@withContext false
                }

                // A fixed 24-hour day; calendar days are not counted, so the hour may shift across
                // a daylight-saving change before snapping resets it.
                val millisPerDay = 24 * 60 * 60 * 1000L
                // Example: renewsAt on day D at 15:00 with daysBeforeRenewal 3 gives D-3 at 15:00,
                // which snapTo10AM turns into D-3 at 10:00.
                val rawTime = renewsAt.time - (config.daysBeforeRenewal * millisPerDay)
                val notificationTime = snapTo10AM(rawTime)

                // Also covers offsets so large, or renewals so close, that the reminder day is
                // today after 10:00 or earlier.
                if (notificationTime <= System.currentTimeMillis()) {
                    logDebug("Notification time already passed, skipping")
                    return@withContext false
                }

                // Keyed by subscription and offset, so distinct offsets give distinct reminders.
                val notificationId = "renewal_${subscription.id}_day${config.daysBeforeRenewal}"
                val scheduled =
                    scheduleNotification(
                        id = notificationId,
                        title = config.title,
                        body = config.body,
                        triggerAtMillis = notificationTime,
                        channelId = CHANNEL_ID_RENEWAL,
                        data =
                            mapOf(
                                "subscription_id" to subscription.id,
                                "notification_type" to "renewal_reminder",
                                "days_before_renewal" to config.daysBeforeRenewal.toString(),
                            ),
                    )

                if (scheduled) {
                    prefs.edit().putLong("$PREFS_SCHEDULED_PREFIX$notificationId", notificationTime).apply()
                }

                scheduled
            } catch (e: Exception) {
                logError("Failed to schedule renewal notification", e)
                false
            }
        }

    /**
     * Schedule an expiry notification.
     *
     * @param subscription The subscription with an expiry date
     * @param config Notification configuration
     * @return True if scheduled successfully
     */
    suspend fun scheduleExpiryNotification(
        subscription: SubscriptionInfo,
        config: NotificationConfig,
    ): Boolean =
        withContext(Dispatchers.IO) {
            try {
                val expiresAt = subscription.expiresAt
                if (expiresAt == null || expiresAt.before(Date())) {
                    logDebug("No expires_at or already expired, skipping")
                    return@withContext false
                }

                val millisPerDay = 24 * 60 * 60 * 1000L
                // The offset before expiry is read from config.daysBeforeRenewal; the same number
                // goes into the id suffix and the "days_before_expiry" extra.
                val rawTime = expiresAt.time - (config.daysBeforeRenewal * millisPerDay)
                val notificationTime = snapTo10AM(rawTime)

                if (notificationTime <= System.currentTimeMillis()) {
                    logDebug("Notification time already passed, skipping")
                    return@withContext false
                }

                val notificationId = "expiry_${subscription.id}_day${config.daysBeforeRenewal}"
                val scheduled =
                    scheduleNotification(
                        id = notificationId,
                        title = config.title,
                        body = config.body,
                        triggerAtMillis = notificationTime,
                        channelId = CHANNEL_ID_EXPIRY,
                        data =
                            mapOf(
                                "subscription_id" to subscription.id,
                                "notification_type" to "expiry_reminder",
                                "days_before_expiry" to config.daysBeforeRenewal.toString(),
                            ),
                    )

                if (scheduled) {
                    prefs.edit().putLong("$PREFS_SCHEDULED_PREFIX$notificationId", notificationTime).apply()
                }

                scheduled
            } catch (e: Exception) {
                logError("Failed to schedule expiry notification", e)
                false
            }
        }

    /**
     * Schedule a notification at a specific time.
     */
    private fun scheduleNotification(
        id: String,
        title: String,
        body: String,
        triggerAtMillis: Long,
        channelId: String,
        data: Map<String, String>,
    ): Boolean {
        // Every field travels as a string extra so the receiver can build the notification without
        // looking anything up.
        val intent =
            Intent(context, NotificationReceiver::class.java).apply {
                action = NotificationReceiver.ACTION_SHOW_NOTIFICATION
                putExtra(NotificationReceiver.EXTRA_NOTIFICATION_ID, id)
                putExtra(NotificationReceiver.EXTRA_TITLE, title)
                putExtra(NotificationReceiver.EXTRA_BODY, body)
                putExtra(NotificationReceiver.EXTRA_CHANNEL_ID, channelId)
                data.forEach { (key, value) -> putExtra(key, value) }
            }

        // The request code is id.hashCode(). Extras are not part of PendingIntent matching, so
        // FLAG_UPDATE_CURRENT swaps in the new extras for an existing match with the same code.
        // FLAG_IMMUTABLE is required when targeting Android 12 and later.
        val pendingIntent =
            PendingIntent.getBroadcast(
                context,
                id.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        // Try exact alarm first, fall back to WorkManager if permission not granted
        return if (canScheduleExactAlarms()) {
            scheduleWithAlarmManager(triggerAtMillis, pendingIntent)
        } else {
            scheduleWithWorkManager(id, title, body, channelId, triggerAtMillis, data)
        }
    }

    /**
     * Only Android 12 (S) and later gate exact alarms behind a user-revocable permission; older
     * versions always allow them.
     */
    private fun canScheduleExactAlarms(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            alarmManager.canScheduleExactAlarms()
        } else {
            true
        }

    private fun scheduleWithAlarmManager(
        triggerAtMillis: Long,
        pendingIntent: PendingIntent,
    ): Boolean =
        try {
            // On M and later, setExactAndAllowWhileIdle lets the alarm fire during Doze; plain
            // setExact may be deferred there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAtMillis,
                    pendingIntent,
                )
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
            }
            true
        } catch (e: SecurityException) {
            logError("SecurityException scheduling alarm", e)
            false
        }

    private fun scheduleWithWorkManager(
        id: String,
        title: String,
        body: String,
        channelId: String,
        triggerAtMillis: Long,
        data: Map<String, String>,
    ): Boolean {
        // Recomputed because time has passed since the caller's check; a non-positive delay means
        // the moment is gone.
        val delay = triggerAtMillis - System.currentTimeMillis()
        if (delay <= 0) return false

        // Carries the same keys as the alarm intent's extras, so the worker receives the same
        // payload as the receiver.
        val inputData =
            Data
                .Builder()
                .putString(NotificationWorker.KEY_ID, id)
                .putString(NotificationWorker.KEY_TITLE, title)
                .putString(NotificationWorker.KEY_BODY, body)
                .putString(NotificationWorker.KEY_CHANNEL_ID, channelId)
                .apply { data.forEach { (key, value) -> putString(key, value) } }
                .build()

        // WorkManager delays are not exact and may be deferred by the system, so this path can
        // fire later than triggerAtMillis.
        val workRequest =
            OneTimeWorkRequestBuilder<NotificationWorker>()
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .setInputData(inputData)
                .addTag("selrator_notification_$id")
                .build()

        // Unique by id, so scheduling the same reminder again replaces the earlier job.
        WorkManager.getInstance(context).enqueueUniqueWork("selrator_notification_$id", ExistingWorkPolicy.REPLACE, workRequest)
        logDebug("Scheduled notification with WorkManager (delay: ${delay}ms)")
        return true
    }

    /**
     * Cancel a specific scheduled notification.
     */
    fun cancelNotification(id: String) {
        // Only component and action are set; since extras don't affect matching, this equals the
        // intent built in scheduleNotification for the same id.
        val intent =
            Intent(context, NotificationReceiver::class.java).apply {
                action = NotificationReceiver.ACTION_SHOW_NOTIFICATION
            }
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so cancelling never
        // creates one.
        val pendingIntent =
            PendingIntent.getBroadcast(
                context,
                id.hashCode(),
                intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
            )

        if (pendingIntent != null) {
            // Removes the pending alarm, then cancels the PendingIntent itself so a later
            // FLAG_NO_CREATE lookup no longer finds it.
            alarmManager.cancel(pendingIntent)
            pendingIntent.cancel()
        }

        // Also cancel WorkManager job
        WorkManager.getInstance(context).cancelAllWorkByTag("selrator_notification_$id")

        // Done even when nothing was found, so the prefs never keep an id that has just been
        // cancelled.
        prefs.edit().remove("$PREFS_SCHEDULED_PREFIX$id").apply()
        logDebug("Cancelled notification: $id")
    }

    /**
     * Cancel all notifications for a specific subscription.
     */
    fun cancelAllForSubscription(subscriptionId: String) {
        // Find all scheduled notifications for this subscription from prefs
        val toCancel =
            prefs.all.keys
                .filter {
                    // The trailing underscore keeps subscription "12" from matching keys of
                    // subscription "123".
                    it.startsWith("${PREFS_SCHEDULED_PREFIX}trial_${subscriptionId}_") ||
                        it.startsWith("${PREFS_SCHEDULED_PREFIX}renewal_${subscriptionId}_") ||
                        it.startsWith("${PREFS_SCHEDULED_PREFIX}expiry_${subscriptionId}_")
                }.map { it.removePrefix(PREFS_SCHEDULED_PREFIX) }

        // Each call also clears the pref entry, so iterating a precomputed list avoids reading
        // prefs while they change.
        toCancel.forEach { cancelNotification(it) }

        // Also try to cancel trial IDs for days 1 to 14 that were not found in prefs
        for (day in 1..14) {
            // For ids with no pref entry this still cancels any matching alarm or tagged job. With
            // nothing to find, FLAG_NO_CREATE yields null, the tag cancel matches nothing and the
            // pref removal is a no-op.
            val trialId = "trial_${subscriptionId}_day$day"
            if (trialId !in toCancel) {
                cancelNotification(trialId)
            }
        }

        // The count reports only ids found in prefs, not the fourteen extra trial attempts.
        logDebug("Cancelled all notifications for subscription: $subscriptionId (found ${toCancel.size} scheduled)")
    }

    /**
     * Get all scheduled notification IDs.
     */
    fun getPendingNotificationIds(): List<String> =
        prefs.all.keys
            .filter { it.startsWith(PREFS_SCHEDULED_PREFIX) }
            .map { it.removePrefix(PREFS_SCHEDULED_PREFIX) }

    /**
     * Calculate the notification time based on subscription trial start and day of trial.
     */
    private fun calculateNotificationTime(
        subscription: SubscriptionInfo,
        dayOfTrial: Int,
    ): Long {
        // With no trial start date, the current time is the starting point, so day N counts from
        // the moment of the call.
        val trialStartTime = subscription.trialStartedAt?.time ?: System.currentTimeMillis()
        val millisPerDay = 24 * 60 * 60 * 1000L
        // Example: a trial started on day D at 18:00 with dayOfTrial 3 gives D+3 at 18:00, which
        // becomes D+3 at 10:00.
        val targetTime = trialStartTime + (dayOfTrial * millisPerDay)

        return snapTo10AM(targetTime)
    }

    /**
     * Snap a timestamp to 10:00 AM local time on the same day.
     */
    private fun snapTo10AM(millis: Long): Long {
        // Uses the device's default time zone, so 10:00 is local wall-clock time and depends on
        // the zone at scheduling time.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = millis
        // Only the time fields change, so the date stays the same; 23:30 moves back to 10:00 and
        // 02:00 moves forward to 10:00 that day.
        calendar.set(Calendar.HOUR_OF_DAY, 10)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    /**
     * Create notification channels for Android O+.
     */
    private fun createNotificationChannels() {
        // Channels exist only from Android O; older versions post without one and ignore channel
        // ids.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // High importance lets trial and expiry reminders appear as heads-up alerts; renewals
            // use default importance.
            val trialChannel =
                NotificationChannel(
                    CHANNEL_ID_TRIAL,
                    CHANNEL_NAME_TRIAL,
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "Reminders about your free trial"
                    enableVibration(true)
                }

            val renewalChannel =
                NotificationChannel(
                    CHANNEL_ID_RENEWAL,
                    CHANNEL_NAME_RENEWAL,
                    NotificationManager.IMPORTANCE_DEFAULT,
                ).apply {
                    description = "Reminders about subscription renewals"
                }

            val expiryChannel =
                NotificationChannel(
                    CHANNEL_ID_EXPIRY,
                    CHANNEL_NAME_EXPIRY,
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "Reminders about access that expires without auto-renewal"
                    enableVibration(true)
                }

            // Once a channel exists, the system keeps the user's settings for it on repeated
            // calls, so later changes to importance here do not reach installed users.
            notificationManager.createNotificationChannels(
                listOf(trialChannel, renewalChannel, expiryChannel),
            )
        }
    }

    /**
     * Debug output is printed only when SelraTorNotifications.enableLogging is set.
     */
    private fun logDebug(message: String) {
        if (SelraTorNotifications.enableLogging) {
            println("[SelraTor NotificationScheduler] $message")
        }
    }

    /**
     * Errors print regardless of the logging flag and include only the exception message, not the
     * stack trace.
     */
    private fun logError(
        message: String,
        e: Exception,
    ) {
        println("[SelraTor NotificationScheduler] ERROR: $message - ${e.message}")
    }

    /**
     * These channel ids are used both to create the channels and as the "channel_id" extra;
     * renaming one makes a new channel and leaves the old one with its user settings.
     */
    companion object {
        const val CHANNEL_ID_TRIAL = "selrator_trial_reminders"
        const val CHANNEL_ID_RENEWAL = "selrator_renewal_reminders"
        const val CHANNEL_ID_EXPIRY = "selrator_expiry_reminders"
        const val CHANNEL_NAME_TRIAL = "Trial Reminders"
        const val CHANNEL_NAME_RENEWAL = "Renewal Reminders"
        const val CHANNEL_NAME_EXPIRY = "Expiry Reminders"

        private const val PREFS_SCHEDULED_PREFIX = "scheduled_"
    }
}
