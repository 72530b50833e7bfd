/*
 * Wraps one SharedPreferences file, opened by name and mode in with; reads return the given
 * default when a key is absent.
 */
package com.calleren.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * Named SharedPreferences with the few typed reads and writes the app uses.
 */
class PrefUtils private constructor(private val preferences: SharedPreferences) {

    fun save(key: String, value: String?) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // a save sees the new value.
        preferences.edit().putString(key, value).apply()
    }

    fun save(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    fun getString(key: String, defValue: String?): String? {
        return preferences.getString(key, defValue)
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean {
        return preferences.getBoolean(key, defValue)
    }

    companion object {
        fun with(context: Context, name: String, mode: Int): PrefUtils {
            return PrefUtils(context.getSharedPreferences(name, mode))
        }
    }
}
