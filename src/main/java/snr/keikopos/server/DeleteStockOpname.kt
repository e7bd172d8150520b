/*
 * Soft-deletes a stock opname by resolving the tenant database from the email parameter, copying
 * the record with isDeleted set to 1, and passing it as an update to
 * upsertStockOpnamesWithTriggers with the stock DAO before upserting it once more.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.upsertStockOpnamesWithTriggers

suspend fun RoutingContext.deleteStockOpname(registryService: RegistryService) {
    val email = call.parameters["email"]!!
    val id = call.parameters["id"]!!
    val db = registryService.getTenantDb(email)
    if (db == null) {
        call.respond(HttpStatusCode.NotFound)
        return
    }

    val opname = db.stockOpnameDao().selectById(id)
    // An unknown id is not treated as an error, and the handler still answers OK.
    if (opname != null) {
        val deleting = opname.copy(isDeleted = 1)
        upsertStockOpnamesWithTriggers(
            inserts = emptyList(),
            updates = listOf(deleting),
            opnameDao = db.stockOpnameDao(),
            stockDao = db.stockDao(),
        )
        db.stockOpnameDao().upsert(deleting)
    }

    call.respond(HttpStatusCode.OK)
}
