/*
 * Immutable snapshot given to observers, where a null id or token means it is not set.
 */
package io.selrator.notifications

data class PushSubscriptionState(
    val subscriptionId: String?,
    val token: String?,
    val optedIn: Boolean
)
