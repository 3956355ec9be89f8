/*
 * Receives a full state snapshot after every change to the id, token or opt-in flag.
 */
package io.selrator.notifications

/**
 * Notified when the push subscription state changes.
 */
interface PushSubscriptionObserver {
    fun onSubscriptionChanged(state: PushSubscriptionState)
}
