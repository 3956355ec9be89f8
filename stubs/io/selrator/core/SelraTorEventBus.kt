/*
 * Stand-in for the core SDK's event bus (io.selrator.core.SelraTorEventBus): in-memory
 * publish/subscribe by event name; emit runs every subscriber of that name on the calling thread.
 */
package io.selrator.core

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class SelraTorEventBus {

    class Event(val name: String, val properties: Map<String, Any?>?)

    private val subscribers = ConcurrentHashMap<String, CopyOnWriteArrayList<(Event) -> Unit>>()

    fun subscribe(name: String, handler: (Event) -> Unit) {
        subscribers.computeIfAbsent(name) { CopyOnWriteArrayList() }.add(handler)
    }

    fun emit(name: String, properties: Map<String, Any?>? = null) {
        val event = Event(name, properties)
        subscribers[name]?.forEach { it(event) }
    }
}
