/*
 * Keeps the notification module's in-memory subscriber data (tags, aliases, emails, SMS numbers,
 * unique outcome names and the last opened notification) and gates most writes behind a consent
 * check. configure installs a fresh coroutine scope, copies the logging flag and registers the
 * singleton instance; onAllModulesReady then stores the event bus and subscribes to
 * purchase_completed. A purchase cancels that subscription's pending notifications and may
 * schedule a renewal or expiry reminder, depending on the matching package's product type.
 * Notification opens record the id that later outcome events carry as attribution. reset clears
 * all of this and cancels the scope.
 */
package io.selrator.notifications

import android.content.Context
import android.content.Intent
import io.selrator.core.SelraTor
import io.selrator.core.SelraTorConfig
import io.selrator.core.SelraTorEventBus
import io.selrator.core.SelraTorModule
import io.selrator.managers.ApiClient
import io.selrator.util.Redact
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * SelraTor Notifications Module.
 * Local notification scheduling, push subscriptions, and attribution.
 */
class SelraTorNotifications(private val context: Context) : SelraTorModule {

    /**
     * Name and version are fixed strings; configure prints the version when logging is on.
     */
    override val name = "Notifications"
    override val version = "2.1.0"

    /**
     * The three helpers are created lazily on first access and share the module's Context;
     * configure touches pushSubscription and foregroundHandler, so those two exist after it runs.
     */
    val scheduler: NotificationScheduler by lazy { NotificationScheduler(context) }
    val pushSubscription: PushSubscriptionManager by lazy { PushSubscriptionManager(context) }
    val foregroundHandler: NotificationForegroundHandler by lazy { NotificationForegroundHandler(context) }

    // Consent
    var consentRequired = false
        set(value) {
            // Each change is logged when module logging is on, so consent transitions show up in
            // the log.
            field = value
            if (enableLogging) println("[SelraTor Notifications] Consent required: $value")
        }
    var consentGiven = false
        set(value) {
            field = value
            if (enableLogging) println("[SelraTor Notifications] Consent given: $value")
        }
    /**
     * Consent gating: when consentRequired is false this is true whatever consentGiven says; only
     * required-and-not-given (true, false) yields false and blocks the guarded writes.
     */
    internal val hasConsent: Boolean get() = !consentRequired || consentGiven

    // Subscriber tracking
    private val tagMap = mutableMapOf<String, String>()
    /**
     * Tag, alias, email, SMS and outcome state is held only in memory; nothing here persists it,
     * and reset empties it.
     */
    private val aliasMap = mutableMapOf<String, String>()
    /**
     * Set by onNotificationOpened and attached to every later outcome as its attributed
     * notification until another open or reset.
     */
    private var lastNotificationId: String? = null
    /**
     * Names already sent through addUniqueOutcome; the set is cleared only by reset.
     */
    private val trackedUniqueOutcomes = mutableSetOf<String>()
    private val emailList = mutableListOf<String>()
    private val smsList = mutableListOf<String>()

    /**
     * Secret for verifying the signature of incoming push notification payloads.
     */
    @Volatile var notificationSigningSecret: String? = null

    /**
     * Null until onAllModulesReady, so outcome and open events emitted earlier are dropped by the
     * safe call.
     */
    private var eventBusRef: SelraTorEventBus? = null
    private var config: SelraTorConfig? = null
    /**
     * Runs on the main dispatcher under a SupervisorJob, so one failing scheduling coroutine does
     * not cancel the others.
     */
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    companion object {
        // Shared by every instance through the companion; configure overwrites it with the
        // config's flag.
        var enableLogging = false
            internal set

        // Volatile so a write from configure or reset is visible to other threads reading the
        // singleton.
        @Volatile
        internal var instance: SelraTorNotifications? = null
            private set

        fun getInstance(): SelraTorNotifications? = instance
    }

    // -- Tag Management --

    fun getTags(): Map<String, String> = tagMap.toMap()

    /**
     * A repeated key overwrites the previous value rather than adding a second entry.
     */
    fun addTag(key: String, value: String) {
        if (!hasConsent) {
            if (enableLogging) println("[SelraTor Notifications] Blocked addTag — consent not given")
            return
        }
        tagMap[key] = value
    }

    /**
     * Blocked silently when consent is missing, unlike addTag, which logs the refusal.
     */
    fun addTags(newTags: Map<String, String>) {
        if (!hasConsent) return
        tagMap.putAll(newTags)
    }

    /**
     * Removal is not gated by consent; an absent key is a no-op.
     */
    fun removeTag(key: String) {
        tagMap.remove(key)
    }

    fun removeTags(keys: List<String>) {
        keys.forEach { tagMap.remove(it) }
    }

    // -- Alias Management --

    fun getAliases(): Map<String, String> = aliasMap.toMap()

    /**
     * Same consent rule as addTag; the alias id is passed through Redact.userId before logging.
     */
    fun addAlias(label: String, id: String) {
        if (!hasConsent) {
            if (enableLogging) println("[SelraTor Notifications] Blocked addAlias — consent not given")
            return
        }
        aliasMap[label] = id
        if (enableLogging) println("[SelraTor Notifications] Alias added: $label = ${Redact.userId(id)}")
    }

    fun addAliases(newAliases: Map<String, String>) {
        if (!hasConsent) return
        aliasMap.putAll(newAliases)
    }

    fun removeAlias(label: String) {
        aliasMap.remove(label)
    }

    fun removeAliases(labels: List<String>) {
        labels.forEach { aliasMap.remove(it) }
    }

    // -- Outcome Tracking --

    fun addOutcome(name: String, value: Float? = null) {
        // A blocked outcome emits nothing and leaves lastNotificationId untouched.
        if (!hasConsent) {
            if (enableLogging) println("[SelraTor Notifications] Blocked addOutcome — consent not given")
            return
        }
        // Formats the current instant in UTC with a literal Z suffix, using Locale.US so digits
        // are not localised.
        val timestamp = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US).apply {
            timeZone = java.util.TimeZone.getTimeZone("UTC")
        }.format(Date())

        // attributed_notification_id is null when no notification has been opened since
        // construction or reset.
        val properties = mutableMapOf<String, Any?>(
            "outcome_name" to name,
            "attributed_notification_id" to lastNotificationId,
            "timestamp" to timestamp
        )
        // outcome_value is added only when a value is given, so the key is absent rather than null
        // otherwise.
        value?.let { properties["outcome_value"] = it }

        eventBusRef?.emit("outcome_tracked", properties)
        if (enableLogging) println("[SelraTor Notifications] Outcome tracked: $name (value: ${value ?: 0}, attributed to: ${lastNotificationId ?: "none"})")
    }

    /**
     * Deduplicates by name: once an outcome has been emitted with consent, a later call with the
     * same name returns before addOutcome, until reset clears the set.
     */
    fun addUniqueOutcome(name: String) {
        if (trackedUniqueOutcomes.contains(name)) {
            if (enableLogging) println("[SelraTor Notifications] Unique outcome '$name' already tracked")
            return
        }
        // Only an outcome that consent lets through is marked tracked.
        if (hasConsent) trackedUniqueOutcomes.add(name)
        addOutcome(name)
    }

    // -- Email/SMS --

    fun addEmail(email: String) {
        if (!hasConsent) return
        // Adding an address that is already listed is a no-op, so each email appears once.
        if (!emailList.contains(email)) emailList.add(email)
        if (enableLogging) println("[SelraTor Notifications] Email added: $email")
    }

    fun removeEmail(email: String) {
        emailList.remove(email)
    }

    fun addSms(number: String) {
        if (!hasConsent) return
        // Same dedup rule as emails: each number is stored once.
        if (!smsList.contains(number)) smsList.add(number)
        if (enableLogging) println("[SelraTor Notifications] SMS added: $number")
    }

    fun removeSms(number: String) {
        smsList.remove(number)
    }

    /**
     * Both getters return copies, so callers cannot mutate the internal lists.
     */
    fun getEmails(): List<String> = emailList.toList()
    fun getSmsNumbers(): List<String> = smsList.toList()

    // -- SelraTorModule lifecycle --

    override fun configure(config: SelraTorConfig) {
        // Cancelling first stops coroutines launched under an earlier configuration; a cancelled
        // scope cannot start new work, so a new one replaces it.
        scope.cancel()
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

        this.config = config
        enableLogging = config.enableLogging

        // Registers this object as the companion singleton; reset sets it back to null.
        instance = this

        pushSubscription.configure(config.enableLogging)
        foregroundHandler.configure(config.enableLogging)

        if (config.enableLogging) println("[SelraTor Notifications] Configured v$version")

        // Runs last so the flag check logs with the logging setting just applied.
        checkRescheduleNeeded()
    }

    /**
     * Only delegates to the SelraTorModule default, as does clearCache.
     */
    override fun setNetworkClient(client: ApiClient) {
        super.setNetworkClient(client)
    }

    override fun clearCache() {
        super.clearCache()
    }

    override fun reset() {
        // The scope is left cancelled here; configure is what installs a new one.
        scope.cancel()
        instance = null

        tagMap.clear()
        aliasMap.clear()
        emailList.clear()
        smsList.clear()
        lastNotificationId = null
        trackedUniqueOutcomes.clear()
        // After reset consent is not required, so hasConsent becomes true again.
        consentRequired = false
        consentGiven = false

        pushSubscription.reset()
        foregroundHandler.reset()

        // Uses the stored config's flag rather than the companion flag; with no config yet nothing
        // is printed.
        if (config?.enableLogging == true) {
            println("[SelraTor Notifications] Reset complete")
        }
    }

    override fun onAllModulesReady(eventBus: SelraTorEventBus) {
        // Storing the bus here is what lets onNotificationOpened and addOutcome emit events.
        this.eventBusRef = eventBus
        // When `purchase_completed` fires, cancel pending notifications for the
        // purchased subscription (subscription_id, falling back to product_id).
        eventBus.subscribe("purchase_completed") { event ->
            val subscriptionId = event.properties?.get("subscription_id") as? String
                ?: event.properties?.get("product_id") as? String
            // When the event carries neither a string subscription_id nor product_id, nothing is
            // cancelled, though the log line below still prints with null.
            if (subscriptionId != null) {
                cancelNotificationsForSubscription(subscriptionId)
            }
            if (enableLogging) println("[SelraTor Notifications] Auto-cancelled notifications after purchase_completed (subscription=$subscriptionId)")

            // Then schedule a follow-up reminder for the purchased product.
            maybeAutoScheduleAfterPurchase(event)
        }
        if (config?.enableLogging == true) {
            println("[SelraTor Notifications] EventBus wired for notification_opened emissions + purchase_completed listener")
        }
    }

    /**
     * Auto-schedule a reminder after `purchase_completed` if the matching
     * product is a non-renewing subscription (expiry from duration) or a
     * subscription (renews_at from the event). Other product types are no-ops.
     */
    private fun maybeAutoScheduleAfterPurchase(event: SelraTorEventBus.Event) {
        try {
            // A missing, non-string or empty product_id ends the method without scheduling.
            val productId = event.properties?.get("product_id") as? String ?: return
            if (productId.isEmpty()) return

            // Resolve the product from the offerings to learn its product type.
            val offerings = SelraTor.getOfferings() ?: return
            // Stops at the first package whose backend id, metadata product_identifier or package
            // identifier equals productId; every branch returns, so later packages are never
            // considered.
            for (offering in offerings) {
                for (pkg in offering.packages) {
                    val backendId = pkg.backendProduct?.productIdentifier
                    val metadataId = pkg.metadata?.get("product_identifier") as? String
                    if (backendId != productId && metadataId != productId && pkg.identifier != productId) continue

                    // Lowercased and trimmed, so " Subscription " matches the "subscription"
                    // branch; a null type falls to else.
                    val productType = pkg.backendProduct?.productType?.lowercase()?.trim()
                    val productName = pkg.backendProduct?.displayName
                        ?: pkg.storeProduct?.title
                        ?: productId
                    // The reminder is keyed by subscription_id when present, else by the product
                    // id, matching the id used for cancellation above.
                    val subscriptionId = (event.properties?.get("subscription_id") as? String) ?: productId

                    when (productType) {
                        "non_renewing_subscription" -> {
                            // Expiry is purchase time + the product's duration.
                            val duration = pkg.backendProduct?.subscriptionPeriod
                            // Expiry is counted from the current time, e.g. a "weekly" duration
                            // gives now plus 7 days.
                            val expiresAt = computeNrsExpiry(Date(), duration)
                            if (expiresAt == null) {
                                if (enableLogging) println("[SelraTor Notifications] NRS auto-schedule skipped — no usable duration on $productId")
                                return
                            }
                            val info = SubscriptionInfo(
                                id = subscriptionId,
                                productId = productId,
                                productName = productName,
                                expiresAt = expiresAt,
                                isAutoRenewing = false
                            )
                            // Scheduled seven days before expiry; scheduleExpiryReminder still
                            // applies the consent check.
                            scheduleExpiryReminder(info, daysBefore = 7)
                            return
                        }
                        "subscription" -> {
                            // renews_at from the event payload, as epoch millis or ISO-8601.
                            val renewsAtMillis = (event.properties?.get("renews_at") as? Long)
                                ?: (event.properties?.get("renews_at") as? String)?.let {
                                    // A malformed ISO-8601 string makes Instant.parse throw, which
                                    // the catch below turns into a logged no-op.
                                    java.time.Instant.parse(it).toEpochMilli()
                                }
                            if (renewsAtMillis == null) {
                                if (enableLogging) println("[SelraTor Notifications] Subscription auto-schedule skipped — no renews_at in event for $productId")
                                return
                            }
                            val info = SubscriptionInfo(
                                id = subscriptionId,
                                productId = productId,
                                productName = productName,
                                renewsAt = Date(renewsAtMillis),
                                isAutoRenewing = true
                            )
                            // Reminder three days before the renewal date; a missing renews_at
                            // returns above without scheduling.
                            scheduleRenewalReminder(info, daysBefore = 3)
                            return
                        }
                        else -> {
                            // Other product types: nothing to schedule.
                            return
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception while resolving offerings or building the reminder is swallowed so the
            // purchase listener never fails.
            if (enableLogging) println("[SelraTor Notifications] maybeAutoScheduleAfterPurchase threw: ${e.message}")
        }
    }

    /**
     * Compute a non-renewing subscription's expiry from a purchase timestamp and
     * a duration string on the product (e.g. "weekly", "monthly", "yearly", "lifetime").
     */
    private fun computeNrsExpiry(purchasedAt: Date, duration: String?): Date? {
        // Null or empty durations mean there is no expiry to compute.
        if (duration == null || duration.isEmpty()) return null
        val days = mapOf(
            "weekly" to 7,
            "monthly" to 30,
            "2-month" to 60,
            "3-month" to 90,
            "quarterly" to 90,
            "6-month" to 180,
            "yearly" to 365
        )
        // "lifetime" and any duration not in the table, including different casing, yield null, so
        // no expiry reminder is scheduled.
        if (duration == "lifetime") return null // no expiry
        val d = days[duration] ?: return null
        val cal = java.util.Calendar.getInstance()
        cal.time = purchasedAt
        // Adds whole days, so months are fixed lengths: "monthly" adds 30 days and "yearly" 365,
        // with Calendar rolling over month and year ends.
        cal.add(java.util.Calendar.DAY_OF_MONTH, d)
        return cal.time
    }

    // -- Public API --

    /**
     * Track a notification open event. Sets attribution for subsequent outcomes.
     */
    fun onNotificationOpened(
        notificationId: String,
        actionType: String? = null,
        placementId: String? = null,
        additionalData: Map<String, Any> = emptyMap()
    ) {
        // Not consent-gated: attribution is recorded even when outcomes would be blocked.
        lastNotificationId = notificationId

        val properties = mutableMapOf<String, Any?>(
            "notification_id" to notificationId,
            "action_type" to actionType,
            "placement_id" to placementId
        )
        // Entries in additionalData with the same keys replace notification_id, action_type or
        // placement_id.
        properties.putAll(additionalData)

        eventBusRef?.emit("notification_opened", properties)
    }

    /**
     * Hand the launch intent of a tapped notification, action button or carousel card here (the
     * launch activity's intent): records the open and passes the click to the click handler.
     */
    fun handleNotificationIntent(intent: Intent) {
        val notificationId = intent.getStringExtra("notification_id") ?: return
        val actionId = intent.getStringExtra("action_id")
        onNotificationOpened(notificationId, actionId, intent.getStringExtra("placement_id"))
        foregroundHandler.handleClick(
            NotificationClickResult(
                notificationId = notificationId,
                actionId = actionId,
                carouselIndex = intent.getIntExtra("carousel_index", -1).takeIf { it >= 0 },
                deepLinkUrl = intent.getStringExtra("deep_link_url")
            )
        )
    }

    /**
     * Schedule trial reminder notifications.
     */
    fun scheduleTrialReminders(
        subscription: SubscriptionInfo,
        days: List<Int> = listOf(1, 3, 5, 6, 7)
    ) {
        // The consent check happens before launching, so a blocked call starts no coroutine.
        if (!hasConsent) {
            if (enableLogging) println("[SelraTor Notifications] Blocked scheduling — consent not given")
            return
        }
        // A single coroutine schedules the days in list order; with the default list five trial
        // notifications are requested.
        scope.launch {
            for (day in days) {
                // This local config shadows the module's config field inside the loop.
                val config = NotificationConfig.trialReminder(day, subscription.productName)
                scheduler.scheduleTrialNotification(subscription, config)
            }
        }
    }

    /**
     * Schedule renewal reminder.
     */
    fun scheduleRenewalReminder(
        subscription: SubscriptionInfo,
        daysBefore: Int = 3
    ) {
        if (!hasConsent) {
            if (enableLogging) println("[SelraTor Notifications] Blocked scheduling — consent not given")
            return
        }
        scope.launch {
            // Price is passed through so the renewal text can include it; building happens inside
            // the coroutine.
            val config = NotificationConfig.renewalReminder(daysBefore, subscription.productName,
                subscription.price)
            scheduler.scheduleRenewalNotification(subscription, config)
        }
    }

    /**
     * Schedule expiry reminder (for NRS / expires_date).
     *
     * If the subscription has no `expiresAt`, logs a message and returns.
     */
    fun scheduleExpiryReminder(
        subscription: SubscriptionInfo,
        daysBefore: Int = 7
    ) {
        if (!hasConsent) {
            if (enableLogging) println("[SelraTor Notifications] Blocked scheduling — consent not given")
            return
        }
        // Checked before launching, so a subscription without expiresAt schedules nothing.
        if (subscription.expiresAt == null) {
            if (enableLogging) println("[SelraTor Notifications] scheduleExpiryReminder skipped — no expiresAt on ${subscription.productName}")
            return
        }
        scope.launch {
            val config = NotificationConfig.expiryReminder(daysBefore, subscription.productName)
            scheduler.scheduleExpiryNotification(subscription, config)
        }
    }

    /**
     * Cancel all notifications for a subscription.
     */
    fun cancelNotificationsForSubscription(subscriptionId: String) {
        // Delegates entirely to the scheduler; not consent-gated, so cancellation works even
        // without consent.
        scheduler.cancelAllForSubscription(subscriptionId)
    }

    /**
     * Cancel all pending notifications.
     */
    fun cancelAllNotifications() {
        // Cancels each id the scheduler reports as pending, one call per notification.
        scheduler.getPendingNotificationIds().forEach { scheduler.cancelNotification(it) }
    }

    /**
     * Check if reschedule is needed after boot.
     */
    private fun checkRescheduleNeeded() {
        // Private preferences file read by name; only the needs_reschedule flag is used here.
        val prefs = context.getSharedPreferences("selrator_notifications", Context.MODE_PRIVATE)
        if (prefs.getBoolean("needs_reschedule", false)) {
            // Clearing the flag first means the message is logged once per time the flag is set;
            // nothing is rescheduled here.
            prefs.edit().putBoolean("needs_reschedule", false).apply()
            if (enableLogging) println("[SelraTor Notifications] Reschedule needed after boot - app should call scheduleTrialReminders again")
        }
    }
}
