// Stand-in for the Play Billing library's billing result, which no registry here serves: a response
// code and a debug message.
package com.android.billingclient.api

class BillingResult(@JvmField val responseCode: Int, @JvmField val debugMessage: String)
