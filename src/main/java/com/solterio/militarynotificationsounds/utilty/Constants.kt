package com.solterio.militarynotificationsounds.utilty

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import java.io.IOException
import java.io.InputStream

object Constants {

    /**
     * Whether the user lets this app write system settings, which setting a default sound needs.
     */
    fun writeSettingsCheck(context: Context): Boolean {
        return Settings.System.canWrite(context)
    }

    /**
     * Copies inputStream into the public Downloads folder as fileName and closes it. Returns the
     * saved file's uri, or null when the save fails; a failed save leaves no entry behind.
     */
    fun saveFileToDownloadDirectory(context: Context, fileName: String, inputStream: InputStream): String? {
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            put(MediaStore.Downloads.MIME_TYPE, "audio/mpeg")
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        val resolver = context.contentResolver
        inputStream.use { input ->
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
            return try {
                resolver.openOutputStream(uri)!!.use { input.copyTo(it) }
                uri.toString()
            } catch (e: IOException) {
                e.printStackTrace()
                resolver.delete(uri, null, null)
                null
            }
        }
    }
}
