/*
 * Ktor handler that finds the tenant database for the email path parameter, answering 404 if none,
 * then upserts each biaya model from the request body.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.BiayaModel
import snr.keikopos.models.toEntity

internal suspend fun RoutingContext.upsertBiayaBatch(registryService: RegistryService) {
    val email = call.parameters["email"]!!
    val db = registryService.getTenantDb(email)
    if (db == null) {
        call.respond(HttpStatusCode.NotFound)
        return
    }
    val list = call.receive<List<BiayaModel>>()
    val now = System.currentTimeMillis()
    // Each row gets the same timestamp and isSynced = 1, replacing the client's values; items are
    // upserted one call at a time.
    list.forEach { db.biayaDao().upsert(it.toEntity().copy(updatedAt = now, isSynced = 1)) }
    call.respond(HttpStatusCode.OK)
}
