/*
 * Test helpers: the example host app as Robolectric starts it, its posted notifications, and the
 * billing stand-in's customer, which only tests set (by reflection) to paid.
 */
package io.selrator.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import io.selrator.core.SelraTor
import io.selrator.example.ExampleApp
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: ExampleApp get() = RuntimeEnvironment.getApplication() as ExampleApp

val posted: List<Notification>
    get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

val Notification.title: String? get() = extras.getString(Notification.EXTRA_TITLE)
val Notification.text: String? get() = extras.getString(Notification.EXTRA_TEXT)

private val customerField = SelraTor::class.java.getDeclaredField("customerInfo").apply { isAccessible = true }

fun setCustomer(info: SelraTor.CustomerInfo) = customerField.set(null, info)

val unpaid = SelraTor.CustomerInfo(emptyList(), emptyList())
