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

private suspend fun RoutingContext.tenantTable(registryService: RegistryService, name: String) =
    registryService.getTenantDb(call.parameters["email"]!!)?.table(name) ?: run { call.respond(HttpStatusCode.NotFound); null }

private fun JsonElement.asList() = (this as? JsonArray ?: JsonArray(listOf(this))).map { it.jsonObject }

private suspend fun RoutingContext.rows(
    registryService: RegistryService, name: String, column: String? = null, param: String? = column, one: Boolean = false
) {
    val table = tenantTable(registryService, name) ?: return
    val rows = if (column == null) table.selectAll() else table.select(column, call.parameters[param!!])
    if (!one) call.respond(rows) else call.respond(rows.firstOrNull() ?: return call.respond(HttpStatusCode.NotFound))
}

private suspend fun RoutingContext.paged(registryService: RegistryService, name: String) {
    val table = tenantTable(registryService, name) ?: return
    val query = call.parameters
    val page = query["page"]?.toIntOrNull() ?: 1
    val pageSize = query["pageSize"]?.toIntOrNull() ?: 20
    val total = table.count(query["search"], query["from"], query["to"]).toInt()
    val items = table.search(query["search"], query["from"], query["to"], pageSize, (page - 1) * pageSize)
    call.respond(PagedResultModel(total, pageSize, page, (total + pageSize - 1) / pageSize, items))
}

private suspend fun RoutingContext.filtered(registryService: RegistryService, name: String) {
    call.respond((tenantTable(registryService, name) ?: return).search(call.parameters["query"]))
}

private suspend fun RoutingContext.count(registryService: RegistryService, name: String, all: Boolean = false) {
    val search = call.parameters["search"].takeUnless { all }
    call.respond((tenantTable(registryService, name) ?: return).count(search))
}

private suspend fun RoutingContext.upsert(registryService: RegistryService, name: String) {
    val table = tenantTable(registryService, name) ?: return
    val id = call.pathParameters["id"]
    for (row in call.receive<JsonElement>().asList()) {
        table.upsert(if (id == null) row else JsonObject(row + (table.key to JsonPrimitive(id))))
    }
    call.respond(HttpStatusCode.OK)
}

private suspend fun RoutingContext.transactions(registryService: RegistryService, name: String, link: String = "noTrx") {
    val heads = tenantTable(registryService, name + "Head") ?: return
    val details = tenantTable(registryService, name + "Detail") ?: return
    for (transaction in call.receive<JsonElement>().asList()) {
        val row = transaction["head"]!!.jsonObject
        heads.upsert(row)
        val key = row[heads.key]!!
        details.delete(key.jsonPrimitive.content, link)
        transaction["details"]?.asList()?.forEach { details.upsert(JsonObject(it + (link to key))) }
    }
    call.respond(HttpStatusCode.OK)
}

private suspend fun RoutingContext.change(
    registryService: RegistryService, name: String, column: String? = null, value: Int = 0,
    key: String? = call.parameters["id"] ?: call.parameters["noTrx"]
) {
    val table = tenantTable(registryService, name) ?: return
    val changed = if (column == null) table.delete(key) else table.update(key, column, value)
    call.respond(if (changed > 0) HttpStatusCode.OK else HttpStatusCode.NotFound)
}

private suspend fun RoutingContext.opnames(registryService: RegistryService, batch: Boolean) {
    val db = registryService.getTenantDb(call.parameters["email"]!!) ?: return call.respond(HttpStatusCode.NotFound)
    val opnames = if (batch) call.receive<List<StockOpname>>() else listOf(call.receive<StockOpname>())
    upsertStockOpnamesWithTriggers(opnames, emptyList(), db.stockOpnameDao(), db.stockDao())
    call.respond(HttpStatusCode.OK)
}

suspend fun RoutingContext.routeHandler8_2_1_1(registryService: RegistryService) = rows(registryService, call.parameters["entity"]!!)
suspend fun RoutingContext.routeHandler8_2_3(registryService: RegistryService) = rows(registryService, "Perusahaan")
suspend fun RoutingContext.routeHandler8_2_4(registryService: RegistryService) = rows(registryService, "HakAkses")
suspend fun RoutingContext.routeHandler8_2_5(registryService: RegistryService) = upsert(registryService, "HakAkses")
suspend fun RoutingContext.routeHandler8_2_6(registryService: RegistryService) = upsert(registryService, "Perusahaan")

suspend fun RoutingContext.routeHandler8_2_7(registryService: RegistryService) {
    val db = registryService.getTenantDb(call.parameters["email"]!!) ?: return call.respond(HttpStatusCode.NotFound)
    val tables = call.receive<JsonObject>().mapKeys { (name, _) ->
        db.table(name) ?: return call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "Tabel tidak dikenal: $name"))
    }
    val count = tables.entries.sumOf { (table, rows) -> rows.asList().onEach(table::upsert).size }
    call.respond(GenericResponse(true, "$count data disinkronkan"))
}

suspend fun RoutingContext.routeHandler8_2_8_1(registryService: RegistryService) = rows(registryService, "Barang")
suspend fun RoutingContext.routeHandler8_2_8_2(registryService: RegistryService) = rows(registryService, "VBarang")
suspend fun RoutingContext.routeHandler8_2_8_3(registryService: RegistryService) = rows(registryService, "VBarang", "kode", one = true)
suspend fun RoutingContext.routeHandler8_2_8_4(registryService: RegistryService) = paged(registryService, "Barang")
suspend fun RoutingContext.routeHandler8_2_8_5(registryService: RegistryService) = filtered(registryService, "Barang")
suspend fun RoutingContext.routeHandler8_2_8_6(registryService: RegistryService) = count(registryService, "Barang")
suspend fun RoutingContext.routeHandler8_2_8_7(registryService: RegistryService) = count(registryService, "Barang", all = true)
suspend fun RoutingContext.routeHandler8_2_8_8(registryService: RegistryService) = rows(registryService, "Barang", "kode", one = true)
suspend fun RoutingContext.routeHandler8_2_8_9(registryService: RegistryService) = upsert(registryService, "Barang")
suspend fun RoutingContext.routeHandler8_2_8_10(registryService: RegistryService) = upsert(registryService, "Barang")
suspend fun RoutingContext.routeHandler8_2_8_11(registryService: RegistryService) = change(registryService, "Barang")
suspend fun RoutingContext.routeHandler8_2_9_1(registryService: RegistryService) = rows(registryService, "BarangMultiPrice", "kodeBarang", "kode")
suspend fun RoutingContext.routeHandler8_2_9_2(registryService: RegistryService) = upsert(registryService, "BarangMultiPrice")
suspend fun RoutingContext.routeHandler8_2_10_1(registryService: RegistryService) = rows(registryService, "Customer")
suspend fun RoutingContext.routeHandler8_2_10_2(registryService: RegistryService) = paged(registryService, "Customer")
suspend fun RoutingContext.routeHandler8_2_10_3(registryService: RegistryService) = filtered(registryService, "Customer")
suspend fun RoutingContext.routeHandler8_2_10_4(registryService: RegistryService) = count(registryService, "Customer")
suspend fun RoutingContext.routeHandler8_2_10_7(registryService: RegistryService) = upsert(registryService, "Customer")
suspend fun RoutingContext.routeHandler8_2_10_8(registryService: RegistryService) = change(registryService, "Customer")
suspend fun RoutingContext.routeHandler8_2_11_1(registryService: RegistryService) = rows(registryService, "Supplier")
suspend fun RoutingContext.routeHandler8_2_11_2(registryService: RegistryService) = paged(registryService, "Supplier")
suspend fun RoutingContext.routeHandler8_2_11_3(registryService: RegistryService) = filtered(registryService, "Supplier")
suspend fun RoutingContext.routeHandler8_2_11_4(registryService: RegistryService) = count(registryService, "Supplier")
suspend fun RoutingContext.routeHandler8_2_11_5(registryService: RegistryService) = rows(registryService, "Supplier", "kode", one = true)
suspend fun RoutingContext.routeHandler8_2_11_6(registryService: RegistryService) = upsert(registryService, "Supplier")
suspend fun RoutingContext.routeHandler8_2_11_7(registryService: RegistryService) = upsert(registryService, "Supplier")
suspend fun RoutingContext.routeHandler8_2_11_8(registryService: RegistryService) = change(registryService, "Supplier")
suspend fun RoutingContext.routeHandler8_2_12_1(registryService: RegistryService) = rows(registryService, "JualHead")
suspend fun RoutingContext.routeHandler8_2_12_2(registryService: RegistryService) = transactions(registryService, "Jual")
suspend fun RoutingContext.routeHandler8_2_12_3(registryService: RegistryService) = transactions(registryService, "Jual")
suspend fun RoutingContext.routeHandler8_2_12_4(registryService: RegistryService) = change(registryService, "JualHead", "isDeleted", 1)
suspend fun RoutingContext.routeHandler8_2_13_1(registryService: RegistryService) =
    change(registryService, "JualHead", "isVoid", 1, call.receive<JsonObject>()["noTrx"]?.jsonPrimitive?.content)
suspend fun RoutingContext.routeHandler8_2_14(registryService: RegistryService) = rows(registryService, "JualDetail", "noTrx")
suspend fun RoutingContext.routeHandler8_2_15(registryService: RegistryService) = paged(registryService, "JualHead")
suspend fun RoutingContext.routeHandler8_2_16_1(registryService: RegistryService) = rows(registryService, "BeliHead")
suspend fun RoutingContext.routeHandler8_2_16_2(registryService: RegistryService) = transactions(registryService, "Beli")
suspend fun RoutingContext.routeHandler8_2_16_3(registryService: RegistryService) = transactions(registryService, "Beli")
suspend fun RoutingContext.routeHandler8_2_16_4(registryService: RegistryService) = change(registryService, "BeliHead", "isDeleted", 1)
suspend fun RoutingContext.routeHandler8_2_17(registryService: RegistryService) = rows(registryService, "BeliDetail", "noTrx")
suspend fun RoutingContext.routeHandler8_2_19_4(registryService: RegistryService) = upsert(registryService, "Users")
suspend fun RoutingContext.routeHandler8_2_20_1(registryService: RegistryService) = rows(registryService, "Biaya")
suspend fun RoutingContext.routeHandler8_2_22_1(registryService: RegistryService) = rows(registryService, "Lokasi")
suspend fun RoutingContext.routeHandler8_2_22_2(registryService: RegistryService) = upsert(registryService, "Lokasi")
suspend fun RoutingContext.routeHandler8_2_22_3(registryService: RegistryService) = change(registryService, "Lokasi")
suspend fun RoutingContext.routeHandler8_2_23_1(registryService: RegistryService) = rows(registryService, "EDC")
suspend fun RoutingContext.routeHandler8_2_24_1(registryService: RegistryService) = paged(registryService, "BiayaOperasional")
suspend fun RoutingContext.routeHandler8_2_24_2(registryService: RegistryService) = upsert(registryService, "BiayaOperasional")
suspend fun RoutingContext.routeHandler8_2_24_3(registryService: RegistryService) = upsert(registryService, "BiayaOperasional")
suspend fun RoutingContext.routeHandler8_2_25_1(registryService: RegistryService) = upsert(registryService, "Stock")
suspend fun RoutingContext.routeHandler8_2_25_2(registryService: RegistryService) = upsert(registryService, "Stock")
suspend fun RoutingContext.routeHandler8_2_26_1(registryService: RegistryService) = paged(registryService, "StockUseHead")
suspend fun RoutingContext.routeHandler8_2_26_2(registryService: RegistryService) = transactions(registryService, "StockUse")
suspend fun RoutingContext.routeHandler8_2_26_3(registryService: RegistryService) = transactions(registryService, "StockUse")
suspend fun RoutingContext.routeHandler8_2_27_1(registryService: RegistryService) = paged(registryService, "ReturJualHead")
suspend fun RoutingContext.routeHandler8_2_27_2(registryService: RegistryService) = rows(registryService, "ReturJualDetail", "noTrx")
suspend fun RoutingContext.routeHandler8_2_27_3(registryService: RegistryService) = transactions(registryService, "ReturJual")
suspend fun RoutingContext.routeHandler8_2_27_4(registryService: RegistryService) = transactions(registryService, "ReturJual")
suspend fun RoutingContext.routeHandler8_2_27_5(registryService: RegistryService) = change(registryService, "ReturJualHead", "isDeleted", 1)
suspend fun RoutingContext.routeHandler8_2_27_6(registryService: RegistryService) = change(registryService, "ReturJualHead", "isDeleted", 0)
suspend fun RoutingContext.routeHandler8_2_28_1(registryService: RegistryService) = paged(registryService, "ReturBeliHead")
suspend fun RoutingContext.routeHandler8_2_28_2(registryService: RegistryService) = rows(registryService, "ReturBeliDetail", "noTrx")
suspend fun RoutingContext.routeHandler8_2_28_3(registryService: RegistryService) = transactions(registryService, "ReturBeli")
suspend fun RoutingContext.routeHandler8_2_28_4(registryService: RegistryService) = transactions(registryService, "ReturBeli")
suspend fun RoutingContext.routeHandler8_2_28_5(registryService: RegistryService) = change(registryService, "ReturBeliHead", "isDeleted", 1)
suspend fun RoutingContext.routeHandler8_2_28_6(registryService: RegistryService) = change(registryService, "ReturBeliHead", "isDeleted", 0)
suspend fun RoutingContext.routeHandler8_2_29_1(registryService: RegistryService) = paged(registryService, "Hutang")
suspend fun RoutingContext.routeHandler8_2_29_2(registryService: RegistryService) = upsert(registryService, "Hutang")
suspend fun RoutingContext.routeHandler8_2_29_3(registryService: RegistryService) = upsert(registryService, "Hutang")
suspend fun RoutingContext.routeHandler8_2_30_1(registryService: RegistryService) = paged(registryService, "Piutang")
suspend fun RoutingContext.routeHandler8_2_30_2(registryService: RegistryService) = upsert(registryService, "Piutang")
suspend fun RoutingContext.routeHandler8_2_30_3(registryService: RegistryService) = upsert(registryService, "Piutang")
suspend fun RoutingContext.routeHandler8_2_31_1(registryService: RegistryService) = rows(registryService, "TransferStockHead")
suspend fun RoutingContext.routeHandler8_2_31_2(registryService: RegistryService) = paged(registryService, "TransferStockHead")
suspend fun RoutingContext.routeHandler8_2_31_3(registryService: RegistryService) = rows(registryService, "TransferStockDetail", "noTrx")
suspend fun RoutingContext.routeHandler8_2_31_4(registryService: RegistryService) = transactions(registryService, "TransferStock")
suspend fun RoutingContext.routeHandler8_2_31_5(registryService: RegistryService) = transactions(registryService, "TransferStock")
suspend fun RoutingContext.routeHandler8_2_31_6(registryService: RegistryService) = change(registryService, "TransferStockHead", "isDeleted", 1)
suspend fun RoutingContext.routeHandler8_2_31_7(registryService: RegistryService) = change(registryService, "TransferStockHead", "isDeleted", 0)
suspend fun RoutingContext.routeHandler8_2_32_1(registryService: RegistryService) = paged(registryService, "StockOpname")
suspend fun RoutingContext.routeHandler8_2_32_2(registryService: RegistryService) = opnames(registryService, batch = false)
suspend fun RoutingContext.routeHandler8_2_32_3(registryService: RegistryService) = opnames(registryService, batch = true)
suspend fun RoutingContext.routeHandler8_2_33_1(registryService: RegistryService) = paged(registryService, "VBarang")
suspend fun RoutingContext.routeHandler8_2_34_1(registryService: RegistryService) = rows(registryService, "BoundedDevice")
suspend fun RoutingContext.routeHandler8_2_34_2(registryService: RegistryService) = rows(registryService, "BoundedDevice", "deviceId", one = true)
suspend fun RoutingContext.routeHandler8_2_34_3(registryService: RegistryService) = rows(registryService, "BoundedDevice", "terminalId", one = true)
suspend fun RoutingContext.routeHandler8_2_34_4(registryService: RegistryService) = upsert(registryService, "BoundedDevice")
suspend fun RoutingContext.routeHandler8_2_35_1(registryService: RegistryService) = paged(registryService, "JurnalHead")
suspend fun RoutingContext.routeHandler8_2_35_2(registryService: RegistryService) = rows(registryService, "JurnalDetail", "headId")
suspend fun RoutingContext.routeHandler8_2_35_3(registryService: RegistryService) = transactions(registryService, "Jurnal", "headId")
suspend fun RoutingContext.routeHandler8_2_35_4(registryService: RegistryService) = transactions(registryService, "Jurnal", "headId")
suspend fun RoutingContext.routeHandler8_2_35_5(registryService: RegistryService) = rows(registryService, "JurnalHead")
suspend fun RoutingContext.routeHandler8_2_36_1(registryService: RegistryService) = upsert(registryService, "Akun")
suspend fun RoutingContext.routeHandler8_2_36_2(registryService: RegistryService) = upsert(registryService, "Akun")
suspend fun RoutingContext.routeHandler8_2_36_3(registryService: RegistryService) = rows(registryService, "Akun")
suspend fun RoutingContext.routeHandler8_2_37_1(registryService: RegistryService) = upsert(registryService, "AkunCategory")
suspend fun RoutingContext.routeHandler8_2_37_2(registryService: RegistryService) = rows(registryService, "AkunCategory")
suspend fun RoutingContext.routeHandler8_2_38_1(registryService: RegistryService) = upsert(registryService, "AkunGroup")
suspend fun RoutingContext.routeHandler8_2_38_2(registryService: RegistryService) = rows(registryService, "AkunGroup")
suspend fun RoutingContext.routeHandler8_2_39_1(registryService: RegistryService) = upsert(registryService, "AkunHeader")
suspend fun RoutingContext.routeHandler8_2_39_2(registryService: RegistryService) = rows(registryService, "AkunHeader")
suspend fun RoutingContext.routeHandler8_2_40_1(registryService: RegistryService) = upsert(registryService, "ConnectedAccount")
suspend fun RoutingContext.routeHandler8_2_40_2(registryService: RegistryService) = upsert(registryService, "ConnectedAccount")
suspend fun RoutingContext.routeHandler8_2_40_3(registryService: RegistryService) = rows(registryService, "ConnectedAccount")
suspend fun RoutingContext.routeHandler8_2_41_1(registryService: RegistryService) = paged(registryService, "KasKeluar")
suspend fun RoutingContext.routeHandler8_2_41_2(registryService: RegistryService) = upsert(registryService, "KasKeluar")
suspend fun RoutingContext.routeHandler8_2_41_3(registryService: RegistryService) = upsert(registryService, "KasKeluar")
suspend fun RoutingContext.routeHandler8_2_41_4(registryService: RegistryService) = rows(registryService, "KasKeluar")
suspend fun RoutingContext.routeHandler8_2_42_1(registryService: RegistryService) = paged(registryService, "KasMasuk")
suspend fun RoutingContext.routeHandler8_2_42_2(registryService: RegistryService) = upsert(registryService, "KasMasuk")
suspend fun RoutingContext.routeHandler8_2_42_3(registryService: RegistryService) = upsert(registryService, "KasMasuk")
suspend fun RoutingContext.routeHandler8_2_42_4(registryService: RegistryService) = rows(registryService, "KasMasuk")
suspend fun RoutingContext.routeHandler8_2_43_1(registryService: RegistryService) = rows(registryService, "R_Sales_DailyUser")
suspend fun RoutingContext.routeHandler8_2_43_2(registryService: RegistryService) = upsert(registryService, "R_Sales_DailyUser")
suspend fun RoutingContext.routeHandler8_2_43_3(registryService: RegistryService) = rows(registryService, "R_Sales_DailyUser")
suspend fun RoutingContext.routeHandler8_2_44(registryService: RegistryService) = rows(registryService, "Dashboard", one = true)
