/*
 * Reminder scheduling tests. Each pending reminder is named by an id of the form
 * kind_subscription_dayN, for example trial_s1_day3. When exact alarms are allowed, reminders go
 * to AlarmManager, whose receiver shows them only to an entitled customer; otherwise a WorkManager
 * job posts them. The tests also cover cancellation, the rules that skip reminders, consent
 * gating, the reminders chosen for purchase_completed, and the boot reschedule flag.
 */
package io.selrator.notifications

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import io.selrator.core.SelraTor
import io.selrator.core.SelraTorConfig
import io.selrator.example.DAY
import io.selrator.example.settle
import java.time.Instant
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class RemindersTest {

    /**
     * JUnit creates a new instance for each test, so each test takes its own now.
     */
    private val now = System.currentTimeMillis()
    private val module get() = app.notifications
    /**
     * A set, so the checks do not depend on the order in which ids come back.
     */
    private val pending get() = module.scheduler.getPendingNotificationIds().toSet()

    /**
     * The trial runs ten days, so it ends and renews at now plus ten days.
     */
    private fun trial(id: String) = SubscriptionInfo(
        id = id, productId = "pro_monthly", productName = "Pro", isTrial = true, trialStartedAt = Date(now),
        expiresAt = Date(now + 10 * DAY), renewsAt = Date(now + 10 * DAY), price = "$4.99"
    )

    /**
     * setCustomer writes a field of the SelraTor object, which outlives one test. Without this
     * reset, a paid customer would carry over into later tests in the same JVM.
     */
    @After
    fun paidBack() = setCustomer(unpaid)

    @Test
    fun `each kind of reminder is stored, and the WorkManager job posts the config text`() {
        // The test WorkManager must be set up before anything is scheduled, so jobs go to its
        // driver.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val sub = trial("s1")
        module.scheduleTrialReminders(sub, listOf(1, 3))
        module.scheduleRenewalReminder(sub)
        module.scheduleExpiryReminder(sub)
        // The renewal default is three days before and the expiry default seven: with renewal at
        // day 10 they fall at days 7 and 3.
        val ids = setOf("trial_s1_day1", "trial_s1_day3", "renewal_s1_day3", "expiry_s1_day7")
        settle { pending == ids }

        // Exact alarms are not allowed by default, so a WorkManager job waits out the delay; the
        // same reminder scheduled again replaces it.
        runBlocking { module.scheduler.scheduleTrialNotification(sub, NotificationConfig.trialReminder(1, "Pro")) }
        // The replaced job is finished, so the only unfinished job under the reminder's tag is the
        // new one.
        val job = WorkManager.getInstance(app).getWorkInfosByTag("selrator_notification_trial_s1_day1").get()
            .single { !it.state.isFinished }
        // Marks the delay as passed, so the job runs without waiting.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(job.id)
        settle { posted.isNotEmpty() }
        val expected = NotificationConfig.trialReminder(1, "Pro")
        assertEquals(expected.title, posted.single().title)
        assertEquals(expected.body, posted.single().text)
        // Once the reminder is posted, its id leaves the pending list.
        settle { "trial_s1_day1" !in pending }
    }

    @Test
    fun `an exact alarm reaches the receiver, which shows it only to an entitled customer`() {
        // Allows exact alarms in the shadow, so the AlarmManager path is used.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        module.scheduleRenewalReminder(trial("s2"))
        settle { pending == setOf("renewal_s2_day3") }
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        val alarm = alarms.single().operation!!

        // Sending the alarm's PendingIntent delivers it to the receiver, and idling the main
        // looper runs it.
        alarm.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("unpaid: suppressed", posted.isEmpty())

        // Entitlements stay empty. The subscription id among the active subscriptions is enough
        // for the reminder to show.
        setCustomer(SelraTor.CustomerInfo(listOf("s2"), emptyList()))
        alarm.send()
        shadowOf(Looper.getMainLooper()).idle()
        val expected = NotificationConfig.renewalReminder(3, "Pro", "$4.99")
        assertEquals(expected.title, posted.single().title)
        assertEquals(expected.body, posted.single().text)
    }

    @Test
    fun `cancelling by subscription leaves the others, and cancel all leaves none`() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        module.scheduleTrialReminders(trial("a"), listOf(2))
        // "trial_ab_day2" starts with "trial_a", so cancelling "a" must not match ids by a plain
        // prefix.
        module.scheduleTrialReminders(trial("ab"), listOf(2))
        module.scheduleExpiryReminder(trial("a"))
        settle { pending.size == 3 }

        module.cancelNotificationsForSubscription("a")
        assertEquals(setOf("trial_ab_day2"), pending)
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // After cancelling "a", one alarm is left, matching the one pending reminder.
        assertEquals(1, alarms.scheduledAlarms.size)

        module.cancelAllNotifications()
        assertTrue(pending.isEmpty())
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun `reminders that cannot or need not be shown are skipped`() = runBlocking {
        val scheduler = module.scheduler
        val sub = trial("s3")
        assertFalse("not a trial", scheduler.scheduleTrialNotification(sub.copy(isTrial = false), NotificationConfig.trialReminder(1, "Pro")))
        // The trial has already ended.
        assertFalse("trial over", scheduler.scheduleTrialNotification(sub.copy(expiresAt = Date(now - DAY)), NotificationConfig.trialReminder(1, "Pro")))
        // Day 2 of a trial that started five days ago was three days back.
        assertFalse("day gone", scheduler.scheduleTrialNotification(sub.copy(trialStartedAt = Date(now - 5 * DAY)), NotificationConfig.trialReminder(2, "Pro")))
        assertFalse("no renewal", scheduler.scheduleRenewalNotification(sub.copy(renewsAt = null), NotificationConfig.renewalReminder(3, "Pro", null)))
        // Three days before a renewal one day away was two days ago.
        assertFalse("renews too soon", scheduler.scheduleRenewalNotification(sub.copy(renewsAt = Date(now + DAY)), NotificationConfig.renewalReminder(3, "Pro", null)))
        assertFalse("no expiry", scheduler.scheduleExpiryNotification(sub.copy(expiresAt = null), NotificationConfig.expiryReminder(7, "Pro")))
        // Seven days before an expiry two days away was five days ago.
        assertFalse("expires too soon", scheduler.scheduleExpiryNotification(sub.copy(expiresAt = Date(now + 2 * DAY)), NotificationConfig.expiryReminder(7, "Pro")))
        assertTrue(pending.isEmpty())
    }

    @Test
    fun `scheduling and subscriber writes wait for consent when it is required`() {
        module.consentRequired = true
        module.scheduleTrialReminders(trial("s4"), listOf(1))
        module.addTag("plan", "pro")
        val outcomes = mutableListOf<Any?>()
        app.eventBus.subscribe("outcome_tracked") { outcomes += it.properties?.get("outcome_name") }
        module.addOutcome("blocked")
        module.addUniqueOutcome("first_open")
        // Idling lets any queued work run, so the empty checks that follow are meaningful.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(pending.isEmpty() && module.getTags().isEmpty() && outcomes.isEmpty())

        // Calls blocked before consent are not replayed. Tags hold only what is added after
        // consent, "blocked" never appears, and a unique outcome sent twice is emitted once.
        module.consentGiven = true
        module.addTag("plan", "pro")
        module.addUniqueOutcome("first_open")
        module.addUniqueOutcome("first_open")
        assertEquals(mapOf("plan" to "pro"), module.getTags())
        assertEquals(listOf("first_open"), outcomes)
    }

    @Test
    fun `purchase_completed schedules the reminder that the product type calls for`() {
        val bus = app.eventBus
        // renews_at is accepted as an ISO-8601 string here and as epoch milliseconds below. Twenty
        // days out leaves room for the three-day renewal reminder.
        bus.emit("purchase_completed", mapOf("product_id" to "pro_monthly", "subscription_id" to "p1",
            "renews_at" to Instant.ofEpochMilli(now + 20 * DAY).toString()))
        // Without a subscription id, the product id names the expiry reminder. lifetime_pass,
        // coins_100 and p2 without renews_at schedule nothing.
        bus.emit("purchase_completed", mapOf("product_id" to "month_pass"))
        bus.emit("purchase_completed", mapOf("product_id" to "lifetime_pass"))
        bus.emit("purchase_completed", mapOf("product_id" to "coins_100"))
        bus.emit("purchase_completed", mapOf("product_id" to "pro_monthly", "subscription_id" to "p2"))
        settle { pending == setOf("renewal_p1_day3", "expiry_month_pass_day7") }

        // A new purchase for the same subscription cancels what it had first.
        bus.emit("purchase_completed", mapOf("product_id" to "pro_monthly", "subscription_id" to "p1",
            "renews_at" to now + 2 * DAY))
        assertEquals(setOf("expiry_month_pass_day7"), pending)
    }

    @Test
    fun `a boot sets the reschedule flag, which the next configure takes down`() {
        val prefs = app.getSharedPreferences("selrator_notifications", Context.MODE_PRIVATE)
        // setPackage addresses the broadcast to this app, and idling the looper delivers it.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(prefs.getBoolean("needs_reschedule", false))

        module.configure(SelraTorConfig(enableLogging = true))
        // Reading with a default of true and getting false shows the flag is still stored, now set
        // to false.
        assertFalse(prefs.getBoolean("needs_reschedule", true))
    }
}
