/*
 * Turns a bundled mp3 into a system default sound. ringtoneManager maps the type code to a Kind,
 * inserts a media store entry flagged for that kind, copies the asset into it, points
 * RingtoneManager at the new uri and then shows a snackbar; stop just stops the given player.
 */
package com.solterio.militarynotificationsounds.utilty

import android.app.Activity
import android.content.ContentValues
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import com.google.android.material.snackbar.Snackbar

object RingtoneHelper {

    /**
     * Ties one sound kind to its RingtoneManager type, the media store flag column set to true,
     * the folder the entry is filed under and the snackbar wording.
     */
    private class Kind(val ringtoneType: Int, val column: String, val folder: String, val label: String)

    private val kinds = mapOf(
        1 to Kind(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, Environment.DIRECTORY_RINGTONES, "Ringtone"),
        2 to Kind(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "Notification sound"),
        3 to Kind(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, Environment.DIRECTORY_ALARMS, "Alarm")
    )

    fun stop(player: MediaPlayer) {
        player.stop()
    }

    /**
     * Copies assets/song/<songPathName>.mp3 into the media store as songName and makes it the
     * system's default sound of the kind that type picks: 1 ringtone, 2 notification, 3 alarm.
     * The user is told on view.
     */
    fun ringtoneManager(activity: Activity, songPathName: String, songName: String, type: Int, view: View) {
        // getValue throws for any type other than 1, 2 or 3, before anything is written.
        val kind = kinds.getValue(type)
        val values = ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, "$songName.mp3")
            put(MediaStore.Audio.Media.TITLE, songName)
            put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg")
            put(MediaStore.Audio.Media.RELATIVE_PATH, kind.folder)
            put(kind.column, true)
        }
        val resolver = activity.contentResolver
        // A null result from insert throws here, before any asset is read.
        val uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)!!
        activity.assets.open("song/$songPathName.mp3").use { input ->
            resolver.openOutputStream(uri)!!.use { input.copyTo(it) }
        }
        RingtoneManager.setActualDefaultRingtoneUri(activity, kind.ringtoneType, uri)
        Snackbar.make(view, "$songName set as ${kind.label}", Snackbar.LENGTH_SHORT).show()
    }
}
