package ai.bellalin.core

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase

/**
 * Subclasses supply databaseName and newInstance(). acquire() and release() share this object's
 * connection by reference count.
 */
abstract class SqliteStore {

    val TAG: String = SqliteStore::class.java.name

    @Volatile
    private var sharedInstance: SqliteStore? = null
    var refCount = 0
    private val lock = Any()
    protected var database: SQLiteDatabase? = null

    /**
     * On failure, database stays null. Each later call's `!!` then throws inside its own try, so
     * the call logs and returns its failure value.
     */
    init {
        try {
            database = DatabaseHelper(databaseName, AppContextHolder.getContext()!!)
                .writableDatabase
        } catch (e: Exception) {
            LogConfig.logger.logWithThrowable(TAG,"Exception occurred while getting writable Database connection",e)
        }
    }

    companion object {
        fun onAttach() {}

        fun onDetach() {}

    }

    /**
     * The count rises before any instance exists, so every acquire() must be paired with exactly
     * one release().
     */
    fun acquire(): SqliteStore {
        synchronized(lock) {
            refCount++
        }

        var instance = sharedInstance
        if (instance == null) {
            // Re-reads sharedInstance under the lock so that two racing callers create only one
            // instance. @Volatile makes the unlocked first read see a fully built one.
            synchronized(this) {
                instance = sharedInstance
                if (instance == null) {
                    instance = newInstance()
                    sharedInstance = instance
                }
            }
        }
        return instance!!
    }

    fun release() {
        try {
            synchronized(lock) {
                refCount--
                if (refCount == 0) {
                    sharedInstance?.database?.close()
                    sharedInstance = null
                }
            }
        } catch (e: Exception) {
            LogConfig.logger.logWithThrowable(TAG,"Exception occurred while closing the database instance",e)
        }

    }

    abstract val databaseName: String

    abstract fun newInstance(): SqliteStore

    /**
     * Drops the [tableName] if it exists.
     *
     * @param tableName Name of table to drop
     */
    fun dropTable(tableName: String) {
        try {
            // Quoting makes SQLite read the name as an identifier, so names with spaces or
            // keywords still match.
            this.database!!.execSQL("DROP TABLE IF EXISTS \"$tableName\"")
        } catch (e: Exception) {
            LogConfig.logger.logWithThrowable(TAG,"Exception occurred while dropping the table $tableName",e)
        }

    }

    /**
     * Creates a new table with name [tableName].
     *
     * @param tableName   Name of table to create
     * @param tableSchema Schema of table to create
     */
    fun createTable(tableName: String, tableSchema: String) {
        try {
            // Name and schema are joined unquoted. createTable("events", "(id INTEGER PRIMARY
            // KEY)") runs CREATE TABLE IF NOT EXISTS events (id INTEGER PRIMARY KEY).
            this.database!!.execSQL("CREATE TABLE IF NOT EXISTS $tableName $tableSchema")
        } catch (e: Exception) {
            LogConfig.logger.logWithThrowable(TAG,"Exception occurred while creating table $tableName",e)
        }

    }

    /**
     * Inserts a record in to the [tableName].
     *
     * @param tableName     Name of the table to insert in to
     * @param contentValues List of key-values, Keys will be the column name and Values will be the column values
     * @return rowId of the inserted row or -1
     */
    fun insert(tableName: String, contentValues: ContentValues): Long {
        var recordId: Long = -1
        try {
            // With CONFLICT_IGNORE, a row that breaks a constraint is skipped and -1 comes back
            // instead of an exception.
            recordId = this.database!!.insertWithOnConflict(
                tableName,
                null,
                contentValues,
                SQLiteDatabase.CONFLICT_IGNORE
            )
        } catch (e: Exception) {
            LogConfig.logger.logWithThrowable(TAG,"Exception occurred while inserting into DB table $tableName",e)
        }

        return recordId
    }

    /**
     * Update the [tableName].
     *
     * @param tableName     Name of the table to update
     * @param contentValues List of key-values, Keys will be the column name and Values will be the column values
     * @param whereClause   where clause
     * @param whereArgs     where Args
     * @return Number of updated rows or -1
     */
    fun update(
        tableName: String, contentValues: ContentValues,
        whereClause: String, whereArgs: Array<String>
    ): Int {
        var updatedRows = -1
        try {
            // Conflicting rows are left unchanged. The result counts only the rows actually
            // changed, and -1 comes only from an exception.
            updatedRows = this.database!!.updateWithOnConflict(
                tableName,
                contentValues,
                whereClause,
                whereArgs,
                SQLiteDatabase.CONFLICT_IGNORE
            )
        } catch (exception: Exception) {
            LogConfig.logger.logWithThrowable(TAG,"Exception occurred while updating in DB",exception)
        }

        return updatedRows
    }

    /**
     * Fetch all the rows matching the [whereClause] and [whereArgs].
     *
     * @param tableName Name of the table to query
     * @return List of the matching rows, empty if none or on failure
     */
    fun query(
        tableName: String,
        columns: Array<String>?,
        whereClause: String?,
        whereArgs: Array<String>?,
        groupBy: String?,
        having: String?,
        orderBy: String?,
        limit: String?
    ): List<ContentValues> {
        var cursor: Cursor? = null
        val contentValuesList: MutableList<ContentValues> = ArrayList()
        try {
            cursor = this.database!!.query(
                tableName,
                columns,
                whereClause,
                whereArgs,
                groupBy,
                having,
                orderBy,
                limit
            )

            // moveToFirst() is false for an empty result, which leaves the list empty.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val contentValuesRow = ContentValues()
                    // Each row is copied out, so the list stays usable after the cursor closes.
                    DatabaseUtils.cursorRowToContentValues(cursor, contentValuesRow)
                    contentValuesList.add(contentValuesRow)
                } while (cursor.moveToNext())
            }

        } catch (e: Exception) {
            LogConfig.logger.logWithThrowable(TAG,"Exception occurred while querying the DB for table $tableName",e)
        } finally {
            // Also runs when copying fails partway. Rows copied before the failure are still
            // returned.
            cursor?.close()
        }
        return contentValuesList
    }

    /**
     * Deletes all the rows matching the [whereClause] and [whereArgs].
     *
     * @param tableName Name of the table to delete from
     * @return Number of deleted rows or -1
     */
    fun delete(tableName: String, whereClause: String, whereArgs: Array<String>): Int {
        var deletedRows = -1
        try {
            deletedRows = this.database!!.delete(tableName, whereClause, whereArgs)
        } catch (e: Exception) {
            LogConfig.logger.logWithThrowable(TAG,"Exception occurred while deleting from DB for table $tableName",e)
        }

        return deletedRows
    }

    /**
     * Null whereClause counts every row. Returns -1 on failure.
     */
    fun getCount(tableName: String, whereClause: String? = null, whereArgs: Array<String>? = null): Long {
        var count: Long = -1
        try {
            count = DatabaseUtils.queryNumEntries(this.database, tableName, whereClause, whereArgs)
        } catch (e: Exception) {
            LogConfig.logger.logWithThrowable(TAG,"Exception occurred while getting the count of rows of table $tableName",e)
        }

        return count
    }

}
