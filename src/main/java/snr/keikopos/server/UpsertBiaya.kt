/*
 * Saves a biaya record for one tenant: the email path parameter picks the tenant database, a
 * missing tenant gets 404, then the body is converted and upserted.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.BiayaModel
import snr.keikopos.models.toEntity

suspend fun RoutingContext.upsertBiaya(registryService: RegistryService) {
    val email = call.parameters["email"]!!
    // The tenant is looked up before the body is read, so an unknown tenant is answered without
    // parsing the request.
    val db = registryService.getTenantDb(email) ?: run {
        call.respond(HttpStatusCode.NotFound)
        return
    }
    val model = call.receive<BiayaModel>()
    val now = System.currentTimeMillis()
    // The server clock replaces any client timestamp, and updated is always set to 1 whatever the
    // client sent.
    val entity = model.toEntity().copy(timestamp = now, updated = 1)
    db.biayaDao().upsert(entity)
    call.respond(HttpStatusCode.OK)
}
