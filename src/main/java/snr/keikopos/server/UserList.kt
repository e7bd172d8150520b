/*
 * Returns all users of the tenant named by the email path parameter as models, or 404 when the
 * registry has no database for that email.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

suspend fun RoutingContext.respondUserList(registryService: RegistryService) {
    val email = call.parameters["email"]!!
    val db = registryService.getTenantDb(email)
    if (db == null) { call.respond(HttpStatusCode.NotFound); return }
    val users = db.userDao().getAllUsers().map { it.toModel() }
    call.respond(users)
}
