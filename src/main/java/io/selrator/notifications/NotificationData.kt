/*
 * A push notification as the foreground handler sees it before it is shown.
 */
package io.selrator.notifications

data class NotificationData(
    val id: String,
    val title: String,
    val body: String,
    val imageUrl: String?,
    val data: Map<String, String>,
    val groupKey: String?
)
