package zuper.series.turcas.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

/**
 * Values are stored AES-GCM encrypted and Base64 encoded in "secure_prefs". clear() also removes
 * "encryption_key", so later instances generate a new key while this one keeps the old key in
 * memory.
 */
class SecurePreferences(context: Context) {
    private val prefs = context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE)
    private val secretKey: ByteArray
    private var isDebug = false

    init {
        secretKey = getOrGenerateKey()
    }

    private fun getOrGenerateKey(): ByteArray {
        val existingKey = prefs.getString("encryption_key", null)
        if (existingKey != null) {
            // Reusing the stored key keeps values written by earlier instances decryptable.
            return Base64.decode(existingKey, Base64.DEFAULT)
        }

        val defaultKey = "SyleLin".toByteArray(Charsets.UTF_8)
        val random = SecureRandom()
        val key = ByteArray(32)
        random.nextBytes(key)
        prefs.edit().putString("encryption_key", Base64.encodeToString(key, Base64.DEFAULT)).apply()
        return key
    }

    private fun encrypt(value: String): String {
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val keySpec = SecretKeySpec(secretKey, "AES")
            cipher.init(Cipher.ENCRYPT_MODE, keySpec)
            val encryptedBytes = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
            // The IV is read after init because the provider generates it. Stored layout is IV
            // (12) + ciphertext + 16-byte tag, so "abc" becomes 12 + 3 + 16 = 31 bytes before
            // Base64.
            val iv = cipher.iv
            val combined = ByteArray(iv.size + encryptedBytes.size)
            System.arraycopy(iv, 0, combined, 0, iv.size)
            System.arraycopy(encryptedBytes, 0, combined, iv.size, encryptedBytes.size)
            return Base64.encodeToString(combined, Base64.DEFAULT)
        } catch (e: Exception) {
            if (isDebug) Log.e("SecurePreferences", "Error encrypting value", e)
            throw e
        }
    }

    private fun decrypt(value: String): String {
        try {
            val combined = Base64.decode(value, Base64.DEFAULT)
            // Input shorter than 12 bytes throws here, and getString turns that into its default.
            val iv = combined.copyOfRange(0, 12)  // GCM IV is 12 bytes
            val encryptedData = combined.copyOfRange(12, combined.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val keySpec = SecretKeySpec(secretKey, "AES")
            // The 128-bit tag length must match encrypt. Altered data or a different key fails in
            // doFinal.
            val spec = GCMParameterSpec(128, iv)
            cipher.init(Cipher.DECRYPT_MODE, keySpec, spec)
            val decryptedBytes = cipher.doFinal(encryptedData)
            return String(decryptedBytes, Charsets.UTF_8)
        } catch (e: Exception) {
            if (isDebug) Log.e("SecurePreferences", "Error decrypting value", e)
            throw e
        }
    }

    fun saveString(key: String, value: String) {
        try {
            val encryptedValue = encrypt(value)
            prefs.edit().putString(key, encryptedValue).apply()
        } catch (e: Exception) {
            // Failures are swallowed, so any value already stored under the key stays unchanged.
            Log.e("SecurePreferences", "Error saving encrypted value")
        }
    }

    fun getString(key: String, defaultValue: String? = null): String? {
        // Both a missing key and a failed decryption return defaultValue.
        val encryptedValue = prefs.getString(key, null) ?: return defaultValue
        return try {
            decrypt(encryptedValue)
        } catch (e: Exception) {
            Log.e("SecurePreferences", "Error decrypting value")
            defaultValue
        }
    }

    fun saveInt(key: String, value: Int) {
        saveString(key, value.toString())
    }

    fun getInt(key: String, defaultValue: Int = 0): Int {
        // A stored value that doesn't parse as Int, such as "abc", also yields defaultValue.
        return getString(key)?.toIntOrNull() ?: defaultValue
    }

    fun saveBoolean(key: String, value: Boolean) {
        saveString(key, value.toString())
    }

    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        // Only "true" or "false" parse, so anything else falls back to defaultValue.
        return getString(key)?.toBooleanStrictOrNull() ?: defaultValue
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
