/*
 * Declares the serializable types shared by the server and the tenant DAOs: request and response
 * bodies for login, OTP, subscription and renewal, a page wrapper, and table row models. Row
 * models give every field but the first a default, which lets decoding fill in columns that are
 * null or missing. In the row models, flag fields are Int except Customer.isDirty, which is a
 * Boolean.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable

@Serializable data class GenericResponse(val success: Boolean, val message: String)

@Serializable data class LoginRequest(val email: String, val password: String)

/**
 * password holds the SHA-256 hex text written by RegistryService. subscriptionEnd and createdAt
 * are epoch milliseconds.
 */
@Serializable data class UsersMasterModel(val email: String, val password: String, val nama: String, val telp: String, val subscriptionEnd: Long, val createdAt: Long)

@Serializable data class LoginBootstrapResponse(
    val success: Boolean, val message: String? = null, val token: String? = null, val user: UsersMasterModel? = null,
    val users: List<UsersModel> = emptyList(), val perusahaan: List<Perusahaan> = emptyList(),
    val hakAkses: List<HakAkses> = emptyList(), val hasUsers: Boolean = false, val hasHakAkses: Boolean = false
)

@Serializable data class OtpRequest(val email: String, val otp: String = "", val password: String = "", val nama: String = "", val telp: String = "")

@Serializable data class SubscriptionRequest(val email: String, val months: Int = 0, val subscriptionEnd: Long? = null)

/**
 * status starts as PENDING, the only state that RenewalService.process will change.
 */
@Serializable data class RenewalModel(
    val id: String = "", val email: String, val months: Int, val note: String = "", val status: String = "PENDING",
    val reason: String? = null, val createdAt: Long = 0, val processedAt: Long? = null
)

/**
 * The paged route fills totalPages as the ceiling of totalItems divided by pageSize.
 */
@Serializable data class PagedResultModel<T>(val totalItems: Int, val pageSize: Int, val currentPage: Int, val totalPages: Int, val data: List<T>)

@Serializable data class Users(
    val username: String, val nama: String = "", val password: String = "", val role: String = "", val isActive: Int = 1,
    val lastUpdated: Long = 0, val isSynced: Int = 0
)

@Serializable data class Perusahaan(val id: String, val nama: String = "", val alamat: String = "", val telp: String = "")

@Serializable data class HakAkses(val id: String, val role: String = "", val menu: String = "", val allowed: Int = 0)

@Serializable data class Customer(
    val kode: String, val nama: String = "", val alamat: String = "", val telp: String = "", val updatedAt: Long = 0,
    val isDirty: Boolean = false
)

@Serializable data class BeliHead(
    val noTrx: String, val tanggal: String = "", val kodeSupplier: String = "", val total: Double = 0.0, val isDeleted: Int = 0
)

@Serializable data class Biaya(
    val kode: String, val nama: String = "", val timestamp: Long = 0, val updated: Int = 0, val updatedAt: Long = 0,
    val isSynced: Int = 0
)

@Serializable data class Jenis(val kode: String, val nama: String = "")

@Serializable data class Stock(
    val id: String, val tanggal: String = "", val kodeBarang: String = "", val qty: Double = 0.0, val keterangan: String = "",
    val isDeleted: Int = 0
)

@Serializable data class StockUseHead(val noTrx: String, val tanggal: String = "", val keterangan: String = "", val delete: Int = 0)

/**
 * qtyFisik minus qtySistem becomes the qty of the matching Stock adjustment row.
 */
@Serializable data class StockOpname(
    val id: String, val tanggal: String = "", val kodeBarang: String = "", val qtySistem: Double = 0.0,
    val qtyFisik: Double = 0.0, val isDeleted: Int = 0
)

/**
 * Each alias names the same class as its row type, so the two names can be used interchangeably.
 */
typealias BiayaModel = Biaya
typealias CustomerModel = Customer
typealias UsersModel = Users

// The models are the entities themselves, so converting between them changes nothing.
fun <T> T.toModel() = this
fun <T> T.toEntity() = this
