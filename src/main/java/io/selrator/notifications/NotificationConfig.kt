/*
 * Title, body and day offset of one reminder. The factories build the text from the product name,
 * the day count and, for renewals, the price when one is known. Expiry reminders keep their
 * offset in daysBeforeRenewal, which NotificationScheduler.scheduleExpiryNotification reads.
 */
package io.selrator.notifications

data class NotificationConfig(
    val title: String,
    val body: String,
    val dayOfTrial: Int = 0,
    val daysBeforeRenewal: Int = 0
) {
    companion object {
        fun trialReminder(day: Int, productName: String) = NotificationConfig(
            title = "Your $productName trial",
            body = "You are on day $day of your free $productName trial.",
            dayOfTrial = day
        )

        fun renewalReminder(daysBefore: Int, productName: String, price: String?) = NotificationConfig(
            title = "$productName renews soon",
            body = "Your $productName subscription renews in ${days(daysBefore)}" +
                (price?.let { " for $it" } ?: "") + ".",
            daysBeforeRenewal = daysBefore
        )

        fun expiryReminder(daysBefore: Int, productName: String) = NotificationConfig(
            title = "$productName expires soon",
            body = "Your $productName access ends in ${days(daysBefore)}.",
            daysBeforeRenewal = daysBefore
        )

        private fun days(count: Int) = if (count == 1) "1 day" else "$count days"
    }
}
