/*
 * The example's start: runs the host app under Robolectric, drives each job once and prints what
 * came back. `mvn -q test-compile exec:exec@example` starts main.
 */
package io.selrator.example

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import io.selrator.notifications.PushSubscriptionManager
import io.selrator.notifications.SubscriptionInfo
import java.net.URLEncoder
import java.util.Date
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

const val DAY = 24 * 60 * 60 * 1000L

/** Runs the main looper until [done] holds: the module's work goes from the main thread to IO and back. */
fun settle(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for the module" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The sender's side of the push signature, as the README gives it. */
fun signed(data: Map<String, String>, secret: String): Map<String, String> {
    val canonical = data.toSortedMap().entries
        .joinToString("&") { (k, v) -> URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8") }
    val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
    return data + ("selrator_signature" to mac.doFinal(canonical.toByteArray()).joinToString("") { "%02x".format(it) })
}

/** What a tap on [intent] does: the launch activity starts with the intent it carries. */
fun tap(intent: PendingIntent): ExampleActivity =
    Robolectric.buildActivity(ExampleActivity::class.java, shadowOf(intent).savedIntent).setup().get()

@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        val app = activity.application as ExampleApp
        val notifications = app.notifications
        val events = mutableListOf<String>()
        for (name in listOf("notification_opened", "outcome_tracked")) {
            app.eventBus.subscribe(name) { events += "${it.name} ${it.properties}" }
        }
        notifications.foregroundHandler.setClickHandler { println("click handler got: $it") }

        // Opt in: the system prompt is answered, and the answer comes back through the activity.
        notifications.pushSubscription.optIn(activity)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(
            PushSubscriptionManager.PERMISSION_REQUEST_CODE,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            intArrayOf(PackageManager.PERMISSION_GRANTED)
        )
        app.messaging.onNewToken("example-token-0123456789")

        // Trial, renewal and expiry reminders for one subscription.
        val now = System.currentTimeMillis()
        val subscription = SubscriptionInfo(
            id = "sub_1", productId = "pro_monthly", productName = "Pro Monthly", isTrial = true,
            trialStartedAt = Date(now), expiresAt = Date(now + 14 * DAY), renewsAt = Date(now + 14 * DAY),
            price = "$4.99"
        )
        notifications.scheduleTrialReminders(subscription)
        notifications.scheduleRenewalReminder(subscription)
        notifications.scheduleExpiryReminder(subscription)
        settle { notifications.scheduler.getPendingNotificationIds().size == 7 }

        // A signed push, handed over by the app's push transport, then tapped.
        notifications.notificationSigningSecret = "example-secret"
        val push = signed(
            mapOf(
                "selrator_notification_id" to "push_1", "title" to "Welcome to Pro",
                "body" to "Your new features are ready", "action_1_id" to "open", "action_1_title" to "Open"
            ),
            "example-secret"
        )
        println("push handled: ${app.messaging.onMessageReceived(app, push, null, null)}")
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        tap(shadowOf(manager).allNotifications.single().contentIntent)

        // A purchase completes for a catalogue product, then an outcome.
        app.eventBus.emit(
            "purchase_completed",
            mapOf("product_id" to "pro_monthly", "subscription_id" to "sub_2", "renews_at" to now + 30 * DAY)
        )
        settle { "renewal_sub_2_day3" in notifications.scheduler.getPendingNotificationIds() }
        notifications.addOutcome("upgraded", 4.99f)

        println("pending ids: ${notifications.scheduler.getPendingNotificationIds().sorted()}")
        for (n in shadowOf(manager).allNotifications) {
            println("posted: ${n.extras.getString("android.title")} | ${n.extras.getString("android.text")}")
        }
        events.forEach { println("event: $it") }
        val state = notifications.pushSubscription
        println("push state: optedIn=${state.optedIn} token=${state.token} permission=${state.permissionStatus}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(ExampleRun::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
