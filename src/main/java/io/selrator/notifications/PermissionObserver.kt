/*
 * Callback that receives the permission status every time PushSubscriptionManager refreshes it.
 */
package io.selrator.notifications

interface PermissionObserver {
    fun onPermissionChanged(status: PushSubscriptionManager.PermissionStatus)
}
