/*
 * onCreate stores this provider in the companion's instance, and getAppContext returns its
 * application context. Every data operation returns null or 0. Reading instance before Android has
 * created the provider throws UninitializedPropertyAccessException.
 */
package com.calleren.utility

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

/**
 * Created by Android before the application starts, so that WayfinderSdkProvider has a context
 * to open MainActivity with. It serves no data.
 */
class AppInitProvider : ContentProvider() {

    fun getAppContext(): Context? {
        return context?.applicationContext
    }

    override fun onCreate(): Boolean {
        // Returning true tells Android that the provider loaded.
        instance = this
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?,
                        selectionArgs: Array<out String>?): Int = 0

    companion object {
        /**
         * Set once by onCreate and never cleared.
         */
        lateinit var instance: AppInitProvider
    }
}
