// Stand-in for the Play Billing library's billing result, which no registry here serves: a response
// code and a debug message.
package com.android.billingclient.api

class a_2(@JvmField val a: Int, @JvmField val b: String)
