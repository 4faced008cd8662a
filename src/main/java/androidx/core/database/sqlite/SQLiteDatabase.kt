package androidx.core.database.sqlite

import android.database.sqlite.SQLiteDatabase

/**
 * Executes the given [body] in a SQLite transaction.
 *
 * @param exclusive True to start an exclusive transaction; or false if the transaction can be non-exclusive.
 */
public inline fun <T> SQLiteDatabase.transaction(exclusive: Boolean = true, body: SQLiteDatabase.() -> T): T {
    if (exclusive) beginTransaction() else beginTransactionNonExclusive()
    try {
        val result = body()
        // Only reached when body returns normally; an exception skips it, so endTransaction rolls
        // the transaction back.
        setTransactionSuccessful()
        return result
    } finally {
        endTransaction()
    }
}
