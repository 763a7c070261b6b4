/*
 * Routes many unrelated callbacks through one class: each instance carries a payload object and a
 * caseId, and every callback method casts the payload to the type its case expects before acting
 * on it. onMessage decodes channel arguments from a list, calls the matching host API, and replies
 * with either a one-element result list or the list produced by a wrapError helper. The other
 * methods handle task completion and continuation, channel replies, a database step, billing
 * results, fan-out of player events, and the document lookup inside a Firestore transaction.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.Browser
import android.text.TextUtils
import android.webkit.CookieManager

import androidx.core.graphics.drawable.IconCompat

import auth.AuthContinuation
import auth.FactorEnrollment

import authplugin.AuthMessages
import authplugin.FactorApiImpl
import authplugin.FactorReplyCallback
import authplugin.FactorTaskListener
import authplugin.UserReplyCallback
import authplugin.UserTaskListener

import billing.BillingMessages
import billing.Translator

import bridge.ResultAdapter

import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Transaction

import common.Channel
import common.Completion
import common.Failure
import common.ReplySink

import conversion.Values

import credentials.AuthCredentials
import credentials.UserIdentity

import documents.StoredDocument

import events.EventSource

import eventstore.EventStore

import exceptions.AuthPluginException

import firebaseplugin.HostApiImpl
import firebaseplugin.PluginMessages

import hostinfo.InfoHostApiImpl
import hostinfo.InfoMessages

import identity.TokenProvider
import identity.UserRecord

import inject.DeferredValue
import inject.ValueProvider

import io.flutter.plugins.firebase.core.FlutterFirebasePlugin

import java.util.Objects
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import listeners.Registry

import messaging.Errors

import playback.DispatchRunnable
import playback.EventHub
import playback.PlaybackSnapshot

import player.PlayerEvents
import player.TrackItem
import player.TrackMetadata
import player.VideoDimensions

import preferences.PreferencesHostApiImpl
import preferences.PreferencesMessages

import quickactions.ActionMessages
import quickactions.ActionsHostApiImpl
import quickactions.ActionsReply

import replies.ReplyAdapter

import shortcut.ShortcutDetails

import storage.DocumentCache

import streams.Dispatcher

import urllauncher.LauncherMessages
import urllauncher.UrlLauncher

import util.Converter

import webview.ClientHostApiImpl
import webview.CookieManagerHostApiImpl
import webview.DisposalHostApiImpl
import webview.WebViewFactory
import webview.WebViewMessages

import work.QueuedRunnable
import work.TaskQueue

/**
 * payload and caseId are fixed at construction, so a payload that does not match the type its case
 * casts to throws ClassCastException only when the callback runs.
 */
class CallbackDispatcher(
    @JvmField val payload: Any,
    @JvmField val caseId: Int
) : Channel.MessageHandler, EventHub.Event, EventSource.Handler, TaskQueue.Callback, EventStore.Operation,
    Continuation<Any?, Any?>, DeferredValue.Handler, Converter, OnCompleteListener<Any?>,
    Dispatcher.Callback, Channel.Reply, Registry.Callback {

    /**
     * o holds the decoded arguments as a list. Synchronous cases send [result] or [null] on
     * success. Cases 14, 15, 16 and 20 hand the reply to a callback object that answers later.
     */
    override fun onMessage(o: Any?, reply: ReplySink) {
        when (caseId) {
            0 -> {
                val api = payload as ToggleApi
                // The message is the first argument. Success replies [null], and any Throwable
                // from toggle becomes the error list from Errors.wrapError.
                val message = (o as List<Any?>)[0] as ToggleMessage
                val wrapped: List<Any?> = try {
                    api.toggle(message)
                    listOf<Any?>(null)
                } catch (exception: Throwable) {
                    Errors.wrapError(exception)
                }
                reply.send(wrapped)
            }
            14 -> {
                val list = ArrayList<Any?>()
                val appId = (o as ArrayList<*>)[0] as String?
                val callback = UserReplyCallback(list, reply)
                val user = FactorApiImpl.users.get(appId)
                // Nothing catches here, so an appId with no registered user throws
                // NullPointerException out of this handler.
                Preconditions.checkNotNull(user)
                val record = user as UserRecord
                // Gets the FirebaseAuth bound to the user's app and asks its backend for an ID
                // token. The task is continued with AuthContinuation, and the outcome goes to the
                // reply callback through UserTaskListener.
                val auth = FirebaseAuth.getInstance(record.appSource.app)
                auth.backend.issueIdToken(record, auth.appName).continueWithTask(AuthContinuation(auth))
                    .addOnCompleteListener(UserTaskListener(callback, 2))
            }
            15 -> {
                val list = ArrayList<Any?>()
                val _args = o as ArrayList<*>
                val app = _args[0] as AuthMessages.AppInfo?
                val assertionId = _args[1] as String?
                val displayName = _args[2] as String?
                val callback = FactorReplyCallback(list, reply)
                val enrollment: FactorEnrollment
                // Arguments are app, assertion id and display name, in that order. If no
                // enrollment can be resolved, the error goes to the callback and the handler
                // returns before any task starts.
                try {
                    enrollment = FactorApiImpl.enrollmentFor(app)
                } catch (exception: AuthPluginException) {
                    callback.onError(exception)
                    return
                }
                // The assertion is looked up by its id in FactorApiImpl.assertions, and the
                // enrollment outcome is delivered through FactorTaskListener.
                enrollment.enroll(FactorApiImpl.assertions.get(assertionId), displayName)
                    .addOnCompleteListener(FactorTaskListener(callback, 1))
            }
            16 -> {
                val api = payload as PluginMessages.HostApi
                val list = ArrayList<Any?>()
                val _args = o as ArrayList<*>
                val name = _args[0] as String?
                val request = _args[1] as PluginMessages.Request?
                val result = PluginMessages.HostApi.ReplyResult(list, reply)
                val impl = api as HostApiImpl
                // The request runs on FlutterFirebasePlugin's cached thread pool with this
                // completion source. completeWith ties the reply to that source, so the answer
                // arrives whenever the background runnable settles it.
                val source = TaskCompletionSource<Any?>()
                FlutterFirebasePlugin.cachedThreadPool.execute(DispatchRunnable(impl, request, name, source, 4))
                HostApiImpl.completeWith(source, result)
            }
            19 -> {
                val api = payload as InfoMessages.InfoHostApi
                var list = ArrayList<Any?>()
                try {
                    // Takes no arguments. The implementation's value goes through Values.convert,
                    // and a failure during conversion is wrapped instead of thrown.
                    list.add(0, Values.convert((api as InfoHostApiImpl).value))
                } catch (exception: Throwable) {
                    list = InfoMessages.wrapError(exception)
                }
                reply.send(list)
            }
            20 -> {
                val api = payload as ActionMessages.ActionsHostApi
                val list = ArrayList<Any?>()
                val items = (o as ArrayList<*>)[0] as List<*>?
                val actionsReply = ActionsReply(list, reply)
                val impl = api as ActionsHostApiImpl
                val shortcuts = ArrayList<Any?>()
                // Builds one ShortcutDetails per item. A failure on any item throws before
                // anything is queued, so a bad item blocks the whole batch.
                for (item in items as List<ActionMessages.ShortcutItem>) {
                    val icon = item.icon
                    val type = item.type
                    val title = item.title
                    val shortcut = ShortcutDetails()
                    val context = impl.context
                    shortcut.context = context
                    shortcut.id = type
                    // Look the icon up as a drawable first, then as a mipmap.
                    var iconId: Int
                    // getIdentifier returns 0 when no resource matches. For example, an icon name
                    // found only as a mipmap misses the drawable lookup and takes the mipmap id,
                    // while a null or unknown name leaves 0.
                    if (icon == null) {
                        iconId = 0
                    } else {
                        val packageName = context.packageName
                        val resources = context.resources
                        iconId = resources.getIdentifier(icon, "drawable", packageName)
                        if (iconId == 0) {
                            iconId = resources.getIdentifier(icon, "mipmap", packageName)
                        }
                    }
                    val packageName = context.packageName
                    // Uses the app's own launch intent and throws if the package has none. The
                    // shortcut type rides as an extra under the fixed key, and NEW_TASK with
                    // SINGLE_TOP is added.
                    val intent = context.packageManager.getLaunchIntentForPackage(packageName)!!
                        .setAction(Intent.ACTION_RUN).putExtra("some unique action key", type)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    // Only a positive id sets an icon, so an unresolved name gives a shortcut
                    // without one.
                    if (iconId > 0) {
                        shortcut.icon = IconCompat.createWithResource(context.resources, context.packageName, iconId)
                    }
                    shortcut.shortLabel = title
                    shortcut.longLabel = title
                    shortcut.intents = arrayOf(intent)
                    // A null or empty title throws IllegalArgumentException, and no try surrounds
                    // it, so it leaves onMessage rather than becoming an error reply.
                    if (TextUtils.isEmpty(title)) {
                        throw IllegalArgumentException("Shortcut must have a non-empty label")
                    }
                    val intents = shortcut.intents
                    if (intents == null || intents.isEmpty()) {
                        throw IllegalArgumentException("Shortcut must have an intent")
                    }
                    shortcuts.add(shortcut)
                }
                val executor = ActionsHostApiImpl.MainThreadExecutor()
                // The pool has no core threads, at most one worker and a one-second keep-alive, so
                // QueuedRunnable runs on a single background thread that ends after idling. The
                // runnable is given the main-thread executor and the reply wrapper.
                ThreadPoolExecutor(0, 1, 1L, TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>())
                    .execute(QueuedRunnable(impl, shortcuts, executor, actionsReply, 2))
            }
            21 -> {
                val api = payload as PreferencesMessages.PreferencesHostApi
                var list = ArrayList<Any?>()
                val _args = o as ArrayList<*>
                val key = _args[0] as String?
                val values = _args[1] as List<*>?
                try {
                    val impl = api as PreferencesHostApiImpl
                    // The list is stored as one string under key: the fixed prefix followed by
                    // listEncoder's output. commit() writes synchronously and returns a Boolean,
                    // and that Boolean is the reply value.
                    list.add(
                        0,
                        impl.preferences.edit()
                            .putString(key, "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu" + impl.listEncoder.encode(values))
                            .commit()
                    )
                } catch (exception: Throwable) {
                    list = PreferencesMessages.wrapError(exception)
                }
                reply.send(list)
            }
            22 -> {
                val api = payload as LauncherMessages.UrlLauncherApi
                var list = ArrayList<Any?>()
                val _args = o as ArrayList<*>
                val openUrlArg = _args[0] as String?

                val headersArg = _args[1] as Map<*, *>?
                try {
                    val launcher = api as UrlLauncher
                    // Without an attached activity, NoActivityException is thrown and reaches the
                    // caller as a wrapped error, not as false.
                    if (launcher.activity == null) {
                        throw LauncherMessages.NoActivityException()
                    }
                    // The header map becomes a Bundle under Browser.EXTRA_HEADERS, so a browser
                    // that reads that extra sends those headers with the request.
                    val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(openUrlArg))
                        .putExtra(Browser.EXTRA_HEADERS, UrlLauncher.headersBundle(headersArg))
                    // Only ActivityNotFoundException maps to false, meaning no app can handle the
                    // URL. Any other failure falls to the outer catch and is wrapped.
                    val opened = try {
                        launcher.activity.startActivity(intent)
                        true
                    } catch (exception: ActivityNotFoundException) {
                        false
                    }
                    list.add(0, opened)
                } catch (exception: Throwable) {
                    list = LauncherMessages.wrapError(exception)
                }
                reply.send(list)
            }
            24 -> {
                val api = payload as WebViewMessages.CookieManagerHostApi
                var list = ArrayList<Any?>()
                val _args = o as ArrayList<*>
                val number = _args[0] as Number?
                val url = _args[1] as String?
                val value = _args[2] as String?
                try {
                    // Identifiers can arrive as Int or Long depending on their size, so toLong
                    // normalizes them before the instance lookup.
                    val identifier = number?.toLong()
                    val manager = (api as CookieManagerHostApiImpl).instances.getInstance(identifier) as CookieManager?
                    Objects.requireNonNull(manager)
                    manager!!.setCookie(url, value)
                    list.add(0, null)
                } catch (exception: Throwable) {
                    list = WebViewMessages.wrapError(exception)
                }
                reply.send(list)
            }
            25 -> {
                val api = payload as WebViewMessages.ClientHostApi
                var list = ArrayList<Any?>()
                val number = (o as ArrayList<*>)[0] as Number?
                try {
                    val identifier = number?.toLong()
                    val impl = api as ClientHostApiImpl
                    // Creates a fresh client bound to the implementation's Flutter API and
                    // registers it under the identifier sent by the caller.
                    val client = ClientHostApiImpl.Client(impl.flutterApi)
                    impl.instances.addInstance(identifier, client)
                    list.add(0, null)
                } catch (exception: Throwable) {
                    list = WebViewMessages.wrapError(exception)
                }
                reply.send(list)
            }
            else -> {
                val api = payload as WebViewMessages.DisposalHostApi
                var list = ArrayList<Any?>()
                val number = (o as ArrayList<*>)[0] as Number?
                try {
                    val identifier: Long?
                    if (number == null) {
                        identifier = null
                    } else {
                        identifier = number.toLong()
                    }
                    val impl = api as DisposalHostApiImpl
                    // A null identifier throws here and ends up as a wrapped error reply.
                    val instanceId: Long = identifier!!
                    val manager = impl.instances
                    val instance = manager.getInstance(instanceId)
                    // Only platform web views are destroyed, while other instance types are just
                    // dropped from the manager. Destruction happens before the reference is
                    // removed.
                    if (instance is WebViewFactory.PlatformWebView) {
                        instance.destroy()
                    }
                    // The manager must still be open before its reference map is modified.
                    manager.ensureOpen()
                    manager.references.remove(instanceId)
                    list.add(0, null)
                } catch (exception: Throwable) {
                    list = WebViewMessages.wrapError(exception)
                }
                reply.send(list)
            }
        }
    }

    /**
     * Everything runs under the credentials monitor. The nested synchronized blocks re-enter the
     * same monitor, because JVM monitors are reentrant.
     */
    override fun handle(provider: ValueProvider) {
        val credentials = payload as AuthCredentials
        synchronized(credentials) {
            credentials.provider = provider.get() as TokenProvider
            synchronized(credentials) {
                // Each provider change bumps tokenCounter before listeners hear about it.
                credentials.tokenCounter++
                val listener = credentials.changeListener
                if (listener != null) {
                    val user = synchronized(credentials) {
                        val current = credentials.provider
                        // With no provider or no current uid, the listener receives
                        // UserIdentity.UNAUTHENTICATED. Otherwise it receives an identity built
                        // from the uid.
                        val uid: String? = if (current == null) null else current.currentUid()
                        if (uid != null) UserIdentity(uid) else UserIdentity.UNAUTHENTICATED
                    }
                    listener.onValue(user)
                }
            }
            // The token listener is attached only after the change listener has been told the
            // current identity.
            credentials.provider.addTokenListener(credentials.tokenListener)
        }
    }

    /**
     * For case 11, completion cancels the scheduled future without interrupting it, whatever the
     * task's outcome. Every other case just reports done(null).
     */
    override fun onComplete(task: Task<Any?>) {
        when (caseId) {
            11 -> {
                val future = payload as ScheduledFuture<*>
                future.cancel(false)
            }
            else -> {
                (payload as Completion.Callback).done(null)
            }
        }
    }

    override fun reply(o: Any?) {
        when (caseId) {
            17 -> {
                val result = payload as BillingMessages.VoidResult
                // A list longer than one element is read as code, message and details and passed
                // to ChannelError in the order details, code, message. For example,
                // ["E1","bad","x"] becomes an error, and [null] counts as success.
                if (o is List<*>) {
                    if (o.size > 1) {
                        val code = o[0] as String?
                        val message = o[1] as String?
                        val details = o[2] as String?
                        result.error(BillingMessages.ChannelError(details, code, message))
                    } else {
                        result.success()
                    }
                } else {
                    // A reply that is not a list is reported as a connection error naming this
                    // channel.
                    result.error(
                        BillingMessages.connectionError(
                            "dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.userSelectedalternativeBilling"
                        )
                    )
                }
            }
            26 -> {
                (payload as ResultAdapter).deliver(null)
            }
            28 -> {
                (payload as ReplyAdapter).reply(null)
            }
            else -> {
                (payload as WebViewMessages.FlutterApiReply.Callback).reply(null)
            }
        }
    }

    /**
     * Case 7 runs on an open SQLiteDatabase. The other cases treat input as a cursor already
     * positioned on a row.
     */
    override fun apply(input: Any?): Any? {
        when (caseId) {
            7 -> {
                val store = payload as EventStore
                val database = input as SQLiteDatabase
                // Clears every dropped-event row, then stamps last_metrics_upload_ms with the
                // store clock's current value, which is concatenated directly into the SQL. The
                // result is null.
                database.compileStatement("DELETE FROM log_event_dropped").execute()
                database.compileStatement(
                    "UPDATE global_log_event_state SET last_metrics_upload_ms=" +
                            store.clock
                                .now()
                ).execute()

                return null
            }
        }

        val cache = payload as DocumentCache

        val cursor = input as Cursor
        // Column 0 holds the encoded document bytes and column 1 an int. Both are passed to
        // decodeDocument, and its result is returned.
        val blob = cursor.getBlob(0)

        return cache.decodeDocument(
            cursor.getInt(1),
            blob)
    }

    /**
     * Translates the billing result into a message and reports it through the success callback.
     */
    fun billingResultReceived(billingResult: com.android.billingclient.api.BillingResult) {
        (payload as BillingMessages.ResultCallback).success(
            Translator.toMessage(billingResult)
        )
    }

    /**
     * o is the listener receiving the event, and payload is the event data. For case 2 only the
     * snapshot's state is passed on, and every other unlisted case treats payload as
     * VideoDimensions.
     */
    override fun invoke(o: Any?) {
        when (caseId) {
            2 -> {
                val snapshot = payload as PlaybackSnapshot
                (o as PlayerEvents.Listener).onPlaybackStateChanged(snapshot.state)
            }
            3 -> {
                val item = payload as TrackItem
                (o as PlayerEvents.Listener).onTrackItem(item)
            }
            4 -> {
                val metadata = payload as TrackMetadata
                (o as PlayerEvents.Listener).onTrackMetadata(metadata)
            }
            else -> {
                val dimensions = payload as VideoDimensions
                (o as PlayerEvents.Listener).onVideoDimensions(dimensions)
            }
        }
    }

    override fun then(task: Task<Any?>): Any? {

        val transaction = payload as Transaction
        // A failed lookup rethrows its exception, which fails the continuation's task.
        if (!task.isSuccessful) {
            throw task.exception!!
        }
        val result = task.result as List<*>
        // The lookup must return exactly one entry. Any other count calls Failure.fail.
        if (result.size != 1) {
            Failure.fail("Mismatch in docs returned from document lookup.")
        }

        val doc = result[0] as StoredDocument
        val found = doc.isFound()
        val firestore: FirebaseFirestore = transaction.firestore
        val snapshot: DocumentSnapshot
        // A found document yields a snapshot that carries its data. A missing one yields a
        // snapshot with no data for the same id, so a read of a nonexistent document still
        // succeeds. Any other document type calls Failure.fail.
        if (found) {
            snapshot = DocumentSnapshot(firestore, doc.key, doc, false, false)
        } else {
            if (!doc.isMissing()) {
                Failure.fail(
                    "BatchGetDocumentsRequest returned unexpected document type: " +
                            StoredDocument::class.java.canonicalName
                )
            }
            val documentId = doc.documentId
            snapshot = DocumentSnapshot(firestore, documentId, null, false, false)
        }
        return snapshot
    }
}
