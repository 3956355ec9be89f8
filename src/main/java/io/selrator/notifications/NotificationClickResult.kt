/*
 * What a tapped notification, action button or carousel card carried in its launch intent.
 */
package io.selrator.notifications

data class NotificationClickResult(
    val notificationId: String,
    val actionId: String?,
    val carouselIndex: Int?,
    val deepLinkUrl: String?
)
