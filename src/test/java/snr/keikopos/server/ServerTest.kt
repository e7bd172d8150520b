/*
 * Runs the server module end to end in Ktor's test application, and each test gets a fresh
 * temporary data directory holding one tenant registered through email OTP. Tests are lists of
 * short request strings: steps turns each into a JSON request and checks it against a status code
 * or a substring of the response body. OTP codes are read back from the text file the server
 * writes into the directory's outbox, so each OTP-based request must follow the request that
 * produced its code.
 */
package snr.keikopos.server

import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.headersOf
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

/**
 * Left unclosed so that callers can append more fields or simply close it with "}".
 */
private const val EMAIL = "{'email':'toko@contoh.id'"

private fun tenantTest(block: suspend ApplicationTestBuilder.(File) -> Unit) = testApplication {
    val dir = Files.createTempDirectory("keikopos").toFile()
    application { module(dir) }
    // Must finish before the next line is built, because otp(dir) reads the code this request
    // writes to the outbox.
    steps("POST /api/UsersMaster/send-otp $EMAIL}")
    steps("POST /api/UsersMaster/register-with-otp $EMAIL,'otp':'${otp(dir)}','password':'rahasia'}")
    block(dir)
}

/**
 * If the marker is missing, substringAfter keeps the whole text, so the result is whatever comes
 * before its first quote.
 */
private fun String.token() = substringAfter("'token':'").substringBefore("'")

/**
 * Keeps the first six digits in the message, so it relies on the code being the first digits in
 * the file.
 */
private fun otp(dir: File) = File(dir, "outbox/toko@contoh.id.txt").readText().filter(Char::isDigit).take(6)

// A step: "METHOD path [body]" (~ = /{email}/api, ' = "), alone if it must answer 200, else paired with its status
// or a part of its body. Answers the last body.
private suspend fun ApplicationTestBuilder.steps(vararg steps: Any, token: String = ""): String {
    var text = ""
    // Bare strings become (request, 200), while Pair steps keep their own status or body fragment.
    for ((request, expected) in steps.map { it as? Pair<*, *> ?: (it to 200) }) {
        // Appending "" guarantees a third element, so "GET /api/health" gives an empty body, and
        // limit 3 keeps spaces inside the JSON body intact.
        val (method, path, body) = "$request".replace('\'', '"').split(" ", limit = 3) + ""
        val response = client.request(path.replace("~", "/toko@contoh.id/api")) {
            this.method = HttpMethod.parse(method)
            contentType(ContentType.Application.Json)
            setBody(body)
            // With the default token this sends "Bearer " followed by nothing.
            header("Authorization", "Bearer $token")
        }
        // Double quotes are turned back into single quotes so that expectations use the same style
        // as requests.
        text = response.bodyAsText().replace('"', '\'')
        // Body fragments are matched case-sensitively, and the request string is the failure
        // message.
        if (expected is Int) assertEquals(expected, response.status.value, "$request") else assertContains(text, "$expected", false, "$request")
    }
    return text
}

class ServerTest {
    @Test
    fun accounts() = tenantTest { dir ->
        steps("GET /api/health" to "{'status':'ok'}", "POST /api/UsersMaster/send-otp $EMAIL}",
            "POST /api/UsersMaster/verify-otp $EMAIL,'otp':'x'}" to 400)
        // Register answers 409 because tenantTest already created the account, and status stays
        // inactive until a subscription is set.
        steps("POST /api/UsersMaster/verify-otp $EMAIL,'otp':'${otp(dir)}'}",
            "POST /api/UsersMaster/register-with-otp $EMAIL,'otp':'${otp(dir)}'}" to 409,
            "POST ~/User {'username':'kasir'}", "POST /api/Auth/login-master $EMAIL,'password':'x'}" to 401,
            "POST /api/Auth/refresh-license $EMAIL}" to 401, "GET /toko@contoh.id/status" to "'active':false")
        // The login body lists the tenant's users, including kasir created just above.
        val login = steps("POST /api/Auth/login-master $EMAIL,'password':'rahasia'}" to "'users':[{'username':'kasir'")
        // Without a token this call answered 401 earlier, but with the login token it returns a
        // token.
        steps("POST /api/Auth/refresh-license $EMAIL}" to "'token'", token = login.token())
        steps("POST /api/Auth/reset-password-request $EMAIL}")
        // After reset, only the new password is used, the subscription update flips status to
        // active, and deleting the tenant makes status answer 404.
        steps("POST /api/Auth/reset-password $EMAIL,'otp':'${otp(dir)}','password':'baru'}",
            "POST /api/Auth/login-master $EMAIL,'password':'baru'}",
            "GET /api/admin/tenants" to "toko@",
            "POST /api/admin/update-subscription $EMAIL,'months':1}", "GET /toko@contoh.id/status" to "'active':true",
            "POST /api/admin/delete-tenant $EMAIL}", "GET /toko@contoh.id/status" to 404)
    }

    @Test
    fun renewalApprovalExtendsSubscription() = tenantTest {
        val request = steps("POST /api/renewal/request {'email':'x@y.z','months':3}" to 404,
            "POST /api/renewal/request $EMAIL,'months':3}" to "'status':'PENDING'")
        // The renewal id is cut out of the PENDING response and reused in the paths below.
        val id = request.substringAfter("'id':'").substringBefore("'")
        // Reject after approve answers 409, and stats then count one approved request.
        val account = steps("GET /api/renewal/status/toko@contoh.id" to id, "GET /api/renewal/list?status=PENDING" to id,
            "GET /api/renewal/$id" to "'months':3", "POST /api/renewal/$id/approve",
            "POST /api/renewal/$id/reject" to 409, "GET /api/renewal/stats" to "{'total':1,'APPROVED':1}",
            "GET /api/UsersMaster/Email/toko@contoh.id")
        val end = account.substringAfter("'subscriptionEnd':").substringBefore(",").toLong()
        // Integer division by 86,400,000 ms counts whole days left, and three approved months are
        // expected to give 89.
        assertEquals(89, (end - System.currentTimeMillis()) / 86_400_000)
    }

    @Test
    fun finishedHandlers() = tenantTest {
        // Undeleting the opname with qtySistem 5 and qtyFisik 3 moves stokAkhir of B1 from 0 to
        // -2.0, i.e. 3 − 5.
        steps("POST ~/Customer {'kode':'C1'}", "GET ~/Customer/Kode/C1" to "'isDirty':true",
            "POST ~/Biaya {'kode':'L'}", "POST ~/Biaya/Batch [{'kode':'B','nama':'Air'}]", "GET ~/Biaya" to "'updated':1",
            "GET ~/Biaya/Filtered?query=Air" to "'isSynced':1", "POST ~/User {'username':'a','isActive':0}", "GET ~/User" to "'a'",
            "GET ~/User/Active" to "[]",
            "POST ~/Beli/Batch [{'head':{'noTrx':'B1','tanggal':'2026-01-05'}},{'head':{'noTrx':'B2','tanggal':'2026-02-05'}}]",
            "GET ~/BeliHead/Paged?from=2026-02-01&search=B" to "'data':[{'noTrx':'B2'",
            "POST ~/StockUse {'head':{'noTrx':'S'}}", "DELETE ~/StockUse/S", "GET ~/StockUse/Paged" to "'delete':1",
            "POST ~/StockOpname {'id':'O','kodeBarang':'B1','qtySistem':5,'qtyFisik':3}", "DELETE ~/StockOpname/O",
            "POST ~/Barang {'kode':'B1'}", "GET ~/Barang/VByKode/B1" to "'stokAkhir':0",
            "POST ~/StockOpname/Undelete/O", "GET ~/Barang/VByKode/B1" to "'stokAkhir':-2.0")
    }

    @Test
    fun masterDataAndSync() = tenantTest {
        // Three items at pageSize 2 give 2 pages with B3 first on page 2, a SyncBatch naming the
        // unknown table Nope is refused with 400, and today's sale of 7 shows as penjualanHariIni
        // 7.0.
        steps("POST ~/Barang/Batch [{'kode':'B1'},{'kode':'B2','nama':'Gula'},{'kode':'B3'}]",
            "GET ~/Barang/Paged?page=2&pageSize=2" to "'totalPages':2,'data':[{'kode':'B3'", "GET ~/Barang/Count?search=G" to "1",
            "GET ~/Barang/TotalCount" to "3", "POST ~/SyncBatch {'Supplier':[{'kode':'S1'}],'Nope':[]}" to 400,
            "POST ~/SyncBatch {'Supplier':[{'kode':'S1'}],'Jenis':[{'kode':'J1'}],'Stock':[{'id':'1','kodeBarang':'B2','qty':4}]}",
            "GET ~/jenis" to "J1",
            "GET ~/BarangStok/PagedStokAkhir?search=Gula" to "'stokAkhir':4.0", "GET ~/Supplier/Sync" to "S1", "GET ~/Nope/Sync" to 404,
            "POST ~/Jual {'head':{'noTrx':'J1','tanggal':'${LocalDate.now()}','total':7}}",
            "GET ~/Dashboard" to "{'jumlahBarang':3,'jumlahCustomer':0,'jumlahSupplier':1,'penjualanHariIni':7.0",
            "POST ~/BarangMultiPrice {'id':'M','kodeBarang':'B1'}", "GET ~/BarangMultiPrice/Barang/B1" to "'id':'M'",
            "POST ~/R_Sales_DailyUser/R1 {}", "GET ~/R_Sales_DailyUser" to "'id':'R1'", "GET /x@y.z/api/Barang" to 404)
    }

    @Test
    fun transactionsReplaceDetailsAndFlipFlags() = tenantTest {
        // Re-posting J1 replaces details 1 and 2 with detail 3, voiding the unknown J9 answers
        // 404, and a deleted retur stays listed with isDeleted 1.
        steps("POST ~/Jual {'head':{'noTrx':'J1'},'details':[{'id':'1'},{'id':'2'}]}",
            "POST ~/Jual/Batch [{'head':{'noTrx':'J1'},'details':[{'id':'3'}]}]",
            "GET ~/JualDetail?noTrx=J1" to "[{'id':'3'",
            "POST ~/JualVoid {'noTrx':'J1'}", "POST ~/JualVoid {'noTrx':'J9'}" to 404,
            "POST ~/ReturJual {'head':{'noTrx':'R1'}}", "DELETE ~/ReturJual/R1", "GET ~/ReturJual/Paged" to "'isDeleted':1",
            "POST ~/Jurnal {'head':{'id':'J'},'details':[{'id':'D'}]}", "GET ~/Jurnal/Details/J" to "'headId':'J'")
    }

    @Test
    fun uploadSwapsOnlyADatabase() = tenantTest { dir ->
        val login = steps("POST /api/Auth/login-master $EMAIL,'password':'rahasia'}").token()
        // Returns only the status code and uses the master login token unless another token is
        // given.
        suspend fun upload(file: File, token: String = login) = client.submitFormWithBinaryData("/api/upload-database?email=toko@contoh.id",
            formData { append("file", file.readBytes(), headersOf("Content-Disposition", "filename=x.db")) }) { header("Authorization", "Bearer $token") }.status.value
        // A plain text file is rejected with 400.
        assertEquals(400, upload(File(dir, "junk.db").apply { writeText("bukan database") }))
        steps("POST ~/Barang {'kode':'U1'}")
        // The copy is taken while U1 exists, so uploading it after the delete should bring U1
        // back.
        val copy = File(dir, "toko_contoh_id/keikopos.db").copyTo(File(dir, "copy.db"))
        steps("DELETE ~/Barang/U1")
        // An empty bearer token is refused with 401.
        assertEquals(401, upload(copy, ""))
        assertEquals(200, upload(copy))
        steps("GET ~/Barang" to "'U1'")
    }
}
