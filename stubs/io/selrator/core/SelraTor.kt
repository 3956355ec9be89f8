/*
 * Stand-in for the core SDK's entry point (io.selrator.core.SelraTor), its billing side. No store
 * or backend can be reached here, so the customer is unpaid: no active subscription and no active
 * entitlement. Offerings are read from the product catalogue stubs/selrator_catalogue.json, and the
 * SDK counts as configured once that catalogue has loaded.
 */
package io.selrator.core

import org.json.JSONObject

object SelraTor {

    data class CustomerInfo(val activeSubscriptions: List<String>, val entitlements: List<Entitlement>)

    data class Entitlement(val identifier: String, val isActive: Boolean)

    data class Offering(val identifier: String, val packages: List<Package>)

    data class Package(
        val identifier: String,
        val metadata: Map<String, Any?>?,
        val storeProduct: StoreProduct?,
        val backendProduct: BackendProduct?
    )

    data class StoreProduct(val title: String)

    data class BackendProduct(
        val productIdentifier: String,
        val productType: String?,
        val displayName: String?,
        val subscriptionPeriod: String?
    )

    private var customerInfo = CustomerInfo(emptyList(), emptyList())
    private var customerInfoFetchedAt = 0L

    private val catalogue: List<Offering>? by lazy { loadCatalogue() }

    fun isConfigured(): Boolean = catalogue != null

    suspend fun getCustomerInfo(forceRefresh: Boolean): Result<CustomerInfo> {
        if (forceRefresh || customerInfoFetchedAt == 0L) customerInfoFetchedAt = System.currentTimeMillis()
        return Result.success(customerInfo)
    }

    suspend fun refreshEntitlementsIfStale(maxAgeMillis: Long) {
        if (System.currentTimeMillis() - customerInfoFetchedAt >= maxAgeMillis) getCustomerInfo(true)
    }

    fun getOfferings(): List<Offering>? = catalogue

    private fun loadCatalogue(): List<Offering>? {
        val text = SelraTor::class.java.getResourceAsStream("/selrator_catalogue.json")
            ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: return null
        val offerings = JSONObject(text).getJSONArray("offerings")
        return (0 until offerings.length()).map { i ->
            val offering = offerings.getJSONObject(i)
            val packages = offering.getJSONArray("packages")
            Offering(offering.getString("identifier"), (0 until packages.length()).map { j ->
                val pkg = packages.getJSONObject(j)
                val product = pkg.optJSONObject("product")
                Package(
                    identifier = pkg.getString("identifier"),
                    metadata = pkg.optJSONObject("metadata")?.let { m -> m.keySet().associateWith { m.get(it) } },
                    storeProduct = pkg.optString("store_title").takeIf { it.isNotEmpty() }?.let { StoreProduct(it) },
                    backendProduct = product?.let {
                        BackendProduct(
                            productIdentifier = it.getString("product_identifier"),
                            productType = it.optString("product_type").takeIf { t -> t.isNotEmpty() },
                            displayName = it.optString("display_name").takeIf { t -> t.isNotEmpty() },
                            subscriptionPeriod = it.optString("subscription_period").takeIf { t -> t.isNotEmpty() }
                        )
                    }
                )
            })
        }
    }
}
