/*
 * Turns HTTP calls into generic table operations on one tenant's database, chosen by the email
 * path parameter. Each public handler only binds a table name and options to a private helper:
 * rows for lists and single lookups, paged, filtered and count for searches, upsert for plain
 * writes, transactions for head-plus-detail pairs, change for deletes and flag updates, and
 * opnames for stock counts. Every helper except opnames resolves its table through tenantTable,
 * which has already sent a 404 when it returns null, so the helper must stop there. Rows travel as
 * JsonObjects, so response fields follow the table's columns.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import snr.keikopos.db.dao.upsertStockOpnamesWithTriggers
import snr.keikopos.models.GenericResponse
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.StockOpname

/**
 * The email parameter must be present or the !! throws. The 404 is sent both for an unknown tenant
 * and for a table or view missing from that tenant's schema. The name match is case-insensitive.
 */
private suspend fun RoutingContext.tenantTable(registryService: RegistryService, name: String) =
    registryService.getTenantDb(call.parameters["email"]!!)?.table(name) ?: run { call.respond(HttpStatusCode.NotFound); null }

/**
 * Accepts one object or an array of objects, so single and batch endpoints share code. Any element
 * that is not an object throws.
 */
private fun JsonElement.asList() = (this as? JsonArray ?: JsonArray(listOf(this))).map { it.jsonObject }

private suspend fun RoutingContext.rows(
    registryService: RegistryService, name: String, column: String? = null, param: String? = column, one: Boolean = false
) {
    val table = tenantTable(registryService, name) ?: return
    // With a column, the lookup value comes from the parameter named param, which defaults to the
    // column name. A missing parameter binds null, and column = NULL matches no row in SQL.
    val rows = if (column == null) table.selectAll() else table.select(column, call.parameters[param!!])
    // For single lookups the first matching row is sent, or 404 when there is none. The inner
    // return ends the handler after that response.
    if (!one) call.respond(rows) else call.respond(rows.firstOrNull() ?: return call.respond(HttpStatusCode.NotFound))
}

private suspend fun RoutingContext.paged(registryService: RegistryService, name: String) {
    val table = tenantTable(registryService, name) ?: return
    val query = call.parameters
    // Page numbers start at 1. Paging defaults to page 1 with 20 rows per page, and unparsable
    // values fall back to these defaults.
    val page = query["page"]?.toIntOrNull() ?: 1
    val pageSize = query["pageSize"]?.toIntOrNull() ?: 20
    val total = table.count(query["search"], query["from"], query["to"]).toInt()
    // Count and search get the same text and date filters, so totalItems matches the rows that
    // paging walks through.
    val items = table.search(query["search"], query["from"], query["to"], pageSize, (page - 1) * pageSize)
    // totalPages rounds up: 45 rows at 20 per page give (45 + 19) / 20 = 3, and page 3 starts at
    // offset 40.
    call.respond(PagedResultModel(total, pageSize, page, (total + pageSize - 1) / pageSize, items))
}

private suspend fun RoutingContext.filtered(registryService: RegistryService, name: String) {
    // Searches every column for the query parameter with no limit. A missing parameter returns all
    // rows.
    call.respond((tenantTable(registryService, name) ?: return).search(call.parameters["query"]))
}

private suspend fun RoutingContext.count(registryService: RegistryService, name: String, all: Boolean = false) {
    // With all set, the search text is dropped so every row is counted. The response is the Long
    // count.
    val search = call.parameters["search"].takeUnless { all }
    call.respond((tenantTable(registryService, name) ?: return).count(search))
}

private suspend fun RoutingContext.upsert(registryService: RegistryService, name: String) {
    val table = tenantTable(registryService, name) ?: return
    // When the path has an id, that id overwrites the key column of each posted row.
    val id = call.pathParameters["id"]
    for (row in call.receive<JsonElement>().asList()) {
        table.upsert(if (id == null) row else JsonObject(row + (table.key to JsonPrimitive(id))))
    }
    call.respond(HttpStatusCode.OK)
}

private suspend fun RoutingContext.transactions(registryService: RegistryService, name: String, link: String = "noTrx") {
    // Table names are the given name plus Head and Detail, so Jual gives JualHead and JualDetail.
    val heads = tenantTable(registryService, name + "Head") ?: return
    val details = tenantTable(registryService, name + "Detail") ?: return
    for (transaction in call.receive<JsonElement>().asList()) {
        val row = transaction["head"]!!.jsonObject
        heads.upsert(row)
        // The head must carry its key column or the !! throws. That JSON value becomes the link
        // column of every detail row, whatever the client sent there.
        val key = row[heads.key]!!
        // Existing details for the head are deleted before the posted ones are inserted. So
        // resending a transaction replaces its detail set, and a transaction without details ends
        // up with none.
        details.delete(key.jsonPrimitive.content, link)
        transaction["details"]?.asList()?.forEach { details.upsert(JsonObject(it + (link to key))) }
    }
    call.respond(HttpStatusCode.OK)
}

/**
 * The key defaults to the id parameter, then to noTrx, and is read when the handler is called.
 */
private suspend fun RoutingContext.change(
    registryService: RegistryService, name: String, column: String? = null, value: Int = 0,
    key: String? = call.parameters["id"] ?: call.parameters["noTrx"]
) {
    val table = tenantTable(registryService, name) ?: return
    // Without a column, the row is deleted by its key. With a column, that column is set to value,
    // which the handlers use for the isDeleted and isVoid flags.
    val changed = if (column == null) table.delete(key) else table.update(key, column, value)
    // Responds 404 when no row matched the key.
    call.respond(if (changed > 0) HttpStatusCode.OK else HttpStatusCode.NotFound)
}

private suspend fun RoutingContext.opnames(registryService: RegistryService, batch: Boolean) {
    val db = registryService.getTenantDb(call.parameters["email"]!!) ?: return call.respond(HttpStatusCode.NotFound)
    // Bodies decode into StockOpname under the server's JSON settings, so unknown fields are
    // ignored and fields with defaults may be left out.
    val opnames = if (batch) call.receive<List<StockOpname>>() else listOf(call.receive<StockOpname>())
    // All opnames are passed as inserts, and each one also writes its Stock adjustment row.
    upsertStockOpnamesWithTriggers(opnames, emptyList(), db.stockOpnameDao(), db.stockDao())
    call.respond(HttpStatusCode.OK)
}

/**
 * Reads a whole table by the name given in the entity parameter, so any table or view in the
 * tenant schema can be fetched.
 */
suspend fun RoutingContext.syncEntity(registryService: RegistryService) = rows(registryService, call.parameters["entity"]!!)
suspend fun RoutingContext.listPerusahaan(registryService: RegistryService) = rows(registryService, "Perusahaan")
suspend fun RoutingContext.listHakAkses(registryService: RegistryService) = rows(registryService, "HakAkses")
suspend fun RoutingContext.upsertHakAkses(registryService: RegistryService) = upsert(registryService, "HakAkses")
suspend fun RoutingContext.upsertPerusahaan(registryService: RegistryService) = upsert(registryService, "Perusahaan")

suspend fun RoutingContext.syncBatch(registryService: RegistryService) {
    val db = registryService.getTenantDb(call.parameters["email"]!!) ?: return call.respond(HttpStatusCode.NotFound)
    // Every key of the body is resolved to a table before any row is written, so one unknown name
    // returns 400 and nothing is saved. The return inside mapKeys leaves syncBatch because mapKeys
    // is inline.
    val tables = call.receive<JsonObject>().mapKeys { (name, _) ->
        db.table(name) ?: return call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "Tabel tidak dikenal: $name"))
    }
    // The reported count is the total number of rows upserted across all tables.
    val count = tables.entries.sumOf { (table, rows) -> rows.asList().onEach(table::upsert).size }
    call.respond(GenericResponse(true, "$count data disinkronkan"))
}

suspend fun RoutingContext.listBarang(registryService: RegistryService) = rows(registryService, "Barang")
suspend fun RoutingContext.listVBarang(registryService: RegistryService) = rows(registryService, "VBarang")
suspend fun RoutingContext.getVBarangByKode(registryService: RegistryService) = rows(registryService, "VBarang", "kode", one = true)
suspend fun RoutingContext.listBarangPaged(registryService: RegistryService) = paged(registryService, "Barang")
suspend fun RoutingContext.listBarangFiltered(registryService: RegistryService) = filtered(registryService, "Barang")
suspend fun RoutingContext.countBarang(registryService: RegistryService) = count(registryService, "Barang")
/**
 * Counts every Barang row and ignores any search parameter.
 */
suspend fun RoutingContext.totalCountBarang(registryService: RegistryService) = count(registryService, "Barang", all = true)
suspend fun RoutingContext.getBarangByKode(registryService: RegistryService) = rows(registryService, "Barang", "kode", one = true)
suspend fun RoutingContext.upsertBarang(registryService: RegistryService) = upsert(registryService, "Barang")
/**
 * Batch and single endpoints share the upsert helper, which accepts either one row or an array.
 */
suspend fun RoutingContext.upsertBarangBatch(registryService: RegistryService) = upsert(registryService, "Barang")
suspend fun RoutingContext.deleteBarang(registryService: RegistryService) = change(registryService, "Barang")
/**
 * Matches the kodeBarang column against the parameter named kode.
 */
suspend fun RoutingContext.listBarangMultiPrice(registryService: RegistryService) = rows(registryService, "BarangMultiPrice", "kodeBarang", "kode")
suspend fun RoutingContext.upsertBarangMultiPrice(registryService: RegistryService) = upsert(registryService, "BarangMultiPrice")
suspend fun RoutingContext.listCustomer(registryService: RegistryService) = rows(registryService, "Customer")
suspend fun RoutingContext.listCustomerPaged(registryService: RegistryService) = paged(registryService, "Customer")
suspend fun RoutingContext.listCustomerFiltered(registryService: RegistryService) = filtered(registryService, "Customer")
suspend fun RoutingContext.countCustomer(registryService: RegistryService) = count(registryService, "Customer")
suspend fun RoutingContext.upsertCustomerBatch(registryService: RegistryService) = upsert(registryService, "Customer")
suspend fun RoutingContext.deleteCustomer(registryService: RegistryService) = change(registryService, "Customer")
suspend fun RoutingContext.listSupplier(registryService: RegistryService) = rows(registryService, "Supplier")
suspend fun RoutingContext.listSupplierPaged(registryService: RegistryService) = paged(registryService, "Supplier")
suspend fun RoutingContext.listSupplierFiltered(registryService: RegistryService) = filtered(registryService, "Supplier")
suspend fun RoutingContext.countSupplier(registryService: RegistryService) = count(registryService, "Supplier")
suspend fun RoutingContext.getSupplierByKode(registryService: RegistryService) = rows(registryService, "Supplier", "kode", one = true)
suspend fun RoutingContext.upsertSupplier(registryService: RegistryService) = upsert(registryService, "Supplier")
suspend fun RoutingContext.upsertSupplierBatch(registryService: RegistryService) = upsert(registryService, "Supplier")
suspend fun RoutingContext.deleteSupplier(registryService: RegistryService) = change(registryService, "Supplier")
suspend fun RoutingContext.listJual(registryService: RegistryService) = rows(registryService, "JualHead")
/**
 * Takes one or more Jual transactions, each an object with a head and optional details.
 */
suspend fun RoutingContext.upsertJual(registryService: RegistryService) = transactions(registryService, "Jual")
suspend fun RoutingContext.upsertJualBatch(registryService: RegistryService) = transactions(registryService, "Jual")
/**
 * The head's isDeleted is set to 1, and its detail rows stay in place.
 */
suspend fun RoutingContext.deleteJual(registryService: RegistryService) = change(registryService, "JualHead", "isDeleted", 1)
/**
 * The key comes from the noTrx field of the JSON body rather than from the URL.
 */
suspend fun RoutingContext.voidJual(registryService: RegistryService) =
    change(registryService, "JualHead", "isVoid", 1, call.receive<JsonObject>()["noTrx"]?.jsonPrimitive?.content)
suspend fun RoutingContext.listJualDetail(registryService: RegistryService) = rows(registryService, "JualDetail", "noTrx")
suspend fun RoutingContext.listJualHeadPaged(registryService: RegistryService) = paged(registryService, "JualHead")
suspend fun RoutingContext.listBeli(registryService: RegistryService) = rows(registryService, "BeliHead")
suspend fun RoutingContext.upsertBeli(registryService: RegistryService) = transactions(registryService, "Beli")
suspend fun RoutingContext.upsertBeliBatch(registryService: RegistryService) = transactions(registryService, "Beli")
suspend fun RoutingContext.deleteBeli(registryService: RegistryService) = change(registryService, "BeliHead", "isDeleted", 1)
suspend fun RoutingContext.listBeliDetail(registryService: RegistryService) = rows(registryService, "BeliDetail", "noTrx")
suspend fun RoutingContext.upsertUserBatch(registryService: RegistryService) = upsert(registryService, "Users")
suspend fun RoutingContext.listBiaya(registryService: RegistryService) = rows(registryService, "Biaya")
suspend fun RoutingContext.listLokasi(registryService: RegistryService) = rows(registryService, "Lokasi")
suspend fun RoutingContext.upsertLokasi(registryService: RegistryService) = upsert(registryService, "Lokasi")
suspend fun RoutingContext.deleteLokasi(registryService: RegistryService) = change(registryService, "Lokasi")
suspend fun RoutingContext.listEdc(registryService: RegistryService) = rows(registryService, "EDC")
/**
 * BiayaOperasional rows page through the same search, which also filters on tanggal when the table
 * has that column.
 */
suspend fun RoutingContext.listBiayaOperasionalPaged(registryService: RegistryService) = paged(registryService, "BiayaOperasional")
suspend fun RoutingContext.upsertBiayaOperasional(registryService: RegistryService) = upsert(registryService, "BiayaOperasional")
suspend fun RoutingContext.upsertBiayaOperasionalBatch(registryService: RegistryService) = upsert(registryService, "BiayaOperasional")
suspend fun RoutingContext.upsertStock(registryService: RegistryService) = upsert(registryService, "Stock")
suspend fun RoutingContext.upsertStockBatch(registryService: RegistryService) = upsert(registryService, "Stock")
suspend fun RoutingContext.listStockUsePaged(registryService: RegistryService) = paged(registryService, "StockUseHead")
suspend fun RoutingContext.upsertStockUse(registryService: RegistryService) = transactions(registryService, "StockUse")
suspend fun RoutingContext.upsertStockUseBatch(registryService: RegistryService) = transactions(registryService, "StockUse")
suspend fun RoutingContext.listReturJualPaged(registryService: RegistryService) = paged(registryService, "ReturJualHead")
suspend fun RoutingContext.listReturJualDetails(registryService: RegistryService) = rows(registryService, "ReturJualDetail", "noTrx")
suspend fun RoutingContext.upsertReturJual(registryService: RegistryService) = transactions(registryService, "ReturJual")
suspend fun RoutingContext.upsertReturJualBatch(registryService: RegistryService) = transactions(registryService, "ReturJual")
suspend fun RoutingContext.deleteReturJual(registryService: RegistryService) = change(registryService, "ReturJualHead", "isDeleted", 1)
/**
 * Sets isDeleted back to 0 on the head row.
 */
suspend fun RoutingContext.undeleteReturJual(registryService: RegistryService) = change(registryService, "ReturJualHead", "isDeleted", 0)
suspend fun RoutingContext.listReturBeliPaged(registryService: RegistryService) = paged(registryService, "ReturBeliHead")
suspend fun RoutingContext.listReturBeliDetails(registryService: RegistryService) = rows(registryService, "ReturBeliDetail", "noTrx")
suspend fun RoutingContext.upsertReturBeli(registryService: RegistryService) = transactions(registryService, "ReturBeli")
suspend fun RoutingContext.upsertReturBeliBatch(registryService: RegistryService) = transactions(registryService, "ReturBeli")
suspend fun RoutingContext.deleteReturBeli(registryService: RegistryService) = change(registryService, "ReturBeliHead", "isDeleted", 1)
suspend fun RoutingContext.undeleteReturBeli(registryService: RegistryService) = change(registryService, "ReturBeliHead", "isDeleted", 0)
suspend fun RoutingContext.listHutangPaged(registryService: RegistryService) = paged(registryService, "Hutang")
suspend fun RoutingContext.upsertHutang(registryService: RegistryService) = upsert(registryService, "Hutang")
suspend fun RoutingContext.upsertHutangBatch(registryService: RegistryService) = upsert(registryService, "Hutang")
suspend fun RoutingContext.listPiutangPaged(registryService: RegistryService) = paged(registryService, "Piutang")
suspend fun RoutingContext.upsertPiutang(registryService: RegistryService) = upsert(registryService, "Piutang")
suspend fun RoutingContext.upsertPiutangBatch(registryService: RegistryService) = upsert(registryService, "Piutang")
suspend fun RoutingContext.listTransferStock(registryService: RegistryService) = rows(registryService, "TransferStockHead")
suspend fun RoutingContext.listTransferStockPaged(registryService: RegistryService) = paged(registryService, "TransferStockHead")
/**
 * Details are fetched by matching noTrx against the parameter of the same name.
 */
suspend fun RoutingContext.listTransferStockDetails(registryService: RegistryService) = rows(registryService, "TransferStockDetail", "noTrx")
suspend fun RoutingContext.upsertTransferStock(registryService: RegistryService) = transactions(registryService, "TransferStock")
suspend fun RoutingContext.upsertTransferStockBatch(registryService: RegistryService) = transactions(registryService, "TransferStock")
suspend fun RoutingContext.deleteTransferStock(registryService: RegistryService) = change(registryService, "TransferStockHead", "isDeleted", 1)
suspend fun RoutingContext.undeleteTransferStock(registryService: RegistryService) = change(registryService, "TransferStockHead", "isDeleted", 0)
suspend fun RoutingContext.listStockOpnamePaged(registryService: RegistryService) = paged(registryService, "StockOpname")
suspend fun RoutingContext.upsertStockOpname(registryService: RegistryService) = opnames(registryService, batch = false)
suspend fun RoutingContext.upsertStockOpnameBatch(registryService: RegistryService) = opnames(registryService, batch = true)
/**
 * Pages through the VBarang view, the same source that listVBarang returns in full.
 */
suspend fun RoutingContext.listStokAkhirPaged(registryService: RegistryService) = paged(registryService, "VBarang")
suspend fun RoutingContext.listBoundedDevice(registryService: RegistryService) = rows(registryService, "BoundedDevice")
/**
 * Matches deviceId against the parameter of the same name. A 404 means no row has that device.
 */
suspend fun RoutingContext.checkBoundedDevice(registryService: RegistryService) = rows(registryService, "BoundedDevice", "deviceId", one = true)
suspend fun RoutingContext.getBoundedDeviceByTerminal(registryService: RegistryService) = rows(registryService, "BoundedDevice", "terminalId", one = true)
suspend fun RoutingContext.upsertBoundedDevice(registryService: RegistryService) = upsert(registryService, "BoundedDevice")
suspend fun RoutingContext.listJurnalPaged(registryService: RegistryService) = paged(registryService, "JurnalHead")
suspend fun RoutingContext.listJurnalDetails(registryService: RegistryService) = rows(registryService, "JurnalDetail", "headId")
/**
 * Jurnal details link to their head through headId instead of noTrx.
 */
suspend fun RoutingContext.upsertJurnal(registryService: RegistryService) = transactions(registryService, "Jurnal", "headId")
suspend fun RoutingContext.upsertJurnalBatch(registryService: RegistryService) = transactions(registryService, "Jurnal", "headId")
suspend fun RoutingContext.syncJurnal(registryService: RegistryService) = rows(registryService, "JurnalHead")
/**
 * Each Akun table has an upsert handler and a sync handler, and the sync handler returns every
 * row.
 */
suspend fun RoutingContext.upsertAkun(registryService: RegistryService) = upsert(registryService, "Akun")
suspend fun RoutingContext.upsertAkunBatch(registryService: RegistryService) = upsert(registryService, "Akun")
suspend fun RoutingContext.syncAkun(registryService: RegistryService) = rows(registryService, "Akun")
suspend fun RoutingContext.upsertAkunCategory(registryService: RegistryService) = upsert(registryService, "AkunCategory")
suspend fun RoutingContext.syncAkunCategory(registryService: RegistryService) = rows(registryService, "AkunCategory")
suspend fun RoutingContext.upsertAkunGroup(registryService: RegistryService) = upsert(registryService, "AkunGroup")
suspend fun RoutingContext.syncAkunGroup(registryService: RegistryService) = rows(registryService, "AkunGroup")
suspend fun RoutingContext.upsertAkunHeader(registryService: RegistryService) = upsert(registryService, "AkunHeader")
suspend fun RoutingContext.syncAkunHeader(registryService: RegistryService) = rows(registryService, "AkunHeader")
suspend fun RoutingContext.upsertConnectedAccount(registryService: RegistryService) = upsert(registryService, "ConnectedAccount")
suspend fun RoutingContext.upsertConnectedAccountBatch(registryService: RegistryService) = upsert(registryService, "ConnectedAccount")
suspend fun RoutingContext.syncConnectedAccount(registryService: RegistryService) = rows(registryService, "ConnectedAccount")
suspend fun RoutingContext.listKasKeluarPaged(registryService: RegistryService) = paged(registryService, "KasKeluar")
suspend fun RoutingContext.upsertKasKeluar(registryService: RegistryService) = upsert(registryService, "KasKeluar")
suspend fun RoutingContext.upsertKasKeluarBatch(registryService: RegistryService) = upsert(registryService, "KasKeluar")
suspend fun RoutingContext.syncKasKeluar(registryService: RegistryService) = rows(registryService, "KasKeluar")
suspend fun RoutingContext.listKasMasukPaged(registryService: RegistryService) = paged(registryService, "KasMasuk")
suspend fun RoutingContext.upsertKasMasuk(registryService: RegistryService) = upsert(registryService, "KasMasuk")
suspend fun RoutingContext.upsertKasMasukBatch(registryService: RegistryService) = upsert(registryService, "KasMasuk")
suspend fun RoutingContext.syncKasMasuk(registryService: RegistryService) = rows(registryService, "KasMasuk")
/**
 * listSalesDailyUser and syncSalesDailyUser return the same rows.
 */
suspend fun RoutingContext.listSalesDailyUser(registryService: RegistryService) = rows(registryService, "R_Sales_DailyUser")
suspend fun RoutingContext.upsertSalesDailyUser(registryService: RegistryService) = upsert(registryService, "R_Sales_DailyUser")
suspend fun RoutingContext.syncSalesDailyUser(registryService: RegistryService) = rows(registryService, "R_Sales_DailyUser")
/**
 * Returns the first row of Dashboard, or 404 when that table is empty or missing.
 */
suspend fun RoutingContext.getDashboard(registryService: RegistryService) = rows(registryService, "Dashboard", one = true)
