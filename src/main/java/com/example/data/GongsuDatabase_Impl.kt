/*
 * Gives Room the concrete database: how to create, drop, open and check gongsu_records, which
 * table the invalidation tracker watches, and the DAO built on demand. When the file is opened, a
 * new database goes through createAllTables, while an older one is migrated between onPreMigrate
 * and onPostMigrate. onValidateSchema then compares the live table with the expected layout, and
 * onOpen starts change tracking, which the Flow from GongsuDao_Impl relies on.
 */
package com.example.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class GongsuDatabase_Impl : GongsuDatabase() {
  /**
   * lazy builds a single GongsuDao_Impl on the first gongsuDao() call, and concurrent callers
   * receive that same object.
   */
  private val _gongsuDao: Lazy<GongsuDao> = lazy {
    GongsuDao_Impl(this)
  }


  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // 3 is the schema version and must equal the version in GongsuDatabase's @Database annotation;
    // the first string is the identity that createAllTables stores in room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "d3cd80277cbcee8d9c855fbaa3e81844", "be1846ea14f6a7ad391ee4dea82c50a5") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // This statement must produce the same table as the rebuild in GongsuDatabase, since both
        // are checked by onValidateSchema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `gongsu_records` (`date` TEXT NOT NULL, `gongsu` REAL NOT NULL, `wage` INTEGER NOT NULL, `memo` TEXT NOT NULL, `dailyAllowance` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`date`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps room_master_table at one row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd3cd80277cbcee8d9c855fbaa3e81844')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Removes only gongsu_records; room_master_table is left in place.
        connection.execSQL("DROP TABLE IF EXISTS `gongsu_records`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts the invalidation tracker on this connection, so writes to gongsu_records reach
        // the flows built with createFlow.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsGongsuRecords: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, type, not-null, primary-key position, default value and
        // origin; date is key position 1, and every other column has 0, meaning it is not part of
        // the key.
        _columnsGongsuRecords.put("date", TableInfo.Column("date", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGongsuRecords.put("gongsu", TableInfo.Column("gongsu", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGongsuRecords.put("wage", TableInfo.Column("wage", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGongsuRecords.put("memo", TableInfo.Column("memo", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // The expected default "0" means a live table without DEFAULT 0 on dailyAllowance fails
        // this check.
        _columnsGongsuRecords.put("dailyAllowance", TableInfo.Column("dailyAllowance", "INTEGER",
            true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGongsuRecords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGongsuRecords: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGongsuRecords: TableInfo = TableInfo("gongsu_records", _columnsGongsuRecords,
            _foreignKeysGongsuRecords, _indicesGongsuRecords)
        // Reads the schema of the table as it exists in the file, to compare with the expected
        // one.
        val _existingGongsuRecords: TableInfo = read(connection, "gongsu_records")
        if (!_infoGongsuRecords.equals(_existingGongsuRecords)) {
          // Any difference, such as a missing column or a changed type, returns false with the
          // expected and found layouts, and Room reports the mismatch as an error with that text.
          return RoomOpenDelegate.ValidationResult(false, """
              |gongsu_records(com.example.data.GongsuRecord).
              | Expected:
              |""".trimMargin() + _infoGongsuRecords + """
              |
              | Found:
              |""".trimMargin() + _existingGongsuRecords)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Both maps stay empty because there are no shadow tables or views; only gongsu_records is
    // watched.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "gongsu_records")
  }

  public override fun clearAllTables() {
    // Deletes every row of gongsu_records; false states that there are no foreign keys to handle.
    super.performClear(false, "gongsu_records")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Links GongsuDao to its converter list, which is empty.
    _typeConvertersMap.put(GongsuDao::class, GongsuDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    // No auto migrations exist, so upgrades rely only on the migrations added in getDatabase.
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the lazily built DAO, the same object on every call.
   */
  public override fun gongsuDao(): GongsuDao = _gongsuDao.value
}
