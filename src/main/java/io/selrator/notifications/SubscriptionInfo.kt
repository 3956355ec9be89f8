/*
 * Holds one subscription's product, trial and renewal details, built from a loosely typed map by
 * fromMap, and derives day counts and trial state from the stored dates against the current system
 * clock.
 */
package io.selrator.notifications

import java.util.Date

/**
 * Data class for subscription information
 */
data class SubscriptionInfo(
    val id: String,
    val productId: String,
    val productName: String,
    val isTrial: Boolean = false,
    val trialStartedAt: Date? = null,
    val expiresAt: Date? = null,
    val renewsAt: Date? = null,
    val isAutoRenewing: Boolean = true,
    val price: String? = null,
    val currency: String? = null
) {
    /** Calculate days remaining in trial */
    fun daysRemainingInTrial(): Int {
        // A non-trial subscription or a missing expiry date counts as zero days.
        if (!isTrial || expiresAt == null) return 0
        val diff = expiresAt.time - System.currentTimeMillis()
        // Long division truncates, so 36 hours left gives 1 day, and a past expiry gives a
        // negative count that is clamped to 0.
        return (diff / (1000 * 60 * 60 * 24)).toInt().coerceAtLeast(0)
    }

    /** Calculate days until renewal */
    fun daysUntilRenewal(): Int {
        // No renewal date yields 0; isAutoRenewing is not consulted here.
        val renewDate = renewsAt ?: return 0
        val diff = renewDate.time - System.currentTimeMillis()
        return (diff / (1000 * 60 * 60 * 24)).toInt().coerceAtLeast(0)
    }

    /** Check if trial is currently active */
    fun isTrialActive(): Boolean {
        return isTrial && expiresAt != null && expiresAt.after(Date())
    }

    companion object {
        fun fromMap(map: Map<String, Any?>): SubscriptionInfo {
            // Wrongly typed values fall back to defaults, and dates are read only from Long epoch
            // milliseconds, so an Int timestamp becomes null.
            return SubscriptionInfo(
                id = map["id"] as? String ?: "",
                productId = map["product_id"] as? String ?: "",
                productName = map["product_name"] as? String ?: "Premium",
                isTrial = map["is_trial"] as? Boolean ?: false,
                trialStartedAt = (map["trial_started_at"] as? Long)?.let { Date(it) },
                expiresAt = (map["expires_at"] as? Long)?.let { Date(it) },
                renewsAt = (map["renews_at"] as? Long)?.let { Date(it) },
                isAutoRenewing = map["is_auto_renewing"] as? Boolean ?: true,
                price = map["price"] as? String,
                currency = map["currency"] as? String
            )
        }
    }
}
