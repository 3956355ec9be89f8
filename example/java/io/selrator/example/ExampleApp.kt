/*
 * The example host app: creates the notifications module, configures it, wires it to the event
 * bus, and hands WorkManager its configuration on demand. messaging is where the app's push
 * transport delivers data maps.
 */
package io.selrator.example

import android.app.Application
import androidx.work.Configuration
import io.selrator.core.SelraTorConfig
import io.selrator.core.SelraTorEventBus
import io.selrator.notifications.SelraTorMessagingService
import io.selrator.notifications.SelraTorNotifications

class ExampleApp : Application(), Configuration.Provider {

    val eventBus = SelraTorEventBus()
    val messaging = SelraTorMessagingService()
    lateinit var notifications: SelraTorNotifications
        private set

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        notifications = SelraTorNotifications(this)
        notifications.configure(SelraTorConfig(enableLogging = true))
        notifications.onAllModulesReady(eventBus)
    }
}
