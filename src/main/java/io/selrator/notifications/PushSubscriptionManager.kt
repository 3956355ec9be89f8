/*
 * Tracks a user's push opt-in flag, token, subscription id and notification permission, and
 * broadcasts changes to two separate observer lists. On Android 13 and later, opting in either
 * succeeds at once when POST_NOTIFICATIONS is already granted or launches the system prompt. After
 * the prompt, the host activity must pass the outcome to handlePermissionResult. Every change to
 * id, token or opt-in builds a new PushSubscriptionState for subscription observers, while
 * refreshPermissionStatus rechecks the permission and informs permission observers. configure
 * should run first so that logging and the initial permission status are set.
 */
package io.selrator.notifications

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.service.notification.StatusBarNotification
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class PushSubscriptionManager(private val context: Context) {

    enum class PermissionStatus {
        AUTHORIZED,
        DENIED,
        NOT_DETERMINED,
    }

    /**
     * Setters are private, so these fields change only through the methods below, and all of them
     * except reset notify subscription observers.
     */
    var subscriptionId: String? = null
        private set
    var token: String? = null
        private set
    var optedIn: Boolean = false
        private set
    var permissionStatus: PermissionStatus = PermissionStatus.NOT_DETERMINED
        private set

    private val subscriptionObservers = mutableListOf<PushSubscriptionObserver>()
    private val permissionObservers = mutableListOf<PermissionObserver>()

    /**
     * Stays off until configure is called, and controls every println in this class.
     */
    private var enableLogging = false

    companion object {
        /**
         * Passed to requestPermissions so the host can match this request in
         * onRequestPermissionsResult.
         */
        const val PERMISSION_REQUEST_CODE = 9147
    }

    fun configure(enableLogging: Boolean) {
        this.enableLogging = enableLogging
        refreshPermissionStatus()
    }

    // ---- Opt In ----

    fun optIn(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val alreadyGranted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

            // refreshPermissionStatus runs before the subscription notification, so permission
            // observers see AUTHORIZED before subscription observers see optedIn set to true.
            if (alreadyGranted) {
                optedIn = true
                refreshPermissionStatus()
                notifySubscriptionObservers()
                if (enableLogging) println("[SelraTor PushSubscription] Opted in (already authorized)")
            } else {
                // No state changes on this path: optedIn keeps its old value until
                // handlePermissionResult is called with the user's answer.
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    PERMISSION_REQUEST_CODE
                )
                // Result is async — caller must forward onRequestPermissionsResult
                if (enableLogging) println("[SelraTor PushSubscription] Requesting POST_NOTIFICATIONS permission")
            }
        } else {
            // Pre-Android 13: no runtime notification permission
            optedIn = true
            refreshPermissionStatus()
            notifySubscriptionObservers()
            if (enableLogging) println("[SelraTor PushSubscription] Opted in (pre-API 33)")
        }
    }

    /**
     * Call this from your Activity's onRequestPermissionsResult
     * to forward permission results back to SelraTor.
     */
    fun handlePermissionResult(granted: Boolean) {
        // optedIn follows the grant directly, so a denial also clears an earlier opt-in.
        optedIn = granted
        refreshPermissionStatus()
        notifySubscriptionObservers()
        if (enableLogging) println("[SelraTor PushSubscription] Permission result: ${if (granted) "granted" else "denied"}")
    }

    // ---- Opt Out ----

    fun optOut() {
        // Only the opt-in flag is cleared. Token, subscription id and permission status are kept,
        // and permission observers are not called.
        optedIn = false
        notifySubscriptionObservers()
        if (enableLogging) println("[SelraTor PushSubscription] Opted out")
    }

    // ---- Token ----

    fun updateToken(tokenString: String) {
        // The opt-in flag is left as it is, and only the first eight characters appear in the log.
        token = tokenString
        notifySubscriptionObservers()
        if (enableLogging) println("[SelraTor PushSubscription] Token updated: ${tokenString.take(8)}...")
    }

    fun setSubscriptionId(id: String) {
        subscriptionId = id
        notifySubscriptionObservers()
    }

    // ---- Permission ----

    fun canRequestPermission(activity: Activity): Boolean {
        // On API 33 and later this returns true whenever the permission is not currently granted,
        // including after the user has already denied it.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Can request while the permission is not granted
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        } else {
            false // No runtime permission to request pre-Android 13
        }
    }

    fun refreshPermissionStatus() {
        permissionStatus = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Any result other than granted maps to DENIED, so NOT_DETERMINED appears only as the
            // initial value or after reset.
            when (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)) {
                PackageManager.PERMISSION_GRANTED -> PermissionStatus.AUTHORIZED
                PackageManager.PERMISSION_DENIED -> PermissionStatus.DENIED
                else -> PermissionStatus.DENIED
            }
        } else {
            // No runtime permission before API 33, treated as authorized
            PermissionStatus.AUTHORIZED
        }

        // Permission observers are called on every refresh, even when the status has not changed.
        permissionObservers.forEach { it.onPermissionChanged(permissionStatus) }
    }

    // ---- Active Notifications ----

    fun getActiveNotifications(): List<StatusBarNotification> {
        // activeNotifications requires API 23, so older devices get an empty list. The list holds
        // only notifications posted by this app.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.activeNotifications.toList()
        } else {
            emptyList()
        }
    }

    // ---- Observers ----

    fun addObserver(observer: PushSubscriptionObserver) {
        subscriptionObservers.add(observer)
    }

    fun removeObserver(observer: PushSubscriptionObserver) {
        subscriptionObservers.remove(observer)
    }

    fun addPermissionObserver(observer: PermissionObserver) {
        permissionObservers.add(observer)
    }

    fun removePermissionObserver(observer: PermissionObserver) {
        permissionObservers.remove(observer)
    }

    /**
     * A new immutable snapshot is built on each call, so observers cannot change the manager's
     * fields through it.
     */
    private fun notifySubscriptionObservers() {
        val state = PushSubscriptionState(
            subscriptionId = subscriptionId,
            token = token,
            optedIn = optedIn
        )
        subscriptionObservers.forEach { it.onSubscriptionChanged(state) }
    }

    /**
     * Observers are cleared as well, so callers must register them again. No observer is told
     * about the reset itself.
     */
    fun reset() {
        subscriptionId = null
        token = null
        optedIn = false
        permissionStatus = PermissionStatus.NOT_DETERMINED
        subscriptionObservers.clear()
        permissionObservers.clear()
    }
}
