package com.lansarix.weighscale.utils

import android.content.Context

/**
 * Keeps the login of the signed-in user in the app's private SharedPreferences, so it outlives a
 * restart until logout clears it.
 */
class TokenManager(context: Context) {

    private val prefs = context.getSharedPreferences("token_prefs", Context.MODE_PRIVATE)

    fun saveLoginInfo(token: String, userId: String, userName: String, orgid: Int) {
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_USER_ID, userId)
            .putString(KEY_USER_NAME, userName)
            .putInt(KEY_ORGID, orgid)
            .apply()
    }

    fun isLoggedIn(): Boolean = !getToken().isNullOrEmpty()

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    fun getUserName(): String? = prefs.getString(KEY_USER_NAME, null)

    // 0 when no organisation is stored; the screens treat it as "not logged in".
    fun getOrgId(): Int = prefs.getInt(KEY_ORGID, 0)

    fun clear() {
        prefs.edit().clear().apply()
    }

    companion object {
        private const val KEY_TOKEN = "token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_ORGID = "orgid"
    }
}
