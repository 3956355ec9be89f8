/*
 * Holds the app's optional callbacks for foreground display decisions and for notification clicks,
 * plus helpers that cancel posted notifications through NotificationManager, with optional
 * logging. The internal entry points read the current handler at call time, so setting or
 * resetting a handler only affects later notifications. String identifiers are cancelled through
 * their hashCode, which matches the ID that NotificationDisplayHelper posts with.
 */
package io.selrator.notifications

import android.content.Context

/**
 * Handler for notifications when the app is in the foreground.
 *
 * Provides options for handling notifications while the user is in the app:
 * - Custom handler: Let the app decide whether to show the notification
 * - Default behavior: the notification is shown by default
 */
class NotificationForegroundHandler internal constructor(
    private val context: Context
) {

    /**
     * Decision for how to handle in-foreground notifications.
     */
    enum class DisplayDecision {
        /** Show the notification normally */
        DISPLAY,

        /** Suppress the notification entirely */
        SUPPRESS
    }

    /**
     * Handler for deciding whether to display notifications in foreground.
     */
    fun interface ForegroundHandler {
        /**
         * The decision comes back through completion rather than as a return value, so an
         * implementation can answer asynchronously; handleForegroundNotification turns whatever it
         * reports into a boolean.
         */
        fun onWillDisplay(notification: NotificationData, completion: (DisplayDecision) -> Unit)
    }

    /**
     * Handler for when a notification is clicked.
     */
    fun interface ClickHandler {
        fun onClick(result: NotificationClickResult)
    }

    /**
     * Both handlers start as null, which means the default behaviour: display every notification
     * and ignore clicks. This holds until a setter is called, and reset restores it.
     */
    private var foregroundHandler: ForegroundHandler? = null
    private var clickHandler: ClickHandler? = null
    /**
     * Only controls the println output of the removal methods; it is set through configure.
     */
    private var enableLogging = false

    /**
     * Configure handler with logging settings.
     */
    fun configure(enableLogging: Boolean) {
        this.enableLogging = enableLogging
    }

    /**
     * Set a handler to be called when a notification is about to be shown while in foreground.
     *
     * @param handler Handler that decides whether to display the notification
     */
    fun setNotificationWillShowInForegroundHandler(handler: ForegroundHandler) {
        this.foregroundHandler = handler
    }

    /**
     * Set a handler to be called when a notification is clicked.
     *
     * @param handler Handler that processes the click
     */
    fun setClickHandler(handler: ClickHandler) {
        this.clickHandler = handler
    }

    /**
     * Internal method called when a notification arrives while the app is in the foreground.
     */
    internal fun handleForegroundNotification(notification: NotificationData, completion: (Boolean) -> Unit) {
        // Read once into a local, so the null check and the call use the same handler.
        val handler = foregroundHandler

        // Without a handler, completion(true) is called synchronously. With a handler, true is
        // passed only for DISPLAY, so SUPPRESS yields false.
        if (handler == null) {
            // No handler set - default to displaying
            completion(true)
        } else {
            // Delegate to consumer
            handler.onWillDisplay(notification) { decision ->
                completion(decision == DisplayDecision.DISPLAY)
            }
        }
    }

    /**
     * Internal method called when notification is clicked.
     */
    internal fun handleClick(result: NotificationClickResult) {
        // If no click handler is registered, the click result is dropped silently.
        clickHandler?.onClick(result)
    }

    /**
     * Clear all delivered notifications.
     */
    fun clearAll() {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE)
            as android.app.NotificationManager
        // cancelAll removes every notification this app has posted, not just those created through
        // NotificationDisplayHelper.
        notificationManager.cancelAll()
        if (enableLogging) {
            println("[SelraTor NotificationForeground] Cleared all delivered notifications")
        }
    }

    /**
     * Remove a specific notification by ID.
     *
     * @param id Android notification ID
     */
    fun removeNotification(id: Int) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE)
            as android.app.NotificationManager
        // Cancelling an ID that has no active notification has no effect.
        notificationManager.cancel(id)
        if (enableLogging) {
            println("[SelraTor NotificationForeground] Removed notification: $id")
        }
    }

    /**
     * Remove a notification by identifier string.
     *
     * @param id Notification identifier
     */
    fun removeNotification(id: String) {
        // Notification IDs are hashed from identifiers
        removeNotification(id.hashCode())
    }

    /**
     * Remove grouped notifications.
     *
     * @param groupKey Group identifier
     */
    fun removeGroupedNotifications(groupKey: String) {
        // activeNotifications exists only from API 23 (M), so on older devices this method does
        // nothing and logs nothing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE)
                as android.app.NotificationManager

            // Get all active notifications that belong to this group
            val activeNotifications = notificationManager.activeNotifications
            // The count is used only for the log line and is 0 when no active notification carries
            // groupKey. Notifications without a group never match, because groupKey is non-null.
            var removed = 0
            activeNotifications
                .filter { it.notification.group == groupKey }
                .forEach { sbn ->
                    notificationManager.cancel(sbn.id)
                    removed++
                }

            if (enableLogging) {
                println("[SelraTor NotificationForeground] Removed $removed notifications for group '$groupKey'")
            }
        }
    }

    /**
     * Reset handlers.
     */
    fun reset() {
        // The logging setting is kept; only the two handlers go back to their defaults.
        foregroundHandler = null
        clickHandler = null
    }
}
