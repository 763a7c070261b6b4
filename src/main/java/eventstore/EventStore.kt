/*
 * Opens a SQLite database that holds dropped-event counts by log source and reason, and a single
 * row with the last metrics upload time. That row is seeded from clock when the tables are
 * created.
 */
package eventstore

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The database of dropped-event counts and of the last metrics upload time. */
class EventStore(context: Context, @JvmField val clock: Clock) : SQLiteOpenHelper(context, "events.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT, reason INTEGER, events_dropped_count INTEGER)")
        db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER)")
        // Seeds the one state row, so a later update of last_metrics_upload_ms has a row to
        // change. The value is the clock reading at creation.
        db.execSQL("INSERT INTO global_log_event_state VALUES (?)", arrayOf(clock.now()))
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun interface Operation {
        fun apply(input: Any?): Any?
    }

    fun interface Clock {
        fun now(): Long
    }
}
