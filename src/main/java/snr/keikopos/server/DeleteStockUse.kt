/*
 * Soft-deletes one stock-use head in a tenant's database by copying it with delete set to 1 and
 * upserting the copy; an unknown tenant gets 404.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.deleteStockUse(registryService: RegistryService) {
    val email = call.parameters["email"]!!
    val id = call.parameters["id"]!!
    val db = registryService.getTenantDb(email)
    if (db == null) {
        call.respond(HttpStatusCode.NotFound)
        return
    }

    val dao = db.stockUseDao()
    val head = dao.selectHeadById(id)

    if (head != null) {
        val deleted = head.copy(delete = 1)
        dao.upsertHead(deleted)
    }

    // OK is sent even when no head matches the id.
    call.respond(HttpStatusCode.OK)
}
