/*
 * Keeps sign-in state and device settings in a private preferences file named "session". Each
 * property reads storage on every get and writes with apply() on every set, so nothing is held in
 * memory. Tokens and the password check pass through SecureBox both ways, and the user round-trips
 * as JSON through apiJson.
 */
package com.elvazo.stock.app.core

import android.content.Context
import android.content.SharedPreferences
import com.elvazo.stock.api.apiJson
import com.elvazo.stock.model.Staff

class Session(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    var server: String
        get() = prefs.getString("server", null) ?: "https://stock.example"
        set(v) = prefs.edit().putString("server", v.trim().trimEnd('/')).apply()

    /**
     * Setting null writes null, which SharedPreferences treats as removing the key.
     */
    var accessToken: String?
        get() = prefs.getString("access", null)?.let { SecureBox.decrypt(it) }
        set(v) = prefs.edit().putString("access", v?.let { SecureBox.encrypt(it) }).apply()

    var refreshToken: String?
        get() = prefs.getString("refresh", null)?.let { SecureBox.decrypt(it) }
        set(v) = prefs.edit().putString("refresh", v?.let { SecureBox.encrypt(it) }).apply()

    /**
     * A stored value that no longer decodes yields null instead of throwing.
     */
    var user: Staff?
        get() = prefs.getString("user", null)?.let { runCatching { apiJson.decodeFromString(Staff.serializer(), it) }.getOrNull() }
        set(v) = prefs.edit().putString("user", v?.let { apiJson.encodeToString(Staff.serializer(), it) }).apply()

    var lastEmail: String
        get() = prefs.getString("last_email", "") ?: ""
        set(v) = prefs.edit().putString("last_email", v).apply()

    var currentWarehouse: String?
        get() = prefs.getString("wh", null)
        set(v) = prefs.edit().putString("wh", v).apply()

    var pushToken: String?
        get() = prefs.getString("push", null)
        set(v) = prefs.edit().putString("push", v).apply()

    /** True once notifications have been asked for. */
    var notificationsAsked: Boolean
        get() = prefs.getBoolean("notif_asked", false)
        set(v) = prefs.edit().putBoolean("notif_asked", v).apply()

    /** Day the user last confirmed; cleared together with the tokens. */
    var confirmedDay: String?
        get() = prefs.getString("confirmed_day", null)
        set(v) = prefs.edit().putString("confirmed_day", v).apply()

    /** Password check value (encrypted at rest). */
    var passwordCheck: String?
        get() = prefs.getString("pw_check", null)?.let { SecureBox.decrypt(it) }
        set(v) = prefs.edit().putString("pw_check", v?.let { SecureBox.encrypt(it) }).apply()

    val signedIn: Boolean get() = refreshToken != null && user != null

    /**
     * The user, server and other settings survive, but with the refresh token gone signedIn turns
     * false.
     */
    fun clearTokens() {
        prefs.edit().remove("access").remove("refresh").remove("confirmed_day").remove("pw_check").apply()
    }
}
