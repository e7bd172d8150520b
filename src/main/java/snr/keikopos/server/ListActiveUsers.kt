/*
 * Responds with the active users of the tenant database found for the email parameter, mapped to
 * models, or 404 when no tenant matches.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

suspend fun RoutingContext.listActiveUsers(registryService: RegistryService) {
    // The !! throws when the route carries no email parameter.
    val email = call.parameters["email"]!!
    val tenantDb = registryService.getTenantDb(email)
    if (tenantDb == null) {
        call.respond(HttpStatusCode.NotFound)
        return
    }
    val users = tenantDb.userDao().getActiveUsers().map { it.toModel()}
    call.respond(users)
}
