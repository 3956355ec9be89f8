/*
 * Stand-in for the core SDK's module contract (io.selrator.core.SelraTorModule), written from this
 * project's calls: the lifecycle the core SDK drives each feature module through.
 */
package io.selrator.core

import io.selrator.managers.ApiClient

interface SelraTorModule {
    val name: String
    val version: String

    fun configure(config: SelraTorConfig)

    fun setNetworkClient(client: ApiClient) {}

    fun clearCache() {}

    fun reset()

    fun onAllModulesReady(eventBus: SelraTorEventBus)
}
