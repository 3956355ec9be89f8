/*
 * Turns incoming push data maps into Android notifications for SelraTor, or triggers an entitlement
 * refresh when the push asks for one. onMessageReceived checks the payload signature through
 * FcmPayloadVerifier and resolves the title and body. It then lets an optional foreground handler
 * decide whether to display, and calls showRichNotification and trackDelivery.
 * showRichNotification starts from a text notification and upgrades it to a multi-image
 * RemoteViews carousel when at least two carousel images download, otherwise to a single big
 * picture. It then adds up to three action buttons and a tap intent. The channel is created right
 * before each display so it exists when notify runs.
 */
package io.selrator.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import io.selrator.core.SelraTor
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * Base class for SelraTor's FCM message handling.
 * Override to add your own message handling.
 */
open class SelraTorMessagingService {

    /**
     * CHANNEL_ID_PUSH links the channel created here to every builder the instance code creates.
     */
    companion object {
        const val CHANNEL_ID_PUSH = "selrator_push"
        const val CHANNEL_NAME_PUSH = "Push Notifications"

        /** Maximum number of image slots in the carousel layout. */
        const val MAX_CAROUSEL_SLOTS = 4

        /** Longest edge, in pixels, that carousel thumbnails are downscaled to. */
        const val CAROUSEL_THUMB_MAX_PX = 320

        /** Longest edge, in pixels, that a single big-picture image is downscaled to. */
        const val BIG_PICTURE_MAX_PX = 1024

        /**
         * Creates the high-importance push channel on Android O and later; below O it does nothing
         * because channels do not exist there. Re-creating an existing channel ID only updates it,
         * so calling this before every display is harmless.
         */
        fun createNotificationChannel(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    CHANNEL_ID_PUSH,
                    CHANNEL_NAME_PUSH,
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "SelraTor push notifications"
                    enableLights(true)
                    enableVibration(true)
                }

                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
            }
        }
    }

    /** Called when new FCM registration token is received. */
    fun onNewToken(token: String) {
        // Hands the new token to the push subscription; with no instance or no subscription the
        // safe calls drop it.
        SelraTorNotifications.getInstance()?.pushSubscription?.updateToken(token)
    }

    /**
     * Handle a push message. Returns true if handled by SelraTor.
     */
    fun onMessageReceived(context: Context, data: Map<String, String>, title: String?, body: String?): Boolean {
        // Auto-refresh entitlements push trigger
        if (data["type"] == "entitlements_invalidated") {
            // The refresh runs off the calling thread and any error is swallowed, so a failed
            // refresh never affects message handling.
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    SelraTor.refreshEntitlementsIfStale(0)
                } catch (_: Throwable) {}
            }
            // Returns before the notification-id check, so this push type never shows a
            // notification.
            return true
        }
        // Without this key the message is not treated as a SelraTor notification, and false tells
        // the caller to handle it elsewhere.
        val notificationId = data["selrator_notification_id"] ?: return false.also { handleNonSelraTorMessage(data) }

        // FCM signature verification
        val notifications = SelraTorNotifications.getInstance()
        val signingSecret = notifications?.notificationSigningSecret
        // The secret is null when no instance exists; only the two reject verdicts stop
        // processing.
        val verdict = FcmPayloadVerifier.verify(data, signingSecret)
        when (verdict) {
            FcmPayloadVerifier.Verdict.RejectMissingSignature -> {
                println("[SelraTor] FCM message rejected: missing selrator_signature (notification_id=$notificationId)")
                return true // consumed but dropped
            }
            FcmPayloadVerifier.Verdict.RejectMismatch -> {
                println("[SelraTor] FCM message rejected: signature mismatch (notification_id=$notificationId)")
                return true // consumed but dropped
            }
            // OptOut continues exactly like a verified payload.
            FcmPayloadVerifier.Verdict.Allow, FcmPayloadVerifier.Verdict.OptOut -> {
                // Allowed; fall through.
            }
        }

        // A title passed by the caller wins over the data map; with neither, the message returns
        // unhandled and nothing is shown, even after passing verification.
        val resolvedTitle = title ?: data["title"] ?: return false
        // The body falls back to an empty string, which later hides the carousel body line.
        val resolvedBody = body ?: data["body"] ?: ""
        val imageUrl = data["image_url"]

        // Rich notification fields
        val groupKey = data["group_key"]
        val category = data["category"]

        // This object is only passed to the foreground handler; the display path below takes the
        // individual values.
        val notificationData = NotificationData(
            id = notificationId,
            title = resolvedTitle,
            body = resolvedBody,
            imageUrl = imageUrl,
            data = data,
            groupKey = groupKey,
        )

        // Check foreground handler
        val handler = SelraTorNotifications.getInstance()?.foregroundHandler
        if (handler != null) {
            // Display and delivery tracking happen only inside the callback and only when it
            // reports true, so a vetoed notification is neither shown nor recorded. The method
            // returns true without waiting for the callback.
            handler.handleForegroundNotification(notificationData) { shouldDisplay ->
                if (shouldDisplay) {
                    createNotificationChannel(context)
                    showRichNotification(context, notificationId, resolvedTitle, resolvedBody, imageUrl, groupKey, category, data)
                    trackDelivery(context, notificationId, data)
                }
            }
        } else {
            // With no handler, every verified message that has a title is displayed and tracked.
            createNotificationChannel(context)
            showRichNotification(context, notificationId, resolvedTitle, resolvedBody, imageUrl, groupKey, category, data)
            trackDelivery(context, notificationId, data)
        }

        return true
    }

    // ==========================================================================
    // Hybrid carousel.
    // Server-side opt-in: carousel_items as a JSON-encoded array on the FCM data map.
    // ==========================================================================

    /**
     * Render the rich notification. If at least two carousel_items are present,
     * tries the multi-image carousel via RemoteViews; otherwise, or on failure, falls back
     * to a single-image BigPictureStyle using image_url, or carousel_items[0] when
     * image_url is missing.
     */
    private fun showRichNotification(
        context: Context,
        notificationId: String,
        title: String,
        body: String,
        imageUrl: String?,
        groupKey: String?,
        category: String?,
        data: Map<String, String>,
    ) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Starts as a big-text notification; the carousel or big-picture branches replace this
        // style when they succeed. An app icon ID of 0 means none is set, so the system info icon
        // is used.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID_PUSH)
            .setSmallIcon(
                context.applicationInfo.icon.takeIf { it != 0 }
                    ?: android.R.drawable.ic_dialog_info
            )
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)

        // Probe carousel_items first. >= 2 cards try the carousel; otherwise the
        // single-image fallback below is used.
        val carouselCards = parseCarouselCards(data["carousel_items"])
        // Stays false when there are fewer than two cards or applyCarousel fails, which selects
        // the single-image path.
        var carouselApplied = false
        if (carouselCards.size >= 2) {
            carouselApplied = applyCarousel(context, builder, notificationId, title, body, carouselCards)
        }

        if (!carouselApplied) {
            // Image support
            val resolvedImageUrl = imageUrl ?: carouselCards.firstOrNull()?.imageUrl
            if (resolvedImageUrl != null) {
                try {
                    // The image is fetched and downscaled to fit BIG_PICTURE_MAX_PX; a failed
                    // download or decode leaves the big-text style in place.
                    val bitmap = downloadScaledBitmap(resolvedImageUrl, BIG_PICTURE_MAX_PX)
                    if (bitmap != null) {
                        builder.setStyle(
                            NotificationCompat.BigPictureStyle()
                                .bigPicture(bitmap)
                                .setSummaryText(body),
                        )
                        builder.setLargeIcon(bitmap)
                    }
                } catch (e: Exception) {
                    // Fall back to text notification if image download fails
                }
            }
        }

        groupKey?.let { builder.setGroup(it) }
        category?.let { builder.setCategory(it) }

        // Action buttons
        val actions = parseActionButtons(data)
        for (action in actions) {
            // Each button gets its own launch intent carrying the button ID so the app can tell
            // which action was tapped; a package with no launch activity gets no buttons.
            val actionIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
                putExtra("notification_id", notificationId)
                putExtra("action_id", action.id)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            val actionPendingIntent = actionIntent?.let {
                // The request code hashes both IDs so each button keeps its own PendingIntent.
                // Intents that differ only in extras would otherwise match, and
                // FLAG_UPDATE_CURRENT would overwrite the earlier button's extras.
                PendingIntent.getActivity(
                    context,
                    (notificationId + "_" + action.id).hashCode(),
                    it,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            }
            if (actionPendingIntent != null) {
                builder.addAction(0, action.title, actionPendingIntent)
            }
        }

        // Content intent
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            putExtra("notification_id", notificationId)
            // Every data entry is copied as a string extra after notification_id, so a data key
            // named notification_id replaces the value set above.
            data.forEach { (k, v) -> putExtra(k, v) }
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        if (launchIntent != null) {
            val pendingIntent = PendingIntent.getActivity(
                context,
                notificationId.hashCode(),
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            builder.setContentIntent(pendingIntent)
        }

        // Posting under the ID hash means a repeat of the same notification_id replaces the shown
        // notification instead of adding another.
        notificationManager.notify(notificationId.hashCode(), builder.build())
    }

    private data class ActionButton(val id: String, val title: String)

    /**
     * Reads the action_1 to action_3 pairs in order and stops at the first index missing its id or
     * title. For example, action_1 and action_3 without action_2 yield one button.
     */
    private fun parseActionButtons(data: Map<String, String>): List<ActionButton> {
        val buttons = mutableListOf<ActionButton>()
        for (i in 1..3) {
            val id = data["action_${i}_id"] ?: break
            val title = data["action_${i}_title"] ?: break
            buttons.add(ActionButton(id, title))
        }
        return buttons
    }

    private fun trackDelivery(context: Context, notificationId: String, data: Map<String, String>) {
        val prefs = context.getSharedPreferences("selrator_notifications", Context.MODE_PRIVATE)
        // Stores the display time under delivered_ plus the ID; a repeated ID overwrites it with
        // the newer time.
        prefs.edit().putLong("delivered_$notificationId", System.currentTimeMillis()).apply()
    }

    /** Override to handle non-SelraTor messages. */
    open fun handleNonSelraTorMessage(data: Map<String, String>) {
        // Override in subclass
    }

    // ==========================================================================
    // Hybrid carousel internals.
    // ==========================================================================

    private data class CarouselCard(val imageUrl: String, val actionUrl: String?)

    /**
     * Decode the JSON-encoded carousel_items array from the FCM data map. Rows that are
     * not objects or have no image URL are skipped. Missing, blank or invalid values all
     * map to "no items" -- caller falls through to the static image_url behavior.
     */
    private fun parseCarouselCards(raw: String?): List<CarouselCard> {
        if (raw.isNullOrBlank()) return emptyList()
        /**
         * A malformed string throws in the JSONArray constructor and the catch returns an empty
         * list, so the caller behaves as if no carousel was sent.
         */
        return try {
            val arr = JSONArray(raw)
            val out = ArrayList<CarouselCard>(arr.length())
            for (i in 0 until arr.length()) {
                // Non-object rows are skipped rather than failing the whole array.
                val obj = arr.optJSONObject(i) ?: continue
                // Tries the snake_case key first, then camelCase; optString gives an empty string
                // for a missing key, so a row with neither is dropped by the blank check.
                val imageUrl = obj.optString("image_url").takeIf { it.isNotBlank() }
                    ?: obj.optString("imageUrl")
                if (imageUrl.isBlank()) continue
                // The action URL stays null unless one of the two keys has non-blank text.
                val actionUrl = obj.optString("action_url").takeIf { it.isNotBlank() }
                    ?: obj.optString("actionUrl").takeIf { it.isNotBlank() }
                out.add(CarouselCard(imageUrl = imageUrl, actionUrl = actionUrl))
            }
            out
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Apply the multi-image carousel via a custom RemoteViews layout. Returns
     * true when the carousel was applied (caller skips the BigPictureStyle fallback), false
     * on any failure path (caller falls back to single-image BigPictureStyle rendering).
     */
    private fun applyCarousel(
        context: Context,
        builder: NotificationCompat.Builder,
        notificationId: String,
        title: String,
        body: String,
        cards: List<CarouselCard>,
    ): Boolean {
        return try {
            // Cap slot count + download bitmaps. Failed downloads are skipped silently;
            // fewer than two usable bitmaps means no carousel.
            val slotIds = intArrayOf(
                R.id.selrator_carousel_img_0,
                R.id.selrator_carousel_img_1,
                R.id.selrator_carousel_img_2,
                R.id.selrator_carousel_img_3,
            )
            // Holds at most MAX_CAROUSEL_SLOTS successful downloads in card order, matching the
            // four slot view IDs above.
            val bitmaps = ArrayList<Pair<CarouselCard, Bitmap>>(MAX_CAROUSEL_SLOTS)
            for (card in cards) {
                if (bitmaps.size >= MAX_CAROUSEL_SLOTS) break
                // A failed download skips that card and the next one is tried. With cards A to E
                // and B failing, the slots show A, C, D and E.
                val bm = downloadScaledBitmap(card.imageUrl, CAROUSEL_THUMB_MAX_PX) ?: continue
                bitmaps.add(card to bm)
            }
            // Returning here leaves the builder untouched, since no builder call has happened yet.
            if (bitmaps.size < 2) return false

            val views = RemoteViews(context.packageName, R.layout.selrator_notification_carousel)
            views.setTextViewText(R.id.selrator_carousel_title, title)
            if (body.isBlank()) {
                views.setViewVisibility(R.id.selrator_carousel_body, android.view.View.GONE)
            } else {
                views.setTextViewText(R.id.selrator_carousel_body, body)
            }

            // Hide unused slots; render bitmaps + per-card PendingIntents.
            for (i in slotIds.indices) {
                // Filled slots are made visible and unused ones gone, so with two bitmaps, slots 2
                // and 3 are hidden.
                if (i < bitmaps.size) {
                    val (card, bitmap) = bitmaps[i]
                    views.setImageViewBitmap(slotIds[i], bitmap)
                    views.setViewVisibility(slotIds[i], android.view.View.VISIBLE)
                    val pi = carouselCardIntent(context, notificationId, i, card)
                    // Without a launch activity the slot shows its image but has no click target.
                    if (pi != null) views.setOnClickPendingIntent(slotIds[i], pi)
                } else {
                    views.setViewVisibility(slotIds[i], android.view.View.GONE)
                }
            }

            // Counts cards past the fourth slot and also cards whose download failed. Six cards
            // with four images give "+2 more"; three cards with one failure give "+1 more".
            val extra = cards.size - bitmaps.size
            if (extra > 0) {
                views.setTextViewText(R.id.selrator_carousel_more, "+$extra more")
                views.setViewVisibility(R.id.selrator_carousel_more, android.view.View.VISIBLE)
            } else {
                views.setViewVisibility(R.id.selrator_carousel_more, android.view.View.GONE)
            }

            // The first thumbnail also serves as the large icon. DecoratedCustomViewStyle keeps
            // the system header around the custom expanded layout.
            builder.setLargeIcon(bitmaps[0].second)
            builder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
            builder.setCustomBigContentView(views)
            true
        } catch (_: Exception) {
            false
        }
    }

    /** Build per-card PendingIntent that forwards index + deep link via intent extras. */
    private fun carouselCardIntent(
        context: Context,
        notificationId: String,
        index: Int,
        card: CarouselCard,
    ): PendingIntent? {
        // Each card builds a fresh launch intent, so extras from one card never leak into another.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
        launchIntent.putExtra("notification_id", notificationId)
        launchIntent.putExtra("carousel_index", index)
        // The card's URL is sent under both deep_link_url and action_url; cards without one carry
        // only the index.
        card.actionUrl?.let {
            launchIntent.putExtra("deep_link_url", it)
            launchIntent.putExtra("action_url", it)
        }
        launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // The request code includes the card index, so the card intents do not collapse into one
        // PendingIntent carrying the last card's extras.
        return PendingIntent.getActivity(
            context,
            (notificationId + "_card_" + index).hashCode(),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Download + inSampleSize-downscale a bitmap so its longest edge fits maxPx. Returns
     * null on any error so callers can skip the card.
     */
    private fun downloadScaledBitmap(url: String, maxPx: Int): Bitmap? {
        return try {
            // The whole response is read into memory once so it can be decoded twice.
            val bytes = URL(url).openStream().use { it.readBytes() }
            // This first pass only fills outWidth and outHeight without allocating pixels.
            // Undecodable bytes leave these non-positive.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            var sampleSize = 1
            val longest = maxOf(opts.outWidth, opts.outHeight)
            // Doubles the sample size until the longest edge fits. For 1200 by 800 with maxPx 320,
            // the values 1200, 600 and 300 give a sample size of 4 and about a 300 by 200 bitmap.
            // A failed bounds decode skips the loop.
            while (longest > 0 && longest / sampleSize > maxPx) sampleSize *= 2
            val load = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            // Returns null when the bytes cannot be decoded, which the caller treats like a failed
            // download.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, load)
        } catch (_: Exception) {
            null
        }
    }
}
