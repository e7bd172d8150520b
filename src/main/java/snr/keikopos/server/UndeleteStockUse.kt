/*
 * Reverses the soft delete: looks up the tenant's database by email, then upserts the matching
 * stock-use head with delete set back to 0.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.undeleteStockUse(registryService: RegistryService) {
    val email = call.parameters["email"]!!
    val id = call.parameters["id"]!!
    val db = registryService.getTenantDb(email)
    // An unknown tenant email yields 404 before any head lookup.
    if (db == null) {
        call.respond(HttpStatusCode.NotFound)
        return
    }

    val dao = db.stockUseDao()
    val head = dao.selectHeadById(id)

    if (head != null) {
        // Clears the deleted flag of the head
        val restored = head.copy(delete = 0)
        dao.upsertHead(restored)
    }

    // The reply is OK whether or not a head existed.
    call.respond(HttpStatusCode.OK)
}
