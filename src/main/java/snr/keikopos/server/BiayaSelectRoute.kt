/*
 * Returns one tenant's biaya records filtered by the optional query: the email path parameter
 * picks the tenant database, a missing tenant gets 404, and entities are mapped to models.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

suspend fun RoutingContext.selectBiaya(registryService: RegistryService) {
    val email = call.parameters["email"]!!
    // An absent query parameter becomes an empty string before filtering.
    val query = call.request.queryParameters["query"].orEmpty()
    val db = registryService.getTenantDb(email) ?: run {
        call.respond(HttpStatusCode.NotFound)
        return
    }
    val list = db.biayaDao().selectFiltered(query)
    call.respond(list.map { it.toModel() })
}
