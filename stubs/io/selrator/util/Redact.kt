/*
 * Stand-in for the core SDK's log redaction (io.selrator.util.Redact): masks an id for logs,
 * keeping its first and last two characters when it is long enough to hide the rest.
 */
package io.selrator.util

object Redact {
    fun userId(id: String): String = if (id.length <= 6) "***" else id.take(2) + "***" + id.takeLast(2)
}
