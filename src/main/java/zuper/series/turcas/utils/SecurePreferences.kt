/*
 * Wraps a private SharedPreferences file so each value is encrypted on write and decrypted on
 * read, with ints and booleans stored as their string form. Construction first resolves the AES
 * key, then moves any values left under an older stored key onto it. Encrypt and decrypt are the
 * only paths to the cipher, and the public getters fall back to their default on a missing or
 * unreadable entry.
 */
package zuper.series.turcas.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

/**
 * Values are stored AES-GCM encrypted and Base64 encoded in "secure_prefs". From API 23 the key
 * lives in the Android Keystore, never in this file, so clear() leaves it in place; below API 23,
 * where the Keystore has no AES keys, it is kept in "encryption_key", which clear() keeps too.
 */
class SecurePreferences(context: Context) {
    private val prefs = context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE)
    private val secretKey: SecretKey
    private var isDebug = false

    init {
        // Must run before the migration below, since encrypt() reads secretKey.
        secretKey = getOrGenerateKey()
        // Earlier versions kept the key in this file, beside the values: with the Keystore, those
        // values are encrypted again under its key and the stored key is removed.
        val storedKey = prefs.getString("encryption_key", null)
        if (storedKey != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val oldKey = SecretKeySpec(Base64.decode(storedKey, Base64.DEFAULT), "AES")
            // Removing the old key and putting the re-encrypted values share one editor, so the
            // single apply() writes them together.
            val editor = prefs.edit().remove("encryption_key")
            prefs.all.forEach { (name, value) ->
                if (name != "encryption_key" && value is String) {
                    // A value that fails to decrypt under the old key is not put, so it stays as
                    // stored, and getString will later return its default for it.
                    runCatching { editor.putString(name, encrypt(decrypt(value, oldKey))) }
                }
            }
            editor.apply()
        }
    }

    private fun getOrGenerateKey(): SecretKey {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // load(null) is needed before the Keystore can be queried; an existing entry under
            // KEY_ALIAS is reused, so values from earlier runs stay readable.
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            generator.init(
                KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build()
            )
            return generator.generateKey()
        }

        val existingKey = prefs.getString("encryption_key", null)
        if (existingKey != null) {
            return SecretKeySpec(Base64.decode(existingKey, Base64.DEFAULT), "AES")
        }

        // 32 random bytes give a 256-bit AES key, the same size as the Keystore key.
        val random = SecureRandom()
        val key = ByteArray(32)
        random.nextBytes(key)
        prefs.edit().putString("encryption_key", Base64.encodeToString(key, Base64.DEFAULT)).apply()
        return SecretKeySpec(key, "AES")
    }

    private fun encrypt(value: String): String {
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed, so the cipher picks a fresh one on each call and the same text
            // encrypts differently every time.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            val encryptedBytes = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
            val iv = cipher.iv
            // The layout is the IV followed by the ciphertext with its GCM tag: saving "42" gives
            // 12 + 2 + 16 = 30 bytes, or 40 Base64 characters.
            val combined = ByteArray(iv.size + encryptedBytes.size)
            System.arraycopy(iv, 0, combined, 0, iv.size)
            System.arraycopy(encryptedBytes, 0, combined, iv.size, encryptedBytes.size)
            return Base64.encodeToString(combined, Base64.DEFAULT)
        } catch (e: Exception) {
            if (isDebug) Log.e("SecurePreferences", "Error encrypting value", e)
            throw e
        }
    }

    /**
     * The key parameter lets init() read values under the old stored key; every other call uses
     * secretKey.
     */
    private fun decrypt(value: String, key: SecretKey = secretKey): String {
        try {
            val combined = Base64.decode(value, Base64.DEFAULT)
            val iv = combined.copyOfRange(0, 12)  // GCM IV is 12 bytes
            val encryptedData = combined.copyOfRange(12, combined.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // A wrong key or altered data makes doFinal throw, and the exception is rethrown to
            // the caller.
            val spec = GCMParameterSpec(128, iv)
            cipher.init(Cipher.DECRYPT_MODE, key, spec)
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
            // Failures are logged and swallowed, so the caller is not told and any earlier value
            // for the key stays.
            Log.e("SecurePreferences", "Error saving encrypted value")
        }
    }

    fun getString(key: String, defaultValue: String? = null): String? {
        // A missing entry returns defaultValue without touching the cipher.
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
        // A stored value that is not a valid Int, such as "abc", yields defaultValue.
        return getString(key)?.toIntOrNull() ?: defaultValue
    }

    fun saveBoolean(key: String, value: Boolean) {
        saveString(key, value.toString())
    }

    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        // Only "true" or "false", exactly as saveBoolean writes them, parse; anything else yields
        // defaultValue.
        return getString(key)?.toBooleanStrictOrNull() ?: defaultValue
    }

    fun clear() {
        // The key stays, so values saved after clear() still decrypt in later instances.
        prefs.edit().apply { prefs.all.keys.minus("encryption_key").forEach { remove(it) } }.apply()
    }

    private companion object {
        /**
         * The alias is fixed, so each instance finds the same Keystore key.
         */
        const val KEY_ALIAS = "secure_prefs_key"
    }
}
