/*
 * Stores a customer from the request body in the tenant database found for the email parameter. It
 * answers 404 before reading the body if no tenant matches, and 200 after the upsert.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.toEntity

suspend fun RoutingContext.postCustomer(
    registryService: RegistryService
) {
    val email = call.parameters["email"]!!

    val tenantDb = registryService.getTenantDb(email)
    if (tenantDb == null) {
        call.respond(HttpStatusCode.NotFound)
        return
    }

    // If the body cannot be converted to a CustomerModel, this throws before anything is stored.
    val model = call.receive<CustomerModel>()
    val customerDao = tenantDb.customerDao()
    // Stamp the update time and mark the record as changed before storing it
    val customer = model.toEntity().copy(
        updatedAt = System.currentTimeMillis(),
        isDirty = true
    )

    customerDao.upsert(customer)

    call.respond(HttpStatusCode.OK)
}
