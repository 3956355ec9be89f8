/*
 * Receives the show-notification broadcast, reads the identifier, title, body and optional channel
 * and payload strings, and passes them to NotificationDisplayHelper. When a subscription ID is
 * present and SelraTor is configured, it first blocks on a forced customer-info refresh. It drops
 * the notification only if the refreshed info lists neither that subscription nor any active
 * entitlement; every other outcome lets the notification through.
 */
package io.selrator.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import io.selrator.core.SelraTor

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * BroadcastReceiver for scheduled notification alarms.
 *
 * When an AlarmManager alarm fires, this receiver displays the notification.
 * If a subscription ID is included in the intent extras and the Core SDK is
 * configured, the receiver refreshes customer info and verifies that it still
 * lists that subscription as active or has an active entitlement. If not, the
 * notification is suppressed.
 */
class NotificationReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Senders must use this action and these extra keys: onReceive ignores any other action
         * and reads values only under these names.
         */
        const val ACTION_SHOW_NOTIFICATION = "io.selrator.ACTION_SHOW_NOTIFICATION"
        const val EXTRA_NOTIFICATION_ID = "notification_id"
        const val EXTRA_TITLE = "title"
        const val EXTRA_BODY = "body"
        const val EXTRA_CHANNEL_ID = "channel_id"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_SHOW_NOTIFICATION) return

        // A missing ID, title or body ends the broadcast without showing anything; only the
        // channel has a fallback, selrator_trial_reminders.
        val notificationId = intent.getStringExtra(EXTRA_NOTIFICATION_ID) ?: return
        val title = intent.getStringExtra(EXTRA_TITLE) ?: return
        val body = intent.getStringExtra(EXTRA_BODY) ?: return
        val channelId = intent.getStringExtra(EXTRA_CHANNEL_ID) ?: NotificationScheduler.CHANNEL_ID_TRIAL

        // Extract extra payload from intent for click tracking and entitlement check
        val extras = mutableMapOf<String, String>()
        // Only these four string keys are copied, and they become extras on the launch intent that
        // runs when the notification is tapped.
        intent.getStringExtra("subscription_id")?.let { extras["subscription_id"] = it }
        intent.getStringExtra("notification_type")?.let { extras["notification_type"] = it }
        intent.getStringExtra("day_of_trial")?.let { extras["day_of_trial"] = it }
        intent.getStringExtra("placement_id")?.let { extras["placement_id"] = it }
        // A subscription_id that is absent or blank skips the entitlement check entirely.
        val subscriptionId = extras["subscription_id"]

        // --- Entitlement-aware suppression ---
        // If the Core SDK is configured and we know the subscription ID, refresh
        // customer info (bypassing cache) and verify the subscription is still active.
        if (!subscriptionId.isNullOrBlank() && SelraTor.isConfigured()) {
            // runBlocking holds the receiver's thread for up to the timeout. The check has to
            // finish inside onReceive, because the broadcast is over once onReceive returns.
            val stillEntitled = runBlocking {
                withTimeoutOrNull(3000L) {
                    try {
                        // Passing true forces a refresh instead of using cached data, and
                        // getOrNull turns a failed Result into null.
                        val info = SelraTor.getCustomerInfo(true).getOrNull()
                        if (info == null) {
                            // Couldn't refresh — allow the notification through
                            // rather than silently dropping it.
                            true
                        } else {
                            // Check 1: the activeSubscriptions list.
                            val hasActiveSubscription = info.activeSubscriptions.any { it == subscriptionId }

                            // Check 2: any active entitlement.
                            val hasActiveEntitlement = info.entitlements.any { it.isActive }

                            // For example, an expired subscription with no active entitlement
                            // gives false and the notification is suppressed. An active
                            // entitlement keeps it even when the subscription ID is not in
                            // activeSubscriptions.
                            hasActiveSubscription || hasActiveEntitlement
                        }
                    } catch (_: Throwable) {
                        // Fail open — show the notification rather than silently
                        // dropping it if we can't determine entitlement status.
                        true
                    }
                } ?: true // null from withTimeoutOrNull → 3 s timeout expired, fail open
            }

            // This is logged with Log.i whether or not SelraTorNotifications.enableLogging is set.
            if (!stillEntitled) {
                Log.i("SelraTorNotifications", "Skipping notification $notificationId — subscription $subscriptionId no longer entitled")
                return
            }
        }

        // Reached when the check is skipped, when it passes, or when it fails open.
        NotificationDisplayHelper.showNotification(context, notificationId, title, body, channelId, extras)
    }
}
