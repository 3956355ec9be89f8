/*
 * The example's launcher activity. Tapped notifications, their action buttons and carousel cards
 * open it; it hands that intent to the module, and forwards the notification permission answer.
 */
package io.selrator.example

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import io.selrator.notifications.PushSubscriptionManager

class ExampleActivity : Activity() {

    private val notifications get() = (application as ExampleApp).notifications

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        notifications.handleNotificationIntent(intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PushSubscriptionManager.PERMISSION_REQUEST_CODE) {
            notifications.pushSubscription.handlePermissionResult(
                grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
            )
        }
    }
}
