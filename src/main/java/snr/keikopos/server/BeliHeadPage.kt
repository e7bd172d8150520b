/*
 * Returns one page of beli head records for the tenant named by the email path parameter, filtered
 * by optional search text and from/to values handed straight to the DAO. Page and page size fall
 * back to 1 and 20 when missing or not numeric.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.math.ceil
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.toModel

suspend fun RoutingContext.respondBeliHeadPage(
    registryService: RegistryService
) {
    val email = call.parameters["email"]!!
    val page = call.request.queryParameters["page"]?.toIntOrNull() ?: 1
    val pageSize = call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 20
    val search = call.request.queryParameters["search"] ?: ""
    val from = call.request.queryParameters["from"]
    val to = call.request.queryParameters["to"]

    val db = registryService.getTenantDb(email)
    if (db == null) {
        call.respond(HttpStatusCode.NotFound)
        return
    }

    // Page numbers start at 1, so page 3 with size 20 skips 60 rows.
    val offset = (page - 1) * pageSize

    val items = db.beliDao().selectHeadPaged(search, from, to, pageSize, offset)
    val total = db.beliDao().countHeadFiltered(search, from, to)
    // Rounds up so a partial last page still counts: 41 rows at size 20 give 3 pages.
    val totalPages = ceil(total.toDouble() / pageSize).toInt()

    val pagedResult = PagedResultModel(
        totalItems = total.toInt(),
        pageSize = pageSize,
        currentPage = page,
        totalPages = totalPages,
        data = items.map { it.toModel() }
    )

    call.respond(pagedResult)
}
