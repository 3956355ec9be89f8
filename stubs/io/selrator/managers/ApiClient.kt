/*
 * Stand-in for the core SDK's network client (io.selrator.managers.ApiClient): this project only
 * passes it through.
 */
package io.selrator.managers

class ApiClient
