/*
 * Registers the HTTP API of a multi-tenant server on a Ktor Route and holds the handlers that are
 * not routed to elsewhere. Each request resolves to a RoutingContext extension that reads its
 * input from path, query or JSON body, calls RegistryService, OtpService or RenewalService, and
 * answers with a model or a GenericResponse built by the small failure helpers. Tenant data lives
 * in one folder per email under baseDir, which the upload route replaces through a staged, checked
 * swap. Where a handler is reused by another handler, the body is received once by the caller and
 * passed down, because a call's body can be read only once.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.File
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.slf4j.LoggerFactory
import snr.keikopos.db.getDatabaseBuilder
import snr.keikopos.models.GenericResponse
import snr.keikopos.models.LoginBootstrapResponse
import snr.keikopos.models.LoginRequest
import snr.keikopos.models.OtpRequest
import snr.keikopos.models.RenewalModel
import snr.keikopos.models.SubscriptionRequest
import snr.keikopos.models.toModel

/**
 * Named by string rather than by class because top-level functions have no enclosing class; only
 * the upload route writes to it.
 */
private val logger = LoggerFactory.getLogger("snr.keikopos.server.Routes")

/**
 * renewalService defaults to one built on the same baseDir, so callers may pass only the first
 * three services. Every handler shares these instances for the life of the routing tree.
 */
fun Route.installRoutes(
    registryService: RegistryService,
    otpService: OtpService,
    baseDir: File,
    renewalService: RenewalService = RenewalService(baseDir)
) {
    get("/") {
        // Plain-text answer to the root path, needing no serialization.
        call.respondText("KeikoPOS Ktor Server is running")
    }

    get("/api/health") {
        // Status is set explicitly before the body, so the response is 200 with the map status=ok
        // as its payload.
        call.response.status(HttpStatusCode.OK)
        call.respond(mapOf("status" to "ok"))
    }

    // ADMIN ROUTES
    route("/api/admin") {
        get("/tenants") { listTenants(registryService) }
        // Reaches updateTenantSubscription with no pre-parsed request, so that handler reads the
        // body itself.
        post("/update-subscription") { updateTenantSubscription(registryService) }
        post("/delete-tenant") { deleteTenant(registryService) }
    }

    // RENEWAL ROUTES
    route("/api/renewal") {
        // Ktor ranks constant path segments above parameters, so /list and /stats reach their own
        // handlers even though /{id} would also match them.
        post("/request") { requestRenewal(registryService, renewalService) }
        get("/status/{email}") { renewalStatus(renewalService) }
        get("/list") { listRenewals(renewalService) }
        get("/{id}") { getRenewal(renewalService) }
        post("/{id}/approve") { approveRenewal(renewalService, registryService) }
        post("/{id}/reject") { rejectRenewal(renewalService) }
        get("/stats") { renewalStats(renewalService) }
    }

    // UPLOAD DB
    post("/api/upload-database") {
        val email = call.request.queryParameters["email"]
        if (email == null) {
            call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "Email is required"))
            return@post
        }
        // Token is checked against the same email before any folder or file is touched;
        // unauthorized() sends the 401 and its Unit result is what the lambda returns.
        if (!requireValidAuth(call, email)) return@post unauthorized()

        val sanitizedEmail = email.replace("@", "_").replace(".", "_")
        val tenantFolder = File(baseDir, sanitizedEmail)
        // mkdirs creates baseDir too if it is missing.
        if (!tenantFolder.exists()) tenantFolder.mkdirs()

        // All incoming bytes go to a side file first, so the live database is untouched until
        // every check has passed.
        val stagingFile = File(tenantFolder, "keikopos_staging.db")
        // Removing a leftover staging file means the size and integrity checks below see only this
        // request's bytes.
        if (stagingFile.exists()) stagingFile.delete()

        try {
            val multipart = call.receiveMultipart()
            // Set by the part loop; stays false when the multipart body carries only form fields.
            var fileReceived = false

            // Write the uploaded file part into the staging file
            multipart.forEachPart { part ->
                if (part is PartData.FileItem) {
                    // outputStream truncates the staging file, so with several file parts only the
                    // last one's bytes remain.
                    part.provider().toInputStream().use { input ->
                        stagingFile.outputStream().use { output -> input.copyTo(output) }
                    }
                    fileReceived = true
                }
                // Every part is disposed, file or not, to release the resources Ktor holds for it.
                part.dispose()
            }

            // A body with no file part is a client error, answered before any size check.
            if (!fileReceived) {
                call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "No file found in multipart request"))
                return@post
            }

            // Validate uploaded file exists and has content
            val fileSize = stagingFile.length()
            // A zero-length file is deleted at once so it cannot be opened as a database by the
            // check below.
            if (fileSize == 0L) {
                stagingFile.delete()
                call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "Uploaded file is empty (0 bytes)"))
                return@post
            }

            // INTEGRITY CHECK: Verify the uploaded file is a valid Room database
            try {
                // Opening the staged file with the tenant database builder and running one query
                // makes a file the database layer cannot read throw here; use closes that test
                // database before the swap moves the file.
                getDatabaseBuilder(stagingFile.absolutePath).build().use { testDb ->
                    testDb.tenantInfoDao().selectAll() // Room will throw here if schema doesn't match
                }
            } catch (e: Exception) {
                // Some exceptions carry no message, so a fixed text keeps the log line and the 400
                // body readable.
                val errorMsg = e.message ?: "Unknown error during integrity check"
                logger.warn("Integrity check failed for {}: {}", email, errorMsg)
                stagingFile.delete()
                call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "Database integrity check failed: $errorMsg"))
                return@post
            }

            // ATOMIC SWAP
            // Close active connection in RegistryService cache
            registryService.closeTenantDb(email)

            // closeTenantDb above runs first so the cache holds no open connection to the file
            // about to be renamed to a backup.
            val liveFile = File(tenantFolder, "keikopos.db")
            if (liveFile.exists()) {
                // Backup names carry the current time in milliseconds, as
                // keikopos_backup_<millis>.db, so each upload keeps its own earlier copy.
                val backupFile = File(tenantFolder, "keikopos_backup_${System.currentTimeMillis()}.db")
                // File.renameTo reports failure by returning false rather than throwing, so its
                // result is checked and a copy is made instead.
                if (!liveFile.renameTo(backupFile)) {
                    // Fallback to copy-overwrite if rename fails
                    liveFile.copyTo(backupFile, overwrite = true)
                    // Removing the live file after the copy leaves its name free for the staged
                    // file to be renamed into.
                    liveFile.delete()
                }
            }

            // Move staged file to live position
            val swapped = stagingFile.renameTo(liveFile)
            // Same fallback for the staged file: copy over the live path, then drop the staging
            // copy.
            if (!swapped) {
                stagingFile.copyTo(liveFile, overwrite = true)
                stagingFile.delete()
            }

            // Sizes use integer division, e.g. 1536 bytes reports 1 KB and anything under 1024
            // bytes reports 0 KB.
            logger.info("[{}] DB Swapped ({} KB)", email, fileSize / 1024)
            call.respond(HttpStatusCode.OK, GenericResponse(true, "Database uploaded and swapped successfully (${fileSize / 1024} KB)"))

        } catch (e: Exception) {
            // Catches failures outside the integrity check, such as reading the multipart body or
            // the file moves, and answers 500; the second log call records the stack trace.
            logger.error("Critical upload failure for {}: {}", email, e.message)
            logger.error("Upload failure details:", e)
            call.respond(HttpStatusCode.InternalServerError, GenericResponse(false, "Upload failed: ${e.message}"))
        }
    }

    // MASTER USER ROUTES
    route("/api/UsersMaster") {
        // Master-user routes work on the registry of all tenants, not on one tenant's database.
        post("/send-otp") { sendOtp(otpService) }
        get("/Sync") { syncMasterUsers(registryService) }
        get("/Email/{email}") { getMasterUser(registryService) }
        // verify only checks the code; register-with-otp and reset-password call consume instead.
        post("/verify-otp") { verifyOtp(otpService) }
        // Registration takes the OTP, password, name and phone in one OtpRequest body.
        post("/register-with-otp") { registerWithOtp(otpService, registryService) }
    }

    // Login, password reset and self-service license routes.
    route("/api/Auth") {
        // Login also returns the tenant's users, company record and access rights in one response.
        post("/login-master") { loginMaster(registryService) }
        // Sends an OTP only to addresses already registered.
        post("/reset-password-request") { requestPasswordReset(registryService, otpService) }
        // Needs the OTP from reset-password-request plus the new password in the body.
        post("/reset-password") { resetPassword(otpService, registryService) }
        // Unlike the admin route of the same name, this one requires a Bearer token for the email
        // in the body.
        post("/update-subscription") { updateOwnSubscription(registryService) }
        // Issues a new token for a caller that already holds a valid one.
        post("/refresh-license") { refreshLicense(registryService) }
    }

    // TENANT SPECIFIC ROUTES
    route("/{email}") {
        get("/status") { tenantStatus(registryService) }

        // Tenant API
        route("/api") {
            // Generic Sync for any entity name; groups below that declare their own /Sync, such as
            // Jurnal or Akun, win because a constant segment outranks {entity}.
            route("/{entity}") {
                get("/Sync") { syncEntity(registryService) }
            }

            get("/Users") { respondUserList(registryService) }
            get("/Perusahaan") { listPerusahaan(registryService) }
            get("/HakAkses") { listHakAkses(registryService) }
            // POST on HakAkses and Perusahaan writes records; the GETs on the same paths list
            // them.
            post("/HakAkses") { upsertHakAkses(registryService) }
            post("/Perusahaan") { upsertPerusahaan(registryService) }
            // One endpoint receiving changes for several entities at once.
            post("/SyncBatch") { syncBatch(registryService) }

            // Barang routes: list, lookups by kode, paging, filtering, counts, single and batch
            // upsert, and delete by id.
            route("/Barang") {
                // A handler with no path answers the group path itself, /{email}/api/Barang.
                get { listBarang(registryService) }
                get("/VList") { listVBarang(registryService) }
                get("/VByKode/{kode}") { getVBarangByKode(registryService) }
                get("/Paged") { listBarangPaged(registryService) }
                get("/Filtered") { listBarangFiltered(registryService) }
                get("/Count") { countBarang(registryService) }
                get("/TotalCount") { totalCountBarang(registryService) }
                get("/Kode/{kode}") { getBarangByKode(registryService) }
                // Single upserts take one record in the body; the /Batch routes take many.
                post { upsertBarang(registryService) }
                post("/Batch") { upsertBarangBatch(registryService) }
                delete("/{id}") { deleteBarang(registryService) }
            }

            route("/BarangMultiPrice") {
                get("/Barang/{kode}") { listBarangMultiPrice(registryService) }
                // Only a write route here; reads go through /Barang/{kode} under this group.
                post { upsertBarangMultiPrice(registryService) }
            }

            route("/Customer") {
                get { listCustomer(registryService) }
                get("/Paged") { listCustomerPaged(registryService) }
                get("/Filtered") { listCustomerFiltered(registryService) }
                get("/Count") { countCustomer(registryService) }
                get("/Kode/{kode}") { getCustomerByKode(registryService) }
                // Customer uses postCustomer where the other groups use an upsert handler.
                post { postCustomer(registryService) }
                post("/Batch") { upsertCustomerBatch(registryService) }
                delete("/{id}") { deleteCustomer(registryService) }
            }

            route("/Supplier") {
                get { listSupplier(registryService) }
                get("/Paged") { listSupplierPaged(registryService) }
                get("/Filtered") { listSupplierFiltered(registryService) }
                get("/Count") { countSupplier(registryService) }
                get("/Kode/{kode}") { getSupplierByKode(registryService) }
                post { upsertSupplier(registryService) }
                post("/Batch") { upsertSupplierBatch(registryService) }
                delete("/{id}") { deleteSupplier(registryService) }
            }

            // Jual headers: list, upsert, batch upsert and delete by id.
            route("/Jual") {
                get { listJual(registryService) }
                post { upsertJual(registryService) }
                post("/Batch") { upsertJualBatch(registryService) }
                delete("/{id}") { deleteJual(registryService) }
            }

            route("/JualVoid") {
                // Voiding is its own POST route rather than a delete on Jual.
                post { voidJual(registryService) }
            }

            get("/JualDetail") { listJualDetail(registryService) }
            get("/JualHead/Paged") { listJualHeadPaged(registryService) }

            // Beli mirrors the Jual group.
            route("/Beli") {
                get { listBeli(registryService) }
                post { upsertBeli(registryService) }
                post("/Batch") { upsertBeliBatch(registryService) }
                delete("/{id}") { deleteBeli(registryService) }
            }

            get("/BeliDetail") { listBeliDetail(registryService) }
            get("/BeliHead/Paged") { respondBeliHeadPage(registryService) }

            route("/User") {
                // Same handler as /Users above, so both paths return the same list.
                get { respondUserList(registryService) }
                get("/Active") { listActiveUsers(registryService) }
                post { upsertUser(registryService) }
                post("/Batch") { upsertUserBatch(registryService) }
            }

            // /Filtered maps to selectBiaya, not a list handler.
            route("/Biaya") {
                get { listBiaya(registryService) }
                get("/Filtered") { selectBiaya(registryService) }
                post { upsertBiaya(registryService) }
                post("/Batch") { upsertBiayaBatch(registryService) }
            }

            // Lower-case path segments here and under lokasi; Ktor matches literal segments as
            // written.
            route("/jenis") {
                get { listJenisRoute(registryService) }
            }

            route("/lokasi") {
                get { listLokasi(registryService) }
                post { upsertLokasi(registryService) }
                delete("/{id}") { deleteLokasi(registryService) }
            }

            // Read-only group with one list route.
            route("/EDC") {
                get { listEdc(registryService) }
            }

            // No plain GET; reads go through /Paged.
            route("/BiayaOperasional") {
                get("/Paged") { listBiayaOperasionalPaged(registryService) }
                post { upsertBiayaOperasional(registryService) }
                post("/Batch") { upsertBiayaOperasionalBatch(registryService) }
            }

            // Stock has write routes only.
            route("/Stock") {
                post { 
                    upsertStock(registryService) 
                }
                post("/Batch") { upsertStockBatch(registryService) }
            }

            route("/StockUse") {
                get("/Paged") { listStockUsePaged(registryService) }
                post { upsertStockUse(registryService) }
                post("/Batch") { upsertStockUseBatch(registryService) }
                delete("/{id}") { deleteStockUse(registryService) }
                // Undelete is a POST with the id in the path, pairing with the delete above it.
                post("/Undelete/{id}") { undeleteStockUse(registryService) }
            }

            route("/ReturJual") {
                get("/Paged") { listReturJualPaged(registryService) }
                get("/Details/{noTrx}") { listReturJualDetails(registryService) }
                post { upsertReturJual(registryService) }
                post("/Batch") { upsertReturJualBatch(registryService) }
                // ReturJual delete and undelete key on noTrx rather than id.
                delete("/{noTrx}") { deleteReturJual(registryService) }
                post("/Undelete/{noTrx}") { undeleteReturJual(registryService) }
            }

            route("/ReturBeli") {
                get("/Paged") { listReturBeliPaged(registryService) }
                get("/Details/{noTrx}") { listReturBeliDetails(registryService) }
                // ReturBeli follows the same shape as ReturJual.
                post { upsertReturBeli(registryService) }
                post("/Batch") { upsertReturBeliBatch(registryService) }
                delete("/{noTrx}") { deleteReturBeli(registryService) }
                post("/Undelete/{noTrx}") { undeleteReturBeli(registryService) }
            }

            // Hutang and Piutang share one shape: paged list, upsert and batch upsert.
            route("/Hutang") {
                get("/Paged") { listHutangPaged(registryService) }
                post { upsertHutang(registryService) }
                post("/Batch") { upsertHutangBatch(registryService) }
            }

            route("/Piutang") {
                get("/Paged") { listPiutangPaged(registryService) }
                post { upsertPiutang(registryService) }
                post("/Batch") { upsertPiutangBatch(registryService) }
            }

            // TransferStock has both a full list and a paged list.
            route("/TransferStock") {
                get { listTransferStock(registryService) }
                get("/Paged") { listTransferStockPaged(registryService) }
                get("/Details/{noTrx}") { listTransferStockDetails(registryService) }
                post { upsertTransferStock(registryService) }
                post("/Batch") { upsertTransferStockBatch(registryService) }
                delete("/{id}") { deleteTransferStock(registryService) }
                post("/Undelete/{id}") { undeleteTransferStock(registryService) }
            }

            // StockOpname supports soft delete and undelete by id.
            route("/StockOpname") {
                get("/Paged") { listStockOpnamePaged(registryService) }
                post { upsertStockOpname(registryService) }
                post("/Batch") { upsertStockOpnameBatch(registryService) }
                delete("/{id}") { deleteStockOpname(registryService) }
                post("/Undelete/{id}") { undeleteStockOpname(registryService) }
            }

            // Only a paged route of closing stock.
            route("/BarangStok") {
                get("/PagedStokAkhir") { listStokAkhirPaged(registryService) }
            }

            // Devices are looked up by deviceId or terminalId, both path parameters.
            route("/BoundedDevice") {
                get { listBoundedDevice(registryService) }
                get("/Check/{deviceId}") { checkBoundedDevice(registryService) }
                get("/ByTerminal/{terminalId}") { getBoundedDeviceByTerminal(registryService) }
                post { upsertBoundedDevice(registryService) }
            }

            // Jurnal details are fetched per headId.
            route("/Jurnal") {
                get("/Paged") { listJurnalPaged(registryService) }
                get("/Details/{headId}") { listJurnalDetails(registryService) }
                post { upsertJurnal(registryService) }
                post("/Batch") { upsertJurnalBatch(registryService) }
                get("/Sync") { syncJurnal(registryService) }
            }

            // The Akun groups below each declare their own /Sync.
            route("/Akun") {
                post { upsertAkun(registryService) }
                post("/Batch") { upsertAkunBatch(registryService) }
                get("/Sync") { syncAkun(registryService) }
            }

            route("/AkunCategory") {
                post { upsertAkunCategory(registryService) }
                get("/Sync") { syncAkunCategory(registryService) }
            }

            route("/AkunGroup") {
                post { upsertAkunGroup(registryService) }
                get("/Sync") { syncAkunGroup(registryService) }
            }

            route("/AkunHeader") {
                post { upsertAkunHeader(registryService) }
                get("/Sync") { syncAkunHeader(registryService) }
            }

            // ConnectedAccount has single and batch writes plus its own Sync.
            route("/ConnectedAccount") {
                post { upsertConnectedAccount(registryService) }
                post("/Batch") { upsertConnectedAccountBatch(registryService) }
                get("/Sync") { syncConnectedAccount(registryService) }
            }

            // KasKeluar and KasMasuk share one shape.
            route("/KasKeluar") {
                get("/Paged") { listKasKeluarPaged(registryService) }
                post { upsertKasKeluar(registryService) }
                post("/Batch") { upsertKasKeluarBatch(registryService) }
                get("/Sync") { syncKasKeluar(registryService) }
            }

            route("/KasMasuk") {
                get("/Paged") { listKasMasukPaged(registryService) }
                post { upsertKasMasuk(registryService) }
                post("/Batch") { upsertKasMasukBatch(registryService) }
                get("/Sync") { syncKasMasuk(registryService) }
            }

            // The write route takes an id in the path rather than only a body.
            route("/R_Sales_DailyUser") {
                get { listSalesDailyUser(registryService) }
                post("/{id}") { upsertSalesDailyUser(registryService) }
                get("/Sync") { syncSalesDailyUser(registryService) }
            }

            get("/Dashboard") { getDashboard(registryService) }
        }
    }
}

// --- Private Helpers and Internal Components ---

private suspend fun respondBootstrapLogin(
    call: ApplicationCall,
    registryService: RegistryService,
    req: LoginRequest
) {
    // A null result covers any failed login and ends the request with 401 before the tenant
    // database is opened.
    val user = registryService.validateLogin(req.email, req.password)
    if (user == null) {
        call.respond(HttpStatusCode.Unauthorized, LoginBootstrapResponse(success = false, message = "Email atau Password salah"))
        return
    }

    // The tenant database may be null; each list then falls back to empty, so login still succeeds
    // with a token and user. The single company record is wrapped in a list.
    val tenantDb = registryService.getTenantDb(req.email)
    val users = tenantDb?.userDao()?.getAllUsers()?.map { it.toModel() } ?: emptyList()
    val perusahaan = tenantDb?.perusahaanDao()?.getPerusahaan()?.let { listOf(it.toModel()) } ?: emptyList()
    val hakAkses = tenantDb?.hakAksesDao()?.getAllHakAkses()?.map { it.toModel() } ?: emptyList()

    // hasUsers follows the users list, while hasHakAkses is sent as true in every case, even when
    // hakAkses is empty.
    call.respond(LoginBootstrapResponse(
        success = true,
        token = createAuthToken(user),
        user = user,
        users = users,
        perusahaan = perusahaan,
        hakAkses = hakAkses,
        hasUsers = users.isNotEmpty(),
        hasHakAkses = true
    ))
}

/**
 * Checks whether the incoming request carries a valid Bearer token for [email].
 *
 * Returns false when the Authorization header is missing or the token is invalid.
 */
private fun requireValidAuth(call: ApplicationCall, email: String): Boolean {
    // Token text is whatever follows an optional Bearer prefix, trimmed: "Bearer abc " yields abc;
    // a header without the prefix is used whole.
    val header = call.request.headers["Authorization"]
    if (header == null) return false
    val token = header.removePrefix("Bearer ").trim()
    return verifyAuthToken(token, email)
}

/**
 * Shared failure shape: the given status with a GenericResponse marked unsuccessful.
 */
private suspend fun RoutingContext.respondFailure(status: HttpStatusCode, message: String) =
    call.respond(status, GenericResponse(false, message))

/**
 * Success replies keep the default 200 status.
 */
private suspend fun RoutingContext.ok(message: String) = call.respond(GenericResponse(true, message))

/**
 * The three helpers below fix the status per case: 404, 400 and 401.
 */
private suspend fun RoutingContext.unknownEmail() = respondFailure(HttpStatusCode.NotFound, "Email tidak terdaftar")

private suspend fun RoutingContext.wrongOtp() = respondFailure(HttpStatusCode.BadRequest, "Kode OTP salah")

private suspend fun RoutingContext.unauthorized() = respondFailure(HttpStatusCode.Unauthorized, "Token tidak valid")

/**
 * Returns every registered tenant without filtering.
 */
suspend fun RoutingContext.listTenants(registryService: RegistryService) = call.respond(registryService.allUsers())

/**
 * request is passed in when the caller has already read the body, since it cannot be received
 * twice; otherwise it is read here. A null from updateSubscription means no such email and yields
 * 404.
 */
suspend fun RoutingContext.updateTenantSubscription(registryService: RegistryService, request: SubscriptionRequest? = null) {
    val req = request ?: call.receive()
    registryService.updateSubscription(req.email, req.months, req.subscriptionEnd) ?: return unknownEmail()
    ok("Langganan diperbarui")
}

suspend fun RoutingContext.deleteTenant(registryService: RegistryService) {
    // Email comes from an OtpRequest body; a false result is reported as an unknown email.
    if (!registryService.deleteTenant(call.receive<OtpRequest>().email)) return unknownEmail()
    ok("Tenant dihapus")
}

/**
 * Only registered emails may ask for a renewal; the response is whatever renewalService.request
 * returns.
 */
suspend fun RoutingContext.requestRenewal(registryService: RegistryService, renewalService: RenewalService) {
    val req = call.receive<RenewalModel>()
    registryService.getUser(req.email) ?: return unknownEmail()
    call.respond(renewalService.request(req.email, req.months, req.note))
}

/**
 * Renewals for the path email, newest first by createdAt.
 */
suspend fun RoutingContext.renewalStatus(renewalService: RenewalService) =
    call.respond(renewalService.all().filter { it.email == call.parameters["email"] }.sortedByDescending { it.createdAt })

/**
 * call.parameters includes query parameters, so ?status=APPROVED keeps only those; with no status
 * each item is compared with itself and all are kept.
 */
suspend fun RoutingContext.listRenewals(renewalService: RenewalService) =
    call.respond(renewalService.all().filter { it.status == (call.parameters["status"] ?: it.status) })

suspend fun RoutingContext.getRenewal(renewalService: RenewalService) {
    // The non-null assertion holds on this route because its pattern contains {id}.
    call.respond(renewalService.get(call.parameters["id"]!!) ?: return respondFailure(HttpStatusCode.NotFound, "Tidak ditemukan"))
}

/**
 * Two lookups tell cases apart: a missing id gives 404, while a null from process on an existing
 * id means it was already handled and gives 409. onProcessed runs only after success, then the
 * status text is sent as the message.
 */
private suspend fun RoutingContext.processRenewal(
    renewalService: RenewalService, status: String, reason: String? = null, onProcessed: (RenewalModel) -> Unit = {}
) {
    val id = call.parameters["id"]!!
    renewalService.get(id) ?: return respondFailure(HttpStatusCode.NotFound, "Tidak ditemukan")
    val renewal = renewalService.process(id, status, reason) ?: return respondFailure(HttpStatusCode.Conflict, "Sudah diproses")
    onProcessed(renewal)
    ok(status)
}

/**
 * Approval extends the tenant's subscription by the renewal's months; the result of
 * updateSubscription is not checked.
 */
suspend fun RoutingContext.approveRenewal(renewalService: RenewalService, registryService: RegistryService) =
    processRenewal(renewalService, "APPROVED") { registryService.updateSubscription(it.email, it.months) }

/**
 * Optional reason comes from the parameters, usually the query string.
 */
suspend fun RoutingContext.rejectRenewal(renewalService: RenewalService) =
    processRenewal(renewalService, "REJECTED", call.parameters["reason"])

suspend fun RoutingContext.renewalStats(renewalService: RenewalService) {
    val renewals = renewalService.all()
    // Adds one count per status to the total, e.g. two APPROVED and one REJECTED give total=3,
    // APPROVED=2, REJECTED=1.
    call.respond(mapOf("total" to renewals.size) + renewals.groupingBy { it.status }.eachCount())
}

/**
 * email is passed by callers that have already read the body; otherwise it is read from an
 * OtpRequest here.
 */
suspend fun RoutingContext.sendOtp(otpService: OtpService, email: String? = null) {
    otpService.send(email ?: call.receive<OtpRequest>().email)
    ok("Kode OTP dikirim")
}

/**
 * Same data as the admin tenant list.
 */
suspend fun RoutingContext.syncMasterUsers(registryService: RegistryService) = listTenants(registryService)

suspend fun RoutingContext.getMasterUser(registryService: RegistryService) {
    call.respond(registryService.getUser(call.parameters["email"]!!) ?: return unknownEmail())
}

/**
 * A wrong or expired code ends with 400 and nothing is changed.
 */
suspend fun RoutingContext.verifyOtp(otpService: OtpService) {
    val req = call.receive<OtpRequest>()
    if (!otpService.verify(req.email, req.otp)) return wrongOtp()
    ok("Kode OTP benar")
}

/**
 * The OTP is consumed before registration, so an attempt with an existing email still spends the
 * code.
 */
suspend fun RoutingContext.registerWithOtp(otpService: OtpService, registryService: RegistryService) {
    val req = call.receive<OtpRequest>()
    if (!otpService.consume(req.email, req.otp)) return wrongOtp()
    registryService.register(req.email, req.password, req.nama, req.telp)
        ?: return respondFailure(HttpStatusCode.Conflict, "Email sudah terdaftar")
    // Called for its effect on the new tenant; its result is not used.
    registryService.getTenantDb(req.email)
    ok("Registrasi berhasil")
}

suspend fun RoutingContext.loginMaster(registryService: RegistryService) =
    respondBootstrapLogin(call, registryService, call.receive())

/**
 * The existence check comes first, so no OTP is sent to an unknown address.
 */
suspend fun RoutingContext.requestPasswordReset(registryService: RegistryService, otpService: OtpService) {
    val email = call.receive<OtpRequest>().email
    registryService.getUser(email) ?: return unknownEmail()
    sendOtp(otpService, email)
}

/**
 * The user check precedes consume, so an unknown email does not spend a code.
 */
suspend fun RoutingContext.resetPassword(otpService: OtpService, registryService: RegistryService) {
    val req = call.receive<OtpRequest>()
    registryService.getUser(req.email) ?: return unknownEmail()
    if (!otpService.consume(req.email, req.otp)) return wrongOtp()
    registryService.setPassword(req.email, req.password)
    ok("Password diubah")
}

/**
 * The body is read once here and passed on, letting the shared handler skip its own receive.
 */
suspend fun RoutingContext.updateOwnSubscription(registryService: RegistryService) {
    val req = call.receive<SubscriptionRequest>()
    if (!requireValidAuth(call, req.email)) return unauthorized()
    updateTenantSubscription(registryService, req)
}

/**
 * Issues a fresh token after a valid-token check; other response fields keep their defaults.
 */
suspend fun RoutingContext.refreshLicense(registryService: RegistryService) {
    val email = call.receive<OtpRequest>().email
    if (!requireValidAuth(call, email)) return unauthorized()
    val user = registryService.getUser(email) ?: return unknownEmail()
    call.respond(LoginBootstrapResponse(success = true, token = createAuthToken(user), user = user))
}

/**
 * active compares subscriptionEnd with the current epoch milliseconds; databaseSize uses
 * File.length, which returns 0 for a missing file.
 */
suspend fun RoutingContext.tenantStatus(registryService: RegistryService) {
    val email = call.parameters["email"]!!
    val user = registryService.getUser(email) ?: return unknownEmail()
    call.respond(buildJsonObject {
        put("email", email)
        put("subscriptionEnd", user.subscriptionEnd)
        put("active", user.subscriptionEnd > System.currentTimeMillis())
        put("databaseSize", registryService.databaseFile(email).length())
    })
}
