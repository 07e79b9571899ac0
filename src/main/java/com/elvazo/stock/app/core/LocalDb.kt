/*
 * Keeps the app's offline state in one SQLite file with four tables: key/value settings, cached
 * server records stored as JSON and keyed by kind and id, an ordered outbox of queued ops tagged
 * with a user id, and a photo queue that maps local ids to file paths and, once known, server file
 * ids. The record and key/value writers take a SQLiteDatabase handle so that several of them can
 * run inside one tx call and commit together. Outbox and photo writers open the writable database
 * themselves and commit one statement at a time. Reads return raw JSON strings and leave parsing
 * to callers.
 */
package com.elvazo.stock.app.core

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

// Local store: a key/value table, cached server records, the outbox of queued ops, and the photo queue.
class LocalDb(context: Context) : SQLiteOpenHelper(context, "elvazo.db", null, 1) {
    /**
     * Runs only when the database file is first created. The composite key lets the same id exist
     * under different kinds, outbox rows replay in ord order, and photos.file_id stays null until
     * setPhotoFileId fills it.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("create table kv (key text primary key, value text not null)")
        db.execSQL("create table records (kind text not null, id text not null, json text not null, primary key (kind, id))")
        db.execSQL("create table outbox (client_id text primary key, ord integer not null, user_id text not null, json text not null)")
        db.execSQL("create table photos (local_id text primary key, path text not null, file_id text, created_at text not null)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Runs block with the writable database as its receiver and returns its value. Success is
     * marked only after block returns, so a thrown exception makes endTransaction roll back every
     * write in it and then propagates.
     */
    fun <T> tx(block: SQLiteDatabase.() -> T): T {
        val db = writableDatabase
        db.beginTransaction()
        return try {
            block(db).also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    // -- key/value --

    fun kv(key: String): String? = readableDatabase
        .rawQuery("select value from kv where key = ?", arrayOf(key))
        .use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * CONFLICT_REPLACE makes this an upsert: writing an existing key swaps in the new value.
     */
    fun putKv(db: SQLiteDatabase, key: String, value: String) {
        db.insertWithOnConflict(
            "kv", null, ContentValues().apply { put("key", key); put("value", value) },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    // -- cached server data --

    fun records(kind: String): List<String> = readableDatabase
        .rawQuery("select json from records where kind = ?", arrayOf(kind))
        .use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }

    /**
     * Upsert on (kind, id): the same kind and id overwrite the stored JSON.
     */
    fun putRecord(db: SQLiteDatabase, kind: String, id: String, json: String) {
        db.insertWithOnConflict(
            "records", null,
            ContentValues().apply { put("kind", kind); put("id", id); put("json", json) },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    fun deleteRecord(db: SQLiteDatabase, kind: String, id: String) {
        db.delete("records", "kind = ? and id = ?", arrayOf(kind, id))
    }

    /**
     * Only records and kv are wiped; outbox and photos rows survive.
     */
    fun clearServerData(db: SQLiteDatabase) {
        db.delete("records", null, null)
        db.delete("kv", "key <> 'device'", null) // keeps the device id
    }

    // -- outbox --

    // Every queued op, oldest first.
    fun outbox(): List<String> = readableDatabase
        .rawQuery("select json from outbox order by ord", null)
        .use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }

    /**
     * Replacing on client_id means re-queuing the same client id overwrites its json and ord, so
     * it moves to the new ord position. outbox() returns rows for every user_id.
     */
    fun putOp(clientId: String, ord: Long, userId: String, json: String) {
        writableDatabase.insertWithOnConflict(
            "outbox", null,
            ContentValues().apply {
                put("client_id", clientId); put("ord", ord); put("user_id", userId); put("json", json)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * An unknown client id deletes nothing.
     */
    fun deleteOp(clientId: String) {
        writableDatabase.delete("outbox", "client_id = ?", arrayOf(clientId))
    }

    // -- photos --

    fun putPhoto(localId: String, path: String, createdAt: String) {
        // REPLACE deletes the old row and inserts a new one without file_id, so re-adding an
        // uploaded local id resets file_id to null.
        writableDatabase.insertWithOnConflict(
            "photos", null,
            ContentValues().apply { put("local_id", localId); put("path", path); put("created_at", createdAt) },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * Returns null both when no row exists and when the row has no file id yet.
     */
    fun photoFileId(localId: String): String? = readableDatabase
        .rawQuery("select file_id from photos where local_id = ?", arrayOf(localId))
        .use { if (it.moveToFirst()) it.getString(0) else null }

    fun photoPath(localId: String): String? = readableDatabase
        .rawQuery("select path from photos where local_id = ?", arrayOf(localId))
        .use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * Updates no row, without error, when local_id is unknown.
     */
    fun setPhotoFileId(localId: String, fileId: String) {
        writableDatabase.update(
            "photos", ContentValues().apply { put("file_id", fileId) }, "local_id = ?", arrayOf(localId),
        )
    }

}
