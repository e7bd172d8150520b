package snr.keikopos.db.dao

import java.sql.Connection
import java.sql.PreparedStatement
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.serializer
import snr.keikopos.models.BeliHead
import snr.keikopos.models.Biaya
import snr.keikopos.models.Customer
import snr.keikopos.models.HakAkses
import snr.keikopos.models.Jenis
import snr.keikopos.models.Perusahaan
import snr.keikopos.models.Stock
import snr.keikopos.models.StockOpname
import snr.keikopos.models.StockUseHead
import snr.keikopos.models.Users

/**
 * Locks on the connection so callers sharing one tenant database never interleave statements.
 * Arguments bind to placeholders in list order starting at index 1. The statement closes once
 * block returns, so block must read everything it needs before it returns.
 */
private fun <R> Connection.run(sql: String, args: List<Any?>, block: (PreparedStatement) -> R) = synchronized(this) {
    prepareStatement(sql).use { statement ->
        args.forEachIndexed { i, arg -> statement.setObject(i + 1, arg) }
        block(statement)
    }
}

internal fun Connection.query(sql: String, args: List<Any?> = emptyList(), booleans: List<String> = emptyList()) =
    run(sql, args) { statement ->
        val rs = statement.executeQuery()
        val names = (1..rs.metaData.columnCount).map(rs.metaData::getColumnLabel)
        buildList {
            // A Number in a column listed in booleans becomes true for any nonzero value, so a
            // stored 2 reads as true. Values that are neither null nor numbers are sent as their
            // string form.
            while (rs.next()) add(JsonObject(names.associateWith { name ->
                when (val value = rs.getObject(name)) {
                    null -> JsonNull
                    is Number -> if (name in booleans) JsonPrimitive(value.toInt() != 0) else JsonPrimitive(value)
                    else -> JsonPrimitive(value.toString())
                }
            }))
        }
    }

internal fun JsonObject.text(key: String) = this[key]!!.jsonPrimitive.content

private fun quote(name: String) = "\"$name\""

/**
 * Converts a JSON value to a JDBC argument. Objects and arrays bind as their JSON text and strings
 * bind as-is. Other primitives bind as a Long, else a Double, else 1 for true and 0 for anything
 * else. So 12 binds as 12L, 1.5 as 1.5 and false as 0.
 */
private fun argument(element: JsonElement): Any? = when {
    element is JsonNull -> null
    element !is JsonPrimitive -> element.toString()
    element.isString -> element.content
    else -> element.content.run { toLongOrNull() ?: toDoubleOrNull() ?: if (this == "true") 1 else 0 }
}

class TableDao(private val connection: Connection, name: String) {
    private val table = quote(name)
    private val info = connection.query("PRAGMA table_info($table)")
    val columns = info.map { it.text("name") }
    /**
     * The key is the first column whose pk field is not 0. A table without a declared primary key
     * falls back to its first column in declaration order.
     */
    val key = info.find { it.text("pk") != "0" }?.text("name") ?: columns[0]
    private val booleans = info.filter { it.text("type").equals("BOOLEAN", true) }.map { it.text("name") }

    private fun rows(where: String, args: List<Any?>) = connection.query("SELECT * FROM $table$where", args, booleans)

    private fun execute(sql: String, args: List<Any?>) = connection.run(sql, args) { it.executeUpdate() }

    fun select(column: String, value: Any?) = rows(" WHERE ${quote(column)} = ?", listOf(value))

    fun selectAll() = rows("", emptyList())

    private fun filter(search: String?, from: String?, to: String?): Pair<String, List<Any?>> {
        // The constant condition 1 lets every optional clause be joined with AND even when none is
        // added.
        val where = mutableListOf("1")
        val args = mutableListOf<Any?>()
        // A null or empty search adds no text condition. Otherwise each column gets its own LIKE ?
        // and its own copy of the pattern, so a three-column table binds the pattern three times
        // inside one OR group.
        if (!search.isNullOrEmpty()) {
            where += columns.joinToString(" OR ", "(", ")") { "${quote(it)} LIKE ?" }
            columns.forEach { _ -> args += "%$search%" }
        }
        if ("tanggal" in columns) {
            // Both bounds are inclusive and compare only the first ten characters of tanggal with
            // the first ten of the given value. Tables without a tanggal column ignore from and
            // to.
            for ((op, date) in listOf(">=" to from, "<=" to to)) date?.let { where += "substr(tanggal, 1, 10) $op ?"; args += it.take(10) }
        }
        return where.joinToString(" AND ", " WHERE ") to args
    }

    /**
     * The default limit of -1 goes to SQLite's LIMIT, which treats a negative value as no limit.
     */
    fun search(search: String?, from: String? = null, to: String? = null, limit: Int = -1, offset: Int = 0) =
        filter(search, from, to).let { (where, args) -> rows("$where LIMIT ? OFFSET ?", args + limit + offset) }

    fun count(search: String?, from: String? = null, to: String? = null) = search(search, from, to).size.toLong()

    fun upsert(row: JsonObject) {
        // Keys that are not columns of the table are dropped. INSERT OR REPLACE replaces a row
        // that conflicts on the key or another unique constraint. Columns missing from row take
        // their defaults in the new row rather than keeping their old values.
        val values = row.filterKeys { it in columns }
        val names = values.keys.joinToString { quote(it) }
        execute("INSERT OR REPLACE INTO $table ($names) VALUES (${values.keys.joinToString { "?" }})", values.values.map(::argument))
    }

    fun update(keyValue: Any?, column: String, value: Any?) =
        execute("UPDATE $table SET ${quote(column)} = ? WHERE ${quote(key)} = ?", listOf(value, keyValue))

    fun delete(value: Any?, column: String = key) = execute("DELETE FROM $table WHERE ${quote(column)} = ?", listOf(value))
}

/**
 * Unknown columns are skipped when decoding, and nulls in fields that have defaults become those
 * defaults. Encoding writes every field, so an upsert supplies all of the model's columns.
 */
private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; encodeDefaults = true }

open class Dao<T>(val table: TableDao, private val serializer: KSerializer<T>) {
    protected fun decode(rows: List<JsonObject>) = rows.map { json.decodeFromJsonElement(serializer, it) }
    protected fun selectAll() = decode(table.selectAll())
    protected fun selectByKey(value: String) = decode(table.select(table.key, value)).firstOrNull()
    fun upsert(item: T) = table.upsert(json.encodeToJsonElement(serializer, item).jsonObject)
}

class BeliDao(table: TableDao) : Dao<BeliHead>(table, serializer()) {
    fun selectHeadPaged(search: String, from: String?, to: String?, limit: Int, offset: Int) =
        decode(table.search(search, from, to, limit, offset))

    fun countHeadFiltered(search: String, from: String?, to: String?) = table.count(search, from, to)
}

class BiayaDao(table: TableDao) : Dao<Biaya>(table, serializer()) {
    fun selectFiltered(query: String) = decode(table.search(query))
}

class CustomerDao(table: TableDao) : Dao<Customer>(table, serializer()) {
    fun selectByKode(kode: String) = selectByKey(kode)
}

class UserDao(table: TableDao) : Dao<Users>(table, serializer()) {
    fun getAllUsers() = selectAll()
    fun getActiveUsers() = decode(table.select("isActive", 1))
}

class JenisDao(table: TableDao) : Dao<Jenis>(table, serializer()) {
    fun selectAllList() = selectAll()
}

class StockOpnameDao(table: TableDao) : Dao<StockOpname>(table, serializer()) {
    fun selectById(id: String) = selectByKey(id)
}

class StockDao(table: TableDao) : Dao<Stock>(table, serializer())

class StockUseDao(table: TableDao) : Dao<StockUseHead>(table, serializer()) {
    fun selectHeadById(id: String) = selectByKey(id)
    fun upsertHead(head: StockUseHead) = upsert(head)
}

class PerusahaanDao(table: TableDao) : Dao<Perusahaan>(table, serializer()) {
    fun getPerusahaan() = selectAll().firstOrNull()
}

class HakAksesDao(table: TableDao) : Dao<HakAkses>(table, serializer()) {
    fun getAllHakAkses() = selectAll()
}

/**
 * Saves inserts first, then updates. For each opname it writes a Stock row whose id is SO-
 * followed by the opname id, and whose qty is the counted minus the recorded quantity, so a count
 * of 8 against 10 gives -2. Because the id is derived from the opname, saving the same opname
 * again replaces its adjustment instead of adding another.
 */
fun upsertStockOpnamesWithTriggers(inserts: List<StockOpname>, updates: List<StockOpname>, opnameDao: StockOpnameDao, stockDao: StockDao) {
    for (opname in inserts + updates) {
        opnameDao.upsert(opname)
        val qty = opname.qtyFisik - opname.qtySistem
        stockDao.upsert(Stock("SO-" + opname.id, opname.tanggal, opname.kodeBarang, qty, "Stock Opname", opname.isDeleted))
    }
}
