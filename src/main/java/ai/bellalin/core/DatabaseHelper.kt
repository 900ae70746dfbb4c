/*
 * Opens a SQLite file named dbName plus ".db" at schema version 1; onCreate and onUpgrade are
 * empty, so no tables are created or migrated here.
 */
package ai.bellalin.core

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DatabaseHelper(dbName:String, context: Context?) :  SQLiteOpenHelper(context, "$dbName.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase?) {
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

}
