package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf
import snr.keikopos.models.UsersModel
import snr.keikopos.models.toEntity
import io.ktor.server.plugins.CannotTransformContentToTypeException

suspend fun RoutingContext.upsertUser(registryService: RegistryService) {

    val email = call.parameters["email"]!!

    val tenantDatabase = registryService.getTenantDb(email)
    if (tenantDatabase == null) {
        call.respond(HttpStatusCode.NotFound)
        return
    }
    val user = call.receiveNullable<UsersModel>() ?: throw CannotTransformContentToTypeException(
        typeOf<UsersModel>()
    )

    val userDao = tenantDatabase.userDao()

    // Stamp the update time and set the flag before storing
    userDao.upsert(user.toEntity().copy(lastUpdated = System.currentTimeMillis(), isSynced = 1))
    call.respond(HttpStatusCode.OK)

}
