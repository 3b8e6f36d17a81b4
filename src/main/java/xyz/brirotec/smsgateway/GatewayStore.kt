/*
 * Keeps, per gateway, a SQLite record of SMS jobs, the send and delivery flags of each job's
 * parts, and an outbox of status events. claim registers a job by id and content digest.
 * recordPart and fail move a job from dispatching to sent, delivered or failed, and each such move
 * queues an sms_status event through enqueue. nextEvent and acknowledge then drain that outbox in
 * insertion order. Every public method is synchronized on the one shared instance handed out by
 * get.
 */
package xyz.brirotec.smsgateway

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject
import java.util.UUID

class GatewayStore private constructor(context: Context) :
    SQLiteOpenHelper(context, "gateway-jobs.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // Jobs are keyed by gateway and id together, so the same id under two gateways gives two
        // separate jobs; state holds the strings this class writes: dispatching, sent, delivered
        // or failed.
        db.execSQL("CREATE TABLE jobs (gateway TEXT NOT NULL, id TEXT NOT NULL, digest TEXT NOT NULL, total INTEGER NOT NULL, state TEXT NOT NULL, reason TEXT, PRIMARY KEY(gateway,id))")
        db.execSQL("CREATE TABLE parts (gateway TEXT NOT NULL, job TEXT NOT NULL, part INTEGER NOT NULL, sent INTEGER NOT NULL DEFAULT 0, delivered INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(gateway,job,part))")
        // The event id is the payload's eventId, so a second insert with the same id is dropped by
        // the conflict rule in enqueue.
        db.execSQL("CREATE TABLE events (id TEXT PRIMARY KEY, gateway TEXT NOT NULL, payload TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * NEW means the job was just stored, DUPLICATE means the same id came again with the same
     * digest, and CONFLICT means the same id came with a different digest.
     */
    enum class Claim { NEW, DUPLICATE, CONFLICT }

    @Synchronized
    fun claim(gateway: String, id: String, digest: String, total: Int): Claim {
        val db = writableDatabase
        db.rawQuery("SELECT digest FROM jobs WHERE gateway=? AND id=?", arrayOf(gateway, id)).use {
            if (it.moveToFirst()) {
                // A known id never touches the stored row; only the digest comparison decides the
                // answer.
                return if (it.getString(0) == digest) Claim.DUPLICATE else Claim.CONFLICT
            }
        }
        // The lookup and the insert happen under the same monitor, so two calls for one id cannot
        // both reach this insert.
        db.insertOrThrow("jobs", null, ContentValues().apply {
            put("gateway", gateway); put("id", id); put("digest", digest); put("total", total); put("state", "dispatching")
        })
        return Claim.NEW
    }

    @Synchronized
    fun enqueue(gateway: String, payload: JSONObject): JSONObject {
        // Builds a copy from the payload text, so the caller's object stays unchanged; any
        // gatewayId already in it is overwritten.
        val event = JSONObject(payload.toString()).put("gatewayId", gateway)
        if (!event.has("eventId")) event.put("eventId", UUID.randomUUID().toString())
        // An event already stored under the same id is kept as it is.
        writableDatabase.insertWithOnConflict("events", null, ContentValues().apply {
            put("id", event.getString("eventId")); put("gateway", gateway); put("payload", event.toString())
        }, SQLiteDatabase.CONFLICT_IGNORE)
        return event
    }

    @Synchronized
    fun nextEvent(gateway: String): JSONObject? = readableDatabase.rawQuery(
        "SELECT payload FROM events WHERE gateway=? ORDER BY rowid LIMIT 1", arrayOf(gateway)
    ).use { cursor -> if (cursor.moveToFirst()) JSONObject(cursor.getString(0)) else null }

    @Synchronized
    fun acknowledge(gateway: String, eventId: String) {
        writableDatabase.delete("events", "gateway=? AND id=?", arrayOf(gateway, eventId))
    }

    /**
     * Overwrites state and reason (a null reason clears the old one), then queues an event
     * carrying the id as both jobId and messageId, and the reason as both reason and error.
     */
    private fun transition(db: SQLiteDatabase, gateway: String, id: String, state: String, reason: String? = null): JSONObject {
        db.update("jobs", ContentValues().apply { put("state", state); put("reason", reason) }, "gateway=? AND id=?", arrayOf(gateway, id))
        val event = JSONObject().put("type", "sms_status").put("jobId", id).put("messageId", id).put("status", state)
        reason?.let { event.put("reason", it).put("error", it) }
        return enqueue(gateway, event)
    }

    @Synchronized
    fun state(gateway: String, id: String): String? = readableDatabase.rawQuery(
        "SELECT state FROM jobs WHERE gateway=? AND id=?", arrayOf(gateway, id)
    ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }

    @Synchronized
    fun fail(gateway: String, id: String, reason: String): JSONObject? {
        val db = writableDatabase
        db.beginTransaction()
        return try {
            // Unknown or already final jobs yield null; an early return still passes through
            // finally, which ends the transaction without committing.
            val state = state(gateway, id) ?: return null
            if (state in listOf("failed", "delivered")) return null
            transition(db, gateway, id, "failed", reason).also { db.setTransactionSuccessful() }
        } finally { db.endTransaction() }
    }

    @Synchronized
    fun recordPart(
        gateway: String, id: String, part: Int, delivered: Boolean, success: Boolean, reason: String
    ): List<JSONObject> {
        val db = writableDatabase
        db.beginTransaction()
        return try {
            val emitted = mutableListOf<JSONObject>()
            val (total, state) = db.rawQuery(
                "SELECT total,state FROM jobs WHERE gateway=? AND id=?", arrayOf(gateway, id)
            ).use { c -> if (!c.moveToFirst()) return emptyList(); c.getInt(0) to c.getString(1) }
            // Only indices 0 until total are accepted, e.g. 0, 1 and 2 when total is 3; reports
            // for final jobs are ignored.
            if (part !in 0 until total || state in listOf("failed", "delivered")) return emptyList()
            // The first report for a part creates its row with both flags pending.
            db.execSQL("INSERT OR IGNORE INTO parts(gateway,job,part) VALUES(?,?,?)", arrayOf(gateway, id, part))
            // Part flags: 1 for success, -1 for failure, 0 while pending.
            db.update("parts", ContentValues().apply {
                // One report sets one flag: the sent flag for a send result, the delivered flag
                // for a delivery result.
                put(if (delivered) "delivered" else "sent", if (success) 1 else -1)
            }, "gateway=? AND job=? AND part=?", arrayOf(gateway, id, part.toString()))
            if (!success) {
                // One failed part fails the whole job.
                emitted += transition(db, gateway, id, "failed", reason)
            } else {
                val (sent, done) = db.rawQuery(
                    "SELECT SUM(CASE WHEN sent=1 THEN 1 ELSE 0 END), SUM(CASE WHEN delivered=1 THEN 1 ELSE 0 END) FROM parts WHERE gateway=? AND job=?",
                    arrayOf(gateway, id)
                ).use { c -> c.moveToFirst(); c.getInt(0) to c.getInt(1) }
                // Uses the state read before this call, so sent is emitted once; e.g. total 2: the
                // first successful send gives sent=1 and no event, the second gives sent=2 and a
                // sent event.
                if (sent == total && state != "sent") emitted += transition(db, gateway, id, "sent")
                // If deliveries arrive before all sends, nothing fires until the last send, which
                // then emits sent and delivered in that order.
                if (sent == total && done == total) emitted += transition(db, gateway, id, "delivered")
            }
            // Flag updates, job state and queued events commit together or not at all.
            db.setTransactionSuccessful()
            emitted
        } finally {
            db.endTransaction()
        }
    }

    @Synchronized
    fun counters(gateway: String): JSONObject {
        val counts = JSONObject()
        readableDatabase.rawQuery("SELECT state,COUNT(*) FROM jobs WHERE gateway=? GROUP BY state", arrayOf(gateway)).use {
            while (it.moveToNext()) counts.put(it.getString(0), it.getInt(1))
        }
        return JSONObject()
            .put("messages_sent", counts.optInt("sent") + counts.optInt("delivered"))
            .put("messages_failed", counts.optInt("failed"))
            .put("current_queue", counts.optInt("dispatching"))
    }
    companion object {
        @Volatile private var instance: GatewayStore? = null
        /**
         * Double-checked locking on a volatile field builds at most one instance; the application
         * context keeps the store from holding a shorter-lived context.
         */
        fun get(context: Context): GatewayStore = instance ?: synchronized(this) {
            instance ?: GatewayStore(context.applicationContext).also { instance = it }
        }
    }
}
