/*
 * Implements GongsuDao on a RoomDatabase. Both insert methods share one insert adapter. Every
 * write runs through performSuspending on a writable connection inside a transaction.
 * getAllRecords wraps its query in a Flow that re-runs whenever gongsu_records is invalidated.
 * Rows map to GongsuRecord by column name, and the integer columns are read as Long and narrowed
 * to Int.
 */
package com.example.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class GongsuDao_Impl(
  __db: RoomDatabase,
) : GongsuDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by both insert methods; its INSERT OR REPLACE means a record
   * whose date already exists overwrites that row.
   */
  private val __insertAdapterOfGongsuRecord: EntityInsertAdapter<GongsuRecord>
  init {
    this.__db = __db
    this.__insertAdapterOfGongsuRecord = object : EntityInsertAdapter<GongsuRecord>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `gongsu_records` (`date`,`gongsu`,`wage`,`memo`,`dailyAllowance`) VALUES (?,?,?,?,?)"

      // Positions 1 to 5 follow the column list in createQuery, so a change to one order must be
      // made in the other as well.
      protected override fun bind(statement: SQLiteStatement, entity: GongsuRecord) {
        statement.bindText(1, entity.date)
        statement.bindDouble(2, entity.gongsu)
        statement.bindLong(3, entity.wage.toLong())
        statement.bindText(4, entity.memo)
        statement.bindLong(5, entity.dailyAllowance.toLong())
      }
    }
  }

  public override suspend fun insertRecord(record: GongsuRecord): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGongsuRecord.insert(_connection, record)
  }

  /**
   * All rows in the list are written inside one transaction; an empty list writes nothing.
   */
  public override suspend fun insertRecords(records: List<GongsuRecord>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGongsuRecord.insert(_connection, records)
  }

  public override fun getAllRecords(): Flow<List<GongsuRecord>> {
    val _sql: String = "SELECT * FROM gongsu_records ORDER BY date DESC"
    // false runs the query outside a transaction, and the table array tells the invalidation
    // tracker which table's changes make the flow query again.
    return createFlow(__db, false, arrayOf("gongsu_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Positions are looked up by name from SELECT *, so the physical column order does not
        // matter; a missing column throws instead of reading the wrong field.
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfGongsu: Int = getColumnIndexOrThrow(_stmt, "gongsu")
        val _columnIndexOfWage: Int = getColumnIndexOrThrow(_stmt, "wage")
        val _columnIndexOfMemo: Int = getColumnIndexOrThrow(_stmt, "memo")
        val _columnIndexOfDailyAllowance: Int = getColumnIndexOrThrow(_stmt, "dailyAllowance")
        val _result: MutableList<GongsuRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: GongsuRecord
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpGongsu: Double
          _tmpGongsu = _stmt.getDouble(_columnIndexOfGongsu)
          val _tmpWage: Int
          // toInt keeps only the low 32 bits, so a stored value above Int.MAX_VALUE comes back
          // wrapped.
          _tmpWage = _stmt.getLong(_columnIndexOfWage).toInt()
          val _tmpMemo: String
          _tmpMemo = _stmt.getText(_columnIndexOfMemo)
          val _tmpDailyAllowance: Int
          _tmpDailyAllowance = _stmt.getLong(_columnIndexOfDailyAllowance).toInt()
          _item = GongsuRecord(_tmpDate,_tmpGongsu,_tmpWage,_tmpMemo,_tmpDailyAllowance)
          _result.add(_item)
        }
        _result
      } finally {
        // Runs even if step or a getter throws, so the prepared statement is never left open.
        _stmt.close()
      }
    }
  }

  /**
   * A date with no matching row deletes nothing and does not fail.
   */
  public override suspend fun deleteRecordByDate(date: String) {
    val _sql: String = "DELETE FROM gongsu_records WHERE date = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite placeholders are numbered from 1.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, date)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAll() {
    val _sql: String = "DELETE FROM gongsu_records"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns no converter classes; GongsuDatabase_Impl registers this list for GongsuDao.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
