/*
 * Defines the Room database at schema version 3 with GongsuRecord as its only entity, and
 * getDatabase hands out one shared instance per process. Upgrades from version 1 and from version
 * 2 both rebuild gongsu_records: they create a new table with the version 3 layout, copy the rows
 * into it, then drop the old table and rename the new one. hasColumn lets the copy work whether or
 * not the old table already had dailyAllowance.
 */
package com.example.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [GongsuRecord::class], version = 3, exportSchema = true)
abstract class GongsuDatabase : RoomDatabase() {
    abstract fun gongsuDao(): GongsuDao

    companion object {
        /**
         * Volatile makes a value written under the lock visible to threads that read INSTANCE
         * without taking it.
         */
        @Volatile
        private var INSTANCE: GongsuDatabase? = null

        /**
         * Starting from version 1, Room runs this migration and then MIGRATION_2_3, so the table
         * is rebuilt twice and ends in the same layout.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                rebuildGongsuRecordsTable(db)
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                rebuildGongsuRecordsTable(db)
            }
        }

        // Recreates the table with the current schema and copies the existing rows over.
        private fun rebuildGongsuRecordsTable(db: SupportSQLiteDatabase) {
            // A table without dailyAllowance gets the literal 0 in every copied row; one that has
            // the column turns its NULLs into 0 to meet the new NOT NULL.
            val allowanceColumn = if (hasColumn(db, "gongsu_records", "dailyAllowance")) {
                "COALESCE(dailyAllowance, 0)"
            } else {
                "0"
            }

            // Clears the name so the CREATE TABLE below cannot fail because it is already taken.
            db.execSQL("DROP TABLE IF EXISTS gongsu_records_new")
            // This layout must match what GongsuDatabase_Impl's onValidateSchema expects,
            // including DEFAULT 0, or opening the database fails after the migration.
            db.execSQL(
                """
                CREATE TABLE gongsu_records_new (
                    date TEXT NOT NULL,
                    gongsu REAL NOT NULL,
                    wage INTEGER NOT NULL,
                    memo TEXT NOT NULL,
                    dailyAllowance INTEGER NOT NULL DEFAULT 0,
                    PRIMARY KEY(date)
                )
                """.trimIndent()
            )
            // A NULL in date, gongsu, wage or memo, or two rows that share a date, breaks the new
            // constraints and fails the INSERT, and the migration with it.
            db.execSQL(
                """
                INSERT INTO gongsu_records_new (date, gongsu, wage, memo, dailyAllowance)
                SELECT date, gongsu, wage, memo, $allowanceColumn
                FROM gongsu_records
                """.trimIndent()
            )
            // The old table is dropped before the rename, because a rename to a name that is still
            // in use fails.
            db.execSQL("DROP TABLE gongsu_records")
            db.execSQL("ALTER TABLE gongsu_records_new RENAME TO gongsu_records")
        }

        private fun hasColumn(db: SupportSQLiteDatabase, tableName: String, columnName: String): Boolean {
            db.query("PRAGMA table_info($tableName)").use { cursor ->
                val nameIndex = cursor.getColumnIndex("name")
                while (cursor.moveToNext()) {
                    // If the result has no name field, nameIndex is -1 and the method returns
                    // false.
                    if (nameIndex >= 0 && cursor.getString(nameIndex) == columnName) {
                        return true
                    }
                }
            }
            return false
        }

        /**
         * After the first build, calls return INSTANCE without taking the lock.
         */
        fun getDatabase(context: Context): GongsuDatabase {
            return INSTANCE ?: synchronized(this) {
                // applicationContext keeps the shared instance from holding on to an Activity.
                // A caller that waited on the lock takes the instance that the first one set.
                val instance = INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    GongsuDatabase::class.java,
                    "gongsu_database"
                )
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
