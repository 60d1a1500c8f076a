/*
 * The log queue's table (SQLite, file "vgsdk_logs.db"): rows are added PENDING, marked
 * REQUESTING while sent and COMPLETED once the server took them.
 */
package vng.com.sdk.internal.core.domain.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import vng.com.sdk.internal.core.data.entities.LogEntity
import vng.com.sdk.internal.core.data.entities.LogSource
import vng.com.sdk.internal.core.data.entities.LogStatus

class SdkLogDao(context: Context) : SQLiteOpenHelper(context, "vgsdk_logs.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // Status and source are stored as enum names, and read() maps them back with valueOf, so a
        // stored name missing from the enum throws when the row is read.
        db.execSQL(
            "CREATE TABLE $TABLE (id INTEGER PRIMARY KEY AUTOINCREMENT, payload TEXT NOT NULL, " +
                "data TEXT NOT NULL, status TEXT NOT NULL, source TEXT NOT NULL)"
        )
    }

    /**
     * Does nothing, so raising the version keeps the existing table exactly as it is.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Returns the new row id, which SQLiteDatabase.insert gives as -1 when the row could not be
     * written.
     */
    @Synchronized
    fun insert(entity: LogEntity): Long = writableDatabase.insert(TABLE, null, values(entity))

    @Synchronized
    fun insertAll(entities: List<LogEntity>) {
        val db = writableDatabase
        // All rows go in one transaction: an exception thrown while inserting skips
        // setTransactionSuccessful, and endTransaction then rolls back every row of the batch.
        db.beginTransaction()
        try {
            entities.forEach { db.insert(TABLE, null, values(it)) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    @Synchronized
    fun update(entity: LogEntity) {
        // The row is matched by id, so an entity that still has id 0 matches no row and nothing
        // changes.
        writableDatabase.update(TABLE, values(entity), "id = ?", arrayOf(entity.id.toString()))
    }

    @Synchronized
    fun getById(id: Long): LogEntity? =
        query("id = ?", arrayOf(id.toString())).firstOrNull()

    /** The rows of [source] in one of [statuses], oldest first. */
    @Synchronized
    fun getByStatus(statuses: List<LogStatus>, source: LogSource): List<LogEntity> {
        // An empty list would build "IN ()", which is not valid SQL, so the query is skipped.
        if (statuses.isEmpty()) return emptyList()
        // For [PENDING, REQUESTING] this gives "?,?", and the arguments become [source, "PENDING",
        // "REQUESTING"], with source first to fill the first placeholder.
        val marks = statuses.joinToString(",") { "?" }
        return query("source = ? AND status IN ($marks)", arrayOf(source.name) + statuses.map { it.name })
    }

    /**
     * Same rows as getByStatus, under another name.
     */
    fun getLogsByStatusAndSource(statuses: List<LogStatus>, source: LogSource) = getByStatus(statuses, source)

    fun getRowsByStatuses(statuses: List<LogStatus>, source: LogSource) = getByStatus(statuses, source)

    @Synchronized
    fun deleteByIds(ids: List<Long>) {
        val db = writableDatabase
        // Each id is deleted on its own outside any transaction; an empty list deletes nothing,
        // and an unknown id is skipped silently.
        ids.forEach { db.delete(TABLE, "id = ?", arrayOf(it.toString())) }
    }

    fun delete(ids: List<Long>) = deleteByIds(ids)

    @Synchronized
    fun deleteByStatus(status: LogStatus, source: LogSource) {
        // Clears every row of one source that has this one status, for example all COMPLETED rows.
        writableDatabase.delete(TABLE, "status = ? AND source = ?", arrayOf(status.name, source.name))
    }

    fun deleteByStatusAndSource(status: LogStatus, source: LogSource) = deleteByStatus(status, source)

    /**
     * Sorting by id ascending returns rows in insertion order, because AUTOINCREMENT never reuses
     * a smaller id.
     */
    private fun query(selection: String, args: Array<String>): List<LogEntity> =
        readableDatabase.query(TABLE, null, selection, args, null, null, "id ASC").use { cursor ->
            val rows = ArrayList<LogEntity>()
            while (cursor.moveToNext()) rows.add(read(cursor))
            rows
        }

    private fun read(c: Cursor) = LogEntity(
        id = c.getLong(c.getColumnIndexOrThrow("id")),
        payload = c.getString(c.getColumnIndexOrThrow("payload")),
        data = c.getString(c.getColumnIndexOrThrow("data")),
        status = LogStatus.valueOf(c.getString(c.getColumnIndexOrThrow("status"))),
        source = LogSource.valueOf(c.getString(c.getColumnIndexOrThrow("source"))),
    )

    private fun values(entity: LogEntity) = ContentValues().apply {
        // Id 0 is left out so SQLite assigns a new id on insert; a nonzero id is written as given,
        // which keeps the row's id the same on update.
        if (entity.id != 0L) put("id", entity.id)
        put("payload", entity.payload)
        put("data", entity.data)
        put("status", entity.status.name)
        put("source", entity.source.name)
    }

    private companion object {
        const val TABLE = "sdk_log"
    }
}
