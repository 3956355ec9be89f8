/*
 * Stand-in for the core SDK's configuration (io.selrator.core.SelraTorConfig): only the logging
 * flag that this project reads.
 */
package io.selrator.core

data class SelraTorConfig(val enableLogging: Boolean = false)
