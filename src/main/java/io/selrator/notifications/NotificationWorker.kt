/*
 * Runs as a WorkManager coroutine job that reads a notification's id, title, body and channel from
 * its input data and passes them, with any of four optional extra keys, to
 * NotificationDisplayHelper for display. A missing id, title or body fails the work at once, and
 * any exception thrown while displaying is caught, logged if enabled, and also reported as
 * failure.
 */
package io.selrator.notifications

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/**
 * WorkManager worker for displaying local notifications.
 */
class NotificationWorker(
    private val context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        const val KEY_ID = "notification_id"
        const val KEY_TITLE = "title"
        const val KEY_BODY = "body"
        const val KEY_CHANNEL_ID = "channel_id"
    }

    override suspend fun doWork(): Result {
        // Result.failure() marks the work as permanently failed, so WorkManager does not retry it.
        val id = inputData.getString(KEY_ID) ?: return Result.failure()
        val title = inputData.getString(KEY_TITLE) ?: return Result.failure()
        val body = inputData.getString(KEY_BODY) ?: return Result.failure()
        // Only the channel has a fallback: a missing channel id uses this default instead of
        // failing the work.
        val channelId = inputData.getString(KEY_CHANNEL_ID) ?: NotificationScheduler.CHANNEL_ID_TRIAL

        try {
            // Extract any additional data
            val data = mutableMapOf<String, String>()
            // Each extra key is copied only when present, so the map may be empty, and no other
            // input keys are forwarded.
            inputData.getString("subscription_id")?.let { data["subscription_id"] = it }
            inputData.getString("notification_type")?.let { data["notification_type"] = it }
            inputData.getString("day_of_trial")?.let { data["day_of_trial"] = it }
            inputData.getString("placement_id")?.let { data["placement_id"] = it }

            NotificationDisplayHelper.showNotification(
                context,
                id,
                title,
                body,
                channelId,
                data
            )

            return Result.success()
        } catch (e: Exception) {
            if (SelraTorNotifications.enableLogging) {
                println("[SelraTor NotificationWorker] Failed to show notification: ${e.message}")
            }
            return Result.failure()
        }
    }
}
