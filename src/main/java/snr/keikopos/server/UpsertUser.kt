/*
 * Upserts the user from the request body into the tenant database found for the email parameter,
 * answering 404 for no tenant and 200 after writing.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.UsersModel
import snr.keikopos.models.toEntity

suspend fun RoutingContext.upsertUser(registryService: RegistryService) {

    val email = call.parameters["email"]!!

    val tenantDatabase = registryService.getTenantDb(email)
    if (tenantDatabase == null) {
        call.respond(HttpStatusCode.NotFound)
        return
    }
    // The body is read only after the tenant check, so unknown tenants get 404 without it being
    // parsed.
    val user = call.receive<UsersModel>()

    val userDao = tenantDatabase.userDao()

    // Stamp the update time and set the flag before storing
    userDao.upsert(user.toEntity().copy(lastUpdated = System.currentTimeMillis(), isSynced = 1))
    call.respond(HttpStatusCode.OK)

}
