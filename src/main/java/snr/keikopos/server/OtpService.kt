// Stand-in for e-mail delivery, which cannot be had here: each OTP mail is written to <outbox>/<email>.txt.
package snr.keikopos.server

import java.io.File
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

class OtpService(private val outbox: File) {
    /**
     * Maps each email to its latest code and its expiry time in milliseconds. Sending again
     * replaces the earlier code.
     */
    private val codes = ConcurrentHashMap<String, Pair<String, Long>>()

    fun send(email: String) {
        // Zero-padded to six digits, so 42 becomes 000042.
        val code = "%06d".format(SecureRandom().nextInt(1_000_000))
        codes[email] = code to System.currentTimeMillis() + 5 * 60 * 1000
        outbox.mkdirs()
        File(outbox, "$email.txt").writeText("Kode OTP KeikoPOS: $code (berlaku 5 menit)\n")
    }

    fun verify(email: String, otp: String) = codes[email]?.let { (code, expiry) -> code == otp && expiry > System.currentTimeMillis() } == true

    /**
     * verify leaves the code in place, while consume removes it only after a match, so a code
     * passes consume once.
     */
    fun consume(email: String, otp: String) = verify(email, otp).also { if (it) codes.remove(email) }
}
