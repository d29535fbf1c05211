/*
 * Opens an encrypted SharedPreferences file of the given name on the application context, with
 * AES-256-SIV for keys and AES-256-GCM for values.
 */
package com.landano.thinflowhub

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** Cria/abre um EncryptedSharedPreferences. */
object SecurePrefs {
    /**
     * Builds the AES-256-GCM master key each time it is called.
     */
    fun get(context: Context, name: String): SharedPreferences {
        val masterKey = MasterKey.Builder(context.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context.applicationContext,
            name,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }
}
