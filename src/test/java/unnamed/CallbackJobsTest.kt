/*
 * Checks the work CallbackDispatcher does when it is built from an object and a case number and
 * then called through one of its callback methods. Each test builds the object, calls the matching
 * method directly, and asserts on what the object or its listeners received. The same case number,
 * such as 0, leads to different work for different objects, so each test names both.
 */
package unnamed

import android.database.DatabaseUtils
import android.database.MatrixCursor
import billing.BillingMessages
import bridge.ResultAdapter
import com.android.billingclient.api.BillingResult
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Transaction
import common.Completion
import credentials.AuthCredentials
import credentials.UserIdentity
import documents.StoredDocument
import eventstore.EventStore
import identity.TokenProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import player.PlayerEvents
import player.TrackItem
import player.TrackMetadata
import player.VideoDimensions
import playback.PlaybackSnapshot
import replies.ReplyAdapter
import storage.DocumentCache
import webview.WebViewMessages
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Robolectric supplies the application context that the EventStore test opens its database with.
 */
@RunWith(RobolectricTestRunner::class)
class CallbackJobsTest {
    @Test
    fun handleStoresTheProviderAndTellsOfEachUser() {
        val credentials = AuthCredentials()
        val heard = ArrayList<UserIdentity>()
        credentials.changeListener = AuthCredentials.Listener { heard.add(it) }
        val registered = ArrayList<TokenProvider.TokenListener>()
        val provider = object : TokenProvider {
            override fun currentUid() = "bob"

            override fun addTokenListener(listener: TokenProvider.TokenListener) {
                registered.add(listener)
            }
        }
        // handle stores the provider and registers tokenListener. The counter at 1 and "bob" being
        // heard show that it also reports currentUid once right away.
        CallbackDispatcher(credentials, 0).handle { provider }
        assertSame(provider, credentials.provider)
        assertEquals(1, credentials.tokenCounter)
        assertEquals(listOf(credentials.tokenListener), registered)
        // A null uid from the provider counts as a second token and is heard as UNAUTHENTICATED.
        registered[0].onToken(null)
        assertEquals(2, credentials.tokenCounter)
        assertEquals(listOf(UserIdentity("bob"), UserIdentity.UNAUTHENTICATED), heard)
    }

    @Test
    fun onCompleteCancelsThePendingTimeoutOrSaysDone() {
        val timer = Executors.newSingleThreadScheduledExecutor()
        // A timeout an hour away is still pending when onComplete runs, so its cancellation can be
        // observed.
        val timeout = timer.schedule({}, 1, TimeUnit.HOURS)
        // Case 11 on a ScheduledFuture cancels it when the task completes.
        CallbackDispatcher(timeout, 11).onComplete(Tasks.forResult(null))
        assertTrue(timeout.isCancelled)
        timer.shutdown()
        var said: Any? = "nothing"
        // Case 0 on a Completion.Callback calls done with null, which replaces the "nothing"
        // marker.
        CallbackDispatcher(Completion.Callback { said = it }, 0).onComplete(Tasks.forResult(null))
        assertNull(said)
    }

    @Test
    fun billingReplyIsSuccessErrorOrNoConnection() {
        var outcome: Any? = null
        val result = object : BillingMessages.VoidResult {
            override fun success() {
                outcome = "success"
            }

            override fun error(error: Throwable) {
                outcome = error
            }
        }
        // Case 17 with an empty list reports success.
        CallbackDispatcher(result, 17).reply(listOf<Any?>())
        assertEquals("success", outcome)
        // A three-element list is read as code, message and details, in that order, into a
        // ChannelError.
        CallbackDispatcher(result, 17).reply(listOf("code", "message", "details"))
        val error = outcome as BillingMessages.ChannelError
        assertEquals(listOf("code", "message", "details"), listOf(error.code, error.message, error.details))
        // A null reply means no answer came, which gives connectionError for the
        // alternative-billing channel. The expected channel name below is matched letter for
        // letter, including its casing.
        CallbackDispatcher(result, 17).reply(null)
        val channel = "dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.userSelectedalternativeBilling"
        val lost = outcome as BillingMessages.ChannelError
        assertEquals(listOf("channel-error", "Unable to establish connection on channel: '$channel'."), listOf(lost.code, lost.message))
    }

    @Test
    fun voidRepliesAreHandedOn() {
        val heard = ArrayList<Any?>()
        val callback = WebViewMessages.FlutterApiReply.Callback { heard.add(it) }
        // Cases 26, 28 and 27 each drop the value they are given and reply null to the callback:
        // through ResultAdapter, through ReplyAdapter, and directly.
        CallbackDispatcher(ResultAdapter(callback), 26).reply("ignored")
        CallbackDispatcher(ReplyAdapter(callback), 28).reply("ignored")
        CallbackDispatcher(callback, 27).reply("ignored")
        assertEquals(listOf(null, null, null), heard)
    }

    @Test
    fun apply7ResetsTheClientMetrics() {
        var now = 1L
        // The clock reads now on every call, so the 1 at creation seeds the state row and 1234 is
        // what case 7 writes later.
        val store = EventStore(RuntimeEnvironment.getApplication()) { now }
        val database = store.writableDatabase
        // One dropped-event row, which the reset must delete.
        database.execSQL("INSERT INTO log_event_dropped VALUES ('app', 1, 5)")
        now = 1234
        // Case 7 on the store deletes every dropped-event row, sets the upload time to the clock's
        // current value, and returns null.
        assertNull(CallbackDispatcher(store, 7).apply(database))
        assertEquals(0L, DatabaseUtils.queryNumEntries(database, "log_event_dropped"))
        assertEquals(1234L, DatabaseUtils.longForQuery(database, "SELECT last_metrics_upload_ms FROM global_log_event_state", null))
    }

    @Test
    fun applyDecodesACachedDocumentRow() {
        val rows = MatrixCursor(arrayOf("contents", "state"))
        // contents holds the JSON bytes and state holds the StoredDocument state; the second row
        // has no fields.
        rows.addRow(arrayOf("""{"key":"rooms/a","fields":{"size":3}}""".toByteArray(), StoredDocument.FOUND))
        rows.addRow(arrayOf("""{"key":"rooms/b"}""".toByteArray(), StoredDocument.MISSING))
        // apply reads the row the cursor is on, so the cursor is positioned first.
        rows.moveToFirst()
        val found = CallbackDispatcher(DocumentCache(), 0).apply(rows) as StoredDocument
        // The found row keeps its field values, e.g. size 3.
        assertEquals(listOf("rooms/a", 3, true), listOf(found.key, found.fields!!.getInt("size"), found.isFound()))
        rows.moveToNext()
        val missing = CallbackDispatcher(DocumentCache(), 0).apply(rows) as StoredDocument
        assertEquals(listOf("rooms/b", null, true), listOf(missing.key, missing.fields, missing.isMissing()))
    }

    @Test
    fun billingResultIsTranslated() {
        var message: Any? = null
        // Case 0 on a ResultCallback passes the result in Translator's list form, so code 7
        // arrives as 7L.
        CallbackDispatcher(BillingMessages.ResultCallback { message = it }, 0).billingResultReceived(BillingResult(7, "owned"))
        assertEquals(listOf(7L, "owned"), message)
    }

    @Test
    fun invokeTellsTheListenerEachEvent() {
        val heard = ArrayList<Any>()
        val listener = object : PlayerEvents.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                heard.add(state)
            }

            override fun onTrackItem(item: TrackItem) {
                heard.add(item)
            }

            override fun onTrackMetadata(metadata: TrackMetadata) {
                heard.add(metadata)
            }

            override fun onVideoDimensions(dimensions: VideoDimensions) {
                heard.add(dimensions)
            }
        }
        val events = listOf(TrackItem(), TrackMetadata(), VideoDimensions())
        // Case 2 on a PlaybackSnapshot reports its state. Cases 3, 4 and 5 hand the track item,
        // the metadata and the dimensions to the matching listener method.
        CallbackDispatcher(PlaybackSnapshot(3), 2).invoke(listener)
        CallbackDispatcher(events[0], 3).invoke(listener)
        CallbackDispatcher(events[1], 4).invoke(listener)
        CallbackDispatcher(events[2], 5).invoke(listener)
        // The listener hears the events in the order the dispatchers ran.
        assertEquals(listOf(3) + events, heard)
    }

    /**
     * Each snapshot is checked to point back at this one instance.
     */
    private val firestore = FirebaseFirestore()

    /**
     * Runs then on a Transaction with a task that already holds the given documents, and returns
     * the snapshot it gives.
     */
    private fun lookUp(vararg documents: StoredDocument) =
        CallbackDispatcher(Transaction(firestore), 0).then(Tasks.forResult(listOf(*documents))) as DocumentSnapshot

    @Test
    fun thenGivesASnapshotOfTheOneDocument() {
        val found = StoredDocument("rooms/a", JSONObject(), StoredDocument.FOUND)
        // Exactly one found document gives a snapshot carrying its key and the document itself.
        val snapshot = lookUp(found)
        assertEquals(listOf(firestore, "rooms/a", found), listOf(snapshot.firestore, snapshot.key, snapshot.document))
        // A missing document still gives a snapshot of its key, but with no document.
        val missing = lookUp(StoredDocument("rooms/b", null, StoredDocument.MISSING))
        assertEquals(listOf("rooms/b", null), listOf(missing.key, missing.document))
    }

    @Test
    fun thenFailsOnAnyOtherLookup() {
        val found = StoredDocument("rooms/a", JSONObject(), StoredDocument.FOUND)
        // Two documents fail with an AssertionError about the mismatch in count.
        val two = assertThrows(AssertionError::class.java) { lookUp(found, found) }
        assertEquals("Mismatch in docs returned from document lookup.", two.message)
        // State 0 is neither found nor missing, so the lookup fails with a message naming the
        // document's class.
        val unknown = assertThrows(AssertionError::class.java) { lookUp(StoredDocument("rooms/c", null, 0)) }
        assertEquals("BatchGetDocumentsRequest returned unexpected document type: documents.StoredDocument", unknown.message)
        val cause = IllegalStateException("offline")
        val failed = CallbackDispatcher(Transaction(firestore), 0)
        // A failed lookup task rethrows its own exception unchanged rather than wrapping it.
        assertSame(cause, assertThrows(IllegalStateException::class.java) { failed.then(Tasks.forException(cause)) })
    }
}
