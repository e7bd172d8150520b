/*
 * Starts a Netty server whose routes read and write per-tenant data under one base directory,
 * using JSON bodies that tolerate unknown fields.
 */
package snr.keikopos.server

import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import java.io.File
import kotlinx.serialization.json.Json

fun main() {
    // PORT must be a whole number if it is set. DATA_DIR defaults to data, relative to the working
    // directory.
    val port = System.getenv("PORT")?.toInt() ?: 8080
    embeddedServer(Netty, port) { module(File(System.getenv("DATA_DIR") ?: "data")) }.start(wait = true)
}

fun Application.module(baseDir: File) {
    install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true; encodeDefaults = true }) }
    routing { installRoutes(RegistryService(baseDir), OtpService(File(baseDir, "outbox")), baseDir) }
}
