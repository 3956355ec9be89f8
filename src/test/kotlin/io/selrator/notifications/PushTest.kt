/*
 * Push handling tests on the example host app as Robolectric starts it. Data maps go in through
 * app.messaging.onMessageReceived, and results are read back from the NotificationManager shadow
 * through posted, from shared preferences and from the event bus. push builds a minimal signed
 * map, and receive sets the module's signing secret before each delivery, so every push these
 * tests send is checked against its signature. Taps are replayed by starting ExampleActivity with
 * the intent a notification or button carries.
 */
package io.selrator.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView
import io.selrator.core.SelraTor
import io.selrator.example.settle
import io.selrator.example.signed
import io.selrator.example.tap
import io.selrator.notifications.FcmPayloadVerifier.Verdict
import io.selrator.notifications.NotificationForegroundHandler.DisplayDecision
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushTest {

    @get:Rule val folder = TemporaryFolder()

    private val secret = "s3cret"
    /**
     * Read through app on each use, because the application object is the one Robolectric created
     * for the current test.
     */
    private val module get() = app.notifications

    /**
     * The extra pairs are added before signing, so the signature covers them; anything added to
     * the returned map afterwards breaks it.
     */
    private fun push(id: String, vararg extra: Pair<String, String>) =
        signed(mapOf("selrator_notification_id" to id, "title" to "Hello $id", "body" to "Body $id") + extra, secret)

    /**
     * The secret is set on every call, so a push that arrives unsigned is rejected rather than let
     * through. The return value is whether the service reports the message handled, which does not
     * mean it was shown.
     */
    private fun receive(data: Map<String, String>): Boolean {
        module.notificationSigningSecret = secret
        return app.messaging.onMessageReceived(app, data, null, null)
    }

    /**
     * Writes a real 40x30 PNG into the temporary folder and returns its file: URI, so image
     * downloads read a local file.
     */
    private fun image(name: String) = File(folder.root, name).apply {
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", this)
    }.toURI().toString()

    @Test
    fun `a signed push posts with its group, category and action buttons`() {
        // action_2 is missing, and the expected buttons are only "Open", so action_3 is not shown.
        assertTrue(receive(push("p1", "group_key" to "news", "category" to "promo", "action_1_id" to "open",
            "action_1_title" to "Open", "action_3_id" to "skipped", "action_3_title" to "Skipped")))
        val n = posted.single()
        assertEquals("Hello p1", n.title)
        assertEquals("Body p1", n.text)
        assertEquals("news", n.group)
        assertEquals("promo", n.category)
        assertEquals(listOf("Open"), n.actions.map { it.title.toString() })
    }

    @Test
    fun `signature verdicts, and a rejected push posts nothing`() {
        // The title holds a space, & and =, so the canonical form must encode them: URLEncoder
        // turns "a b&c=d" into a+b%26c%3Dd, so they can't be taken for the & and = that join
        // entries.
        val data = mapOf("selrator_notification_id" to "v", "title" to "a b&c=d")
        assertEquals(Verdict.OptOut, FcmPayloadVerifier.verify(data, null))
        assertEquals(Verdict.OptOut, FcmPayloadVerifier.verify(data, ""))
        assertEquals(Verdict.RejectMissingSignature, FcmPayloadVerifier.verify(data, secret))
        assertEquals(Verdict.Allow, FcmPayloadVerifier.verify(signed(data, secret), secret))
        assertEquals(Verdict.RejectMismatch, FcmPayloadVerifier.verify(signed(data, "other"), secret))
        // Adding a key that is already present replaces its signed value, so the canonical form no
        // longer matches the signature.
        assertEquals(Verdict.RejectMismatch, FcmPayloadVerifier.verify(signed(data, secret) + ("title" to "x"), secret))

        // This map has no signature while the secret is set. The test expects the push to count as
        // handled, yet nothing is posted.
        assertTrue(receive(data))
        assertTrue(receive(push("v") + ("body" to "tampered")))
        assertTrue(posted.isEmpty())
        // A correct signature alone is not enough. Without a title the message counts as
        // unhandled.
        assertFalse("no title: unhandled", receive(signed(mapOf("selrator_notification_id" to "t"), secret)))
    }

    @Test
    fun `two or more downloaded images make the carousel, fewer fall back to a big picture`() {
        // This file is never written, so downloading it fails.
        val missing = File(folder.root, "missing.png").toURI().toString()
        // Rows without an image are dropped; a failed download counts among the "more".
        val items = """[{"image_url":"${image("a.png")}"},{"image_url":""},{"imageUrl":"${image("b.png")}"},{"image_url":"$missing"}]"""
        receive(push("c1", "carousel_items" to items))
        val views = posted.single().bigContentView
        assertEquals(R.layout.selrator_notification_carousel, views.layoutId)
        // Inflates the RemoteViews into a real view tree, so its text can be read.
        val shown = views.apply(app, FrameLayout(app))
        assertEquals("Hello c1", shown.findViewById<TextView>(R.id.selrator_carousel_title)!!.text.toString())
        assertEquals("+1 more", shown.findViewById<TextView>(R.id.selrator_carousel_more)!!.text.toString())

        // One good image and one failed download make only one download, which falls back to a big
        // picture with no expanded view.
        receive(push("c2", "carousel_items" to """[{"image_url":"${image("c.png")}"},{"image_url":"$missing"}]"""))
        // The c1 notification is still posted, so this one is picked out by title.
        val fallback = posted.single { it.title == "Hello c2" }
        assertNotNull(fallback.extras.get(Notification.EXTRA_PICTURE))
        assertNull(fallback.bigContentView)
    }

    @Test
    fun `a foreground handler answering SUPPRESS stops display and delivery tracking`() {
        val seen = mutableListOf<NotificationData>()
        // The handler gets the data and a callback. The decision here depends only on groupKey.
        module.foregroundHandler.setNotificationWillShowInForegroundHandler { n, done ->
            seen += n
            done(if (n.groupKey == "quiet") DisplayDecision.SUPPRESS else DisplayDecision.DISPLAY)
        }
        assertTrue(receive(push("f1", "group_key" to "quiet")))
        receive(push("f2"))
        // The handler sees both pushes in order, including the one it then suppresses.
        assertEquals(listOf("f1", "f2"), seen.map { it.id })
        assertEquals(listOf("Hello f2"), posted.map { it.title })
        // Delivery is recorded as a delivered_<id> key in the module's preferences. A suppressed
        // push gets no such key.
        val prefs = app.getSharedPreferences("selrator_notifications", Context.MODE_PRIVATE)
        assertFalse(prefs.contains("delivered_f1"))
        assertTrue(prefs.contains("delivered_f2"))
    }

    @Test
    fun `tapping a notification or its button reaches the click handler and emits notification_opened`() {
        val clicks = mutableListOf<NotificationClickResult>()
        val opened = mutableListOf<Map<String, Any?>?>()
        module.foregroundHandler.setClickHandler { clicks += it }
        app.eventBus.subscribe("notification_opened") { opened += it.properties }
        receive(push("k1", "action_1_id" to "later", "action_1_title" to "Later"))
        val n = posted.single()

        // A content tap gives no actionId, while the button gives its action id.
        // notification_opened carries the same value as action_type.
        tap(n.contentIntent)
        tap(n.actions[0].actionIntent)
        assertEquals(listOf(NotificationClickResult("k1", null, null, null), NotificationClickResult("k1", "later", null, null)), clicks)
        assertEquals(listOf(null, "later"), opened.map { it?.get("action_type") })
        assertEquals("k1", opened.first()?.get("notification_id"))
    }

    @Test
    fun `clear, remove by id and remove by group take away posted notifications`() {
        listOf("g1" to "team", "g2" to "team", "g3" to "solo", "g4" to "solo").forEach { (id, group) ->
            receive(push(id, "group_key" to group))
        }
        val handler = module.foregroundHandler
        // Only the team group goes. Titles are sorted because the shadow's order is not part of
        // the check.
        handler.removeGroupedNotifications("team")
        assertEquals(listOf("Hello g3", "Hello g4"), posted.mapNotNull { it.title }.sorted())
        handler.removeNotification("g3")
        assertEquals(listOf("Hello g4"), posted.map { it.title })
        handler.clearAll()
        assertTrue(posted.isEmpty())
    }

    @Test
    fun `entitlements_invalidated refreshes entitlements and shows nothing`() {
        // The SelraTor object's private fetch timestamp is set to zero, so any later change shows
        // that customer info was fetched.
        val fetchedAt = SelraTor::class.java.getDeclaredField("customerInfoFetchedAt").apply { isAccessible = true }
        fetchedAt.setLong(null, 0L)
        // The test expects entitlements_invalidated to trigger a fetch, even though this map has
        // no signature while a secret is set, and to post nothing.
        assertTrue(receive(mapOf("type" to "entitlements_invalidated", "selrator_notification_id" to "e", "title" to "E")))
        settle { fetchedAt.getLong(null) != 0L }
        assertTrue(posted.isEmpty())
    }

    @Test
    fun `other messages go to handleNonSelraTorMessage`() {
        val others = mutableListOf<Map<String, String>>()
        // A fresh service instance overrides the hook and is called directly with app as its
        // context.
        val service = object : SelraTorMessagingService() {
            override fun handleNonSelraTorMessage(data: Map<String, String>) { others += data }
        }
        // The map has no selrator_notification_id. It goes to the hook, and onMessageReceived
        // returns false.
        assertFalse(service.onMessageReceived(app, mapOf("title" to "chat"), null, null))
        assertEquals(listOf(mapOf("title" to "chat")), others)
        assertTrue(posted.isEmpty())
    }

    @Test
    fun `a new token reaches the push subscription, and an opt-out stays`() {
        // Opting out comes first, so the token that arrives later must not opt the device back in.
        module.pushSubscription.optOut()
        val states = mutableListOf<String?>()
        module.pushSubscription.addObserver(object : PushSubscriptionObserver {
            override fun onSubscriptionChanged(state: PushSubscriptionState) { states += state.token }
        })
        app.messaging.onNewToken("tok-1")
        assertEquals("tok-1", module.pushSubscription.token)
        // Exactly one change is observed, so adding the observer does not by itself report the
        // current state.
        assertEquals(listOf<String?>("tok-1"), states)
        assertFalse(module.pushSubscription.optedIn)
    }
}
