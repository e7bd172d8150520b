/*
 * Looks up one customer by kode in the tenant database found for the email parameter, answering
 * 404 when either the tenant or the customer is missing.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

suspend fun RoutingContext.getCustomerByKode(
    registryService: RegistryService
) {
    // Both parameters are required, and !! throws if the route does not supply them.
    val email = call.parameters["email"]!!
    val kode = call.parameters["kode"]!!

    val tenantDb = registryService.getTenantDb(email)
    if (tenantDb == null) {
        call.respond(HttpStatusCode.NotFound)
        return
    }

    val customer = tenantDb.customerDao().selectByKode(kode)
    if (customer != null) {
        call.respond(customer.toModel())
    } else {
        call.respond(HttpStatusCode.NotFound)
    }
}
