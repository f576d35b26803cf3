/*
 * Room migrations that move the database file from schema 1 to 4, one version per step. Room
 * chains them when it opens an older file.
 */
package com.dratavia.libdownload

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_1_2: Migration = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // NOT NULL columns need a DEFAULT so that existing download rows can take the new columns.
        database.execSQL("ALTER TABLE download_info ADD COLUMN 'start_time' INTEGER DEFAULT 0 NOT NULL")
        database.execSQL("ALTER TABLE download_info ADD COLUMN 'length' INTEGER DEFAULT 0 NOT NULL")
        database.execSQL("ALTER TABLE download_info ADD COLUMN 'speed' REAL DEFAULT 0 NOT NULL")
    }
}

val MIGRATION_2_3: Migration = object : Migration(2, 3) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // key is quoted because KEY is an SQLite keyword, and every column defaults to an empty
        // string.
        database.execSQL("CREATE TABLE cache_json (cid INTEGER NOT NULL PRIMARY KEY, 'key' TEXT DEFAULT '' NOT NULL , value TEXT DEFAULT '' NOT NULL,type TEXT DEFAULT '' NOT NULL)")
    }
}

val MIGRATION_3_4: Migration = object : Migration(3, 4) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // Rows that exist before this step get finish set to 1.
        database.execSQL("ALTER TABLE download_info ADD COLUMN 'finish' INTEGER DEFAULT 1 NOT NULL")
    }
}
