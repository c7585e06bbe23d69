/*
 * Keeps the application context when the platform creates this provider, which happens before the
 * app's activities start, and hands it out through appContext() to code with no context of its
 * own, such as the speech service and the history store. Each data operation does nothing and
 * returns null or 0.
 */
package com.cylerex.master

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

/** Started by the host before the app's components; keeps the application context. */
class MoLContentProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        app = context!!.applicationContext
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?,
                       sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        /**
         * Reading it before onCreate has run throws UninitializedPropertyAccessException.
         */
        private lateinit var app: Context

        @JvmStatic
        fun appContext(): Context = app
    }
}
