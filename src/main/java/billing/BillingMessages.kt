package billing

import com.android.billingclient.api.a_2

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

    @JvmStatic
    fun connectionError(channelName: String) =
        ChannelError("", "channel-error", "Unable to establish connection on channel: '$channelName'.")
}

object Translator {
    @JvmStatic
    fun toMessage(result: a_2): List<Any?> = listOf(result.a.toLong(), result.b)
}
