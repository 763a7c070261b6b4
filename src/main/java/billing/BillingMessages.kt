/*
 * Declares the billing message types: the error the Flutter side answers with, the callbacks that
 * receive replies, and the conversion of a BillingResult into a two-element list.
 */
package billing

import com.android.billingclient.api.BillingResult

object BillingMessages {
    /** An error that the Flutter side answered. */
    class ChannelError(@JvmField val details: Any?, @JvmField val code: String?, message: String?) : Exception(message)

    interface VoidResult {
        fun success()

        fun error(error: Throwable)
    }

    fun interface ResultCallback {
        fun success(result: Any?)
    }

    /**
     * The error for a call that got no answer at all; its code is "channel-error" and its message
     * quotes channelName.
     */
    @JvmStatic
    fun connectionError(channelName: String) =
        ChannelError("", "channel-error", "Unable to establish connection on channel: '$channelName'.")
}

object Translator {
    @JvmStatic
    fun toMessage(result: BillingResult): List<Any?> = listOf(result.responseCode.toLong(), result.debugMessage)
}
