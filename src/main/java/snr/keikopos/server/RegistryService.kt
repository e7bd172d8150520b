/*
 * Keeps the master account list in registry.json and renewal requests in renewals.json. Each file
 * is loaded once at construction and rewritten in full after every change. Methods that touch the
 * in-memory maps or lists are synchronized on the instance. RegistryService also opens each
 * tenant's SQLite database lazily from a folder derived from the email, and caches the handle
 * until it is closed or the tenant is deleted. Auth tokens pair an email and an expiry with an
 * HMAC-SHA256 signature over both.
 */
package snr.keikopos.server

import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import snr.keikopos.db.AppDatabase
import snr.keikopos.db.getDatabaseBuilder
import snr.keikopos.models.RenewalModel
import snr.keikopos.models.UsersMasterModel

private const val DAY = 86_400_000L

private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).hex()

class RegistryService(private val baseDir: File) {
    private val file = File(baseDir, "registry.json")
    private val users = if (file.exists()) Json.decodeFromString<List<UsersMasterModel>>(file.readText())
        .associateBy { it.email }.toMutableMap() else mutableMapOf()
    private val databases = mutableMapOf<String, AppDatabase>()

    private fun save() {
        baseDir.mkdirs()
        file.writeText(Json.encodeToString(users.values.toList()))
    }

    private fun store(user: UsersMasterModel) = user.also { users[it.email] = it; save() }

    // Every @ and . in the email becomes _, giving the folder that holds that tenant's
    // keikopos.db.
    private fun folder(email: String) = File(baseDir, email.replace("@", "_").replace(".", "_"))

    fun databaseFile(email: String) = File(folder(email), "keikopos.db")

    // Returns null for an email that is already registered. A new account's subscriptionEnd equals
    // its creation time.
    @Synchronized fun register(email: String, password: String, nama: String, telp: String): UsersMasterModel? {
        if (email in users) return null
        val now = System.currentTimeMillis()
        return store(UsersMasterModel(email, sha256(password), nama, telp, now, now))
    }

    @Synchronized fun getUser(email: String) = users[email]

    @Synchronized fun allUsers() = users.values.toList()

    @Synchronized fun validateLogin(email: String, password: String) = users[email]?.takeIf { it.password == sha256(password) }

    @Synchronized fun setPassword(email: String, password: String) = users[email]?.let { store(it.copy(password = sha256(password))) }

    @Synchronized fun updateSubscription(email: String, months: Int, subscriptionEnd: Long? = null): UsersMasterModel? {
        val user = users[email] ?: return null
        // An explicit end wins. Otherwise months of 30 days are added to the later of now and the
        // current end, so 3 months extends an unexpired account by 90 days from its old end.
        return store(user.copy(subscriptionEnd = subscriptionEnd ?: (maxOf(System.currentTimeMillis(), user.subscriptionEnd) + months * 30 * DAY)))
    }

    @Synchronized fun deleteTenant(email: String): Boolean {
        users.remove(email) ?: return false
        // The cached connection is closed before the folder is removed, so the database file is
        // not deleted while it is open.
        closeTenantDb(email)
        folder(email).deleteRecursively()
        save()
        return true
    }

    @Synchronized fun getTenantDb(email: String): AppDatabase? {
        if (email !in users) return null
        // The first call for a tenant, or the first after closeTenantDb, creates the folder and
        // runs the schema script. Later calls reuse the cached handle.
        return databases.getOrPut(email) {
            folder(email).mkdirs()
            getDatabaseBuilder(databaseFile(email).path).build()
        }
    }

    @Synchronized fun closeTenantDb(email: String) = databases.remove(email)?.close()
}

class RenewalService(private val baseDir: File) {
    private val file = File(baseDir, "renewals.json")
    private val renewals = if (file.exists()) Json.decodeFromString<MutableList<RenewalModel>>(file.readText()) else mutableListOf()

    private fun save(renewal: RenewalModel) = renewal.also {
        baseDir.mkdirs()
        file.writeText(Json.encodeToString(renewals.toList()))
    }

    @Synchronized fun request(email: String, months: Int, note: String) = save(
        RenewalModel(UUID.randomUUID().toString(), email, months, note, createdAt = System.currentTimeMillis())
            .also { renewals += it }
    )

    @Synchronized fun all() = renewals.toList()

    @Synchronized fun get(id: String) = renewals.find { it.id == id }

    @Synchronized fun process(id: String, status: String, reason: String? = null): RenewalModel? {
        // Only a PENDING request can be processed, so an unknown id or a second call returns null.
        val index = renewals.indexOfFirst { it.id == id && it.status == "PENDING" }
        if (index < 0) return null
        renewals[index] = renewals[index].copy(status = status, reason = reason, processedAt = System.currentTimeMillis())
        return save(renewals[index])
    }
}

/**
 * Without AUTH_SECRET, a random 32-byte key is made at each start, so tokens issued before a
 * restart stop verifying.
 */
private val secret = System.getenv("AUTH_SECRET")?.toByteArray() ?: ByteArray(32).also { SecureRandom().nextBytes(it) }

private fun sign(payload: String) =
    Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(payload.toByteArray()).hex()

/**
 * Produces email|expiry, then a dot, then the hex HMAC of email|expiry.
 */
private fun token(email: String, expiry: Long) = "$email|$expiry".let { "$it.${sign(it)}" }

fun createAuthToken(user: UsersMasterModel) = token(user.email, System.currentTimeMillis() + 30 * DAY)

fun verifyAuthToken(token: String, email: String): Boolean {
    // The expiry is read from the text after the last | up to the next dot. The whole expected
    // token is then rebuilt for the given email and compared in constant time, so a token for
    // another email, or with altered text, fails.
    val expiry = token.substringAfterLast('|').substringBefore('.').toLongOrNull() ?: return false
    return MessageDigest.isEqual(token.toByteArray(), token(email, expiry).toByteArray()) && expiry > System.currentTimeMillis()
}
