/*
 * Checks the transaction extension on an in-memory SQLiteDatabase: a block that returns commits
 * its insert and hands back its value, and a block that throws leaves nothing behind.
 */
package androidx.core.database.sqlite

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransactionTest {
    @Test
    fun commitsOnReturnAndRollsBackOnAThrow() {
        val db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE maps (name TEXT)")
        val result = db.transaction { execSQL("INSERT INTO maps VALUES (?)", arrayOf("kept")); 7 }
        assertEquals(7, result)
        try {
            db.transaction(exclusive = false) {
                execSQL("INSERT INTO maps VALUES (?)", arrayOf("dropped"))
                throw IllegalStateException("stop")
            }
        } catch (expected: IllegalStateException) {
        }
        // One row is left because the insert of the throwing block was rolled back and only the
        // first block's row stayed.
        assertEquals(1L, DatabaseUtils.queryNumEntries(db, "maps"))
        assertEquals("kept", DatabaseUtils.stringForQuery(db, "SELECT name FROM maps", null))
    }
}
