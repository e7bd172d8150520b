/*
 * Opens a tenant's SQLite file, applies the bundled schema script and wraps the connection in
 * AppDatabase. AppDatabase resolves table or view names against the live schema and hands out
 * typed DAOs built over a generic TableDao. Each DAO accessor builds a fresh TableDao, so the
 * table's column info is read again on every call.
 */
package snr.keikopos.db

import java.sql.Connection
import java.sql.DriverManager
import snr.keikopos.db.dao.BeliDao
import snr.keikopos.db.dao.BiayaDao
import snr.keikopos.db.dao.CustomerDao
import snr.keikopos.db.dao.HakAksesDao
import snr.keikopos.db.dao.JenisDao
import snr.keikopos.db.dao.PerusahaanDao
import snr.keikopos.db.dao.StockDao
import snr.keikopos.db.dao.StockOpnameDao
import snr.keikopos.db.dao.StockUseDao
import snr.keikopos.db.dao.TableDao
import snr.keikopos.db.dao.UserDao
import snr.keikopos.db.dao.query
import snr.keikopos.db.dao.text

class DatabaseBuilder(private val path: String) {
    fun build(): AppDatabase {
        val connection = DriverManager.getConnection("jdbc:sqlite:$path")
        val schema = javaClass.getResource("/schema.sql")!!.readText()
        // The whole schema script goes through one executeUpdate call. If that call throws, the
        // connection is closed before the error is rethrown, so a failed build leaves no open
        // handle.
        runCatching { connection.createStatement().use { it.executeUpdate(schema) } }.onFailure { connection.close() }.getOrThrow()
        return AppDatabase(connection)
    }
}

fun getDatabaseBuilder(path: String) = DatabaseBuilder(path)

class AppDatabase(private val connection: Connection) : AutoCloseable {
    // The name is matched case-insensitively, but the TableDao gets the name as stored in
    // sqlite_master. Returns null when no table or view has that name.
    fun table(name: String): TableDao? = connection.query(
        "SELECT name FROM sqlite_master WHERE type IN ('table', 'view') AND name = ? COLLATE NOCASE", listOf(name)
    ).firstOrNull()?.let { TableDao(connection, it.text("name")) }

    // Throws a NullPointerException when the table is absent.
    private fun tableOf(name: String) = table(name)!!

    fun beliDao() = BeliDao(tableOf("BeliHead"))
    fun biayaDao() = BiayaDao(tableOf("Biaya"))
    fun customerDao() = CustomerDao(tableOf("Customer"))
    fun userDao() = UserDao(tableOf("Users"))
    fun jenisDao() = JenisDao(tableOf("Jenis"))
    fun stockOpnameDao() = StockOpnameDao(tableOf("StockOpname"))
    fun stockDao() = StockDao(tableOf("Stock"))
    fun stockUseDao() = StockUseDao(tableOf("StockUseHead"))
    fun perusahaanDao() = PerusahaanDao(tableOf("Perusahaan"))
    fun hakAksesDao() = HakAksesDao(tableOf("HakAkses"))
    fun tenantInfoDao() = tableOf("TenantInfo")

    override fun close() = connection.close()
}
