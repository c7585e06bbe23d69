/*
 * Stores conversations in a SQLite database with two tables: history keeps each conversation's two
 * languages under its id, and record keeps its rows under an autoincrement id, with history_id
 * pointing back to the conversation. saveHistory overwrites, so calling it before each new row
 * only refreshes the languages. Rows come back in insertion order, and collected is stored as an
 * integer that reads true when it is not zero.
 */
package model

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Saved conversations (their two languages) and their rows, in SQLite. */
class HistoryStore(context: Context) : SQLiteOpenHelper(context, "mol_history.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // history.id holds the conversation's id string, so saving it again replaces the row
        // instead of adding a second one.
        db.execSQL("CREATE TABLE history (id TEXT PRIMARY KEY, source TEXT, target TEXT)")
        db.execSQL("CREATE TABLE record (id INTEGER PRIMARY KEY AUTOINCREMENT, history_id TEXT, type INTEGER, " +
                "content TEXT, translation TEXT, collected INTEGER)")
    }

    /**
     * The schema is at version 1, and an upgrade changes nothing.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun saveHistory(id: String, source: String, target: String) {
        // CONFLICT_REPLACE removes any row with the same id, then inserts the new values.
        writableDatabase.insertWithOnConflict("history", null, ContentValues().apply {
            put("id", id); put("source", source); put("target", target)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** The source and target language of a saved conversation, or null when there is none. */
    fun languages(id: String): Pair<String, String>? =
        readableDatabase.rawQuery("SELECT source, target FROM history WHERE id = ?", arrayOf(id)).use {
            if (it.moveToFirst()) Pair(it.getString(0), it.getString(1)) else null
        }

    /** Saves the row and sets its id. */
    fun addRecord(historyId: String, item: ConversationItem) {
        // insert returns the new row id, or -1 when the insert fails, and that value becomes the
        // item's id.
        item.id = writableDatabase.insert("record", null, ContentValues().apply {
            put("history_id", historyId); put("type", item.type); put("content", item.content)
            put("translation", item.translation); put("collected", item.collected)
        })
    }

    fun records(historyId: String): List<ConversationItem> =
        readableDatabase.rawQuery("SELECT id, type, content, translation, collected FROM record WHERE history_id = ? ORDER BY id",
            arrayOf(historyId)).use {
            val list = ArrayList<ConversationItem>()
            // Starting before the first row, moveToNext visits each match once; an id with no rows
            // gives an empty list.
            while (it.moveToNext()) {
                list.add(ConversationItem(it.getLong(0), it.getInt(1), it.getString(2), it.getString(3), it.getInt(4) != 0))
            }
            list
        }

    fun setCollected(id: Long, collected: Boolean) {
        // An id that matches no row updates nothing.
        writableDatabase.update("record", ContentValues().apply { put("collected", collected) }, "id = ?", arrayOf(id.toString()))
    }

    fun deleteRecord(id: Long) {
        writableDatabase.delete("record", "id = ?", arrayOf(id.toString()))
    }
}
