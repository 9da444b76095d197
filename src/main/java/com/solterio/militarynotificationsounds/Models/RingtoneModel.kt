/*
 * Reads a bundled JSON asset into four parallel lists of song name, asset path, image path and
 * artist, so index i in each list describes the same song. jsonReader fills the lists and reports
 * through its callback whether any songs were found, and clearDataModel empties them. The lists
 * are process-wide state that the adapter reads by index.
 */
package com.solterio.militarynotificationsounds.Models

import android.content.Context
import java.io.IOException
import java.io.InputStream
import org.json.JSONException
import org.json.JSONObject

object RingtoneModel {
    var songName = ArrayList<String>()
    var songPathName = ArrayList<String>()
    var songImagePathName = ArrayList<String>()
    var songArtist = ArrayList<String>()
    private val songArray = mutableListOf<Int>()

    /**
     * Reads the whole asset into memory as UTF-8 text; an IOException is logged and turned into
     * null.
     */
    private fun loadDataFromJsonAsset(context: Context): String? {
        try {
            val inputStream: InputStream = context.assets.open("RingtoneList.json")
            val size: Int = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            return String(buffer, Charsets.UTF_8)
        } catch (ex: IOException) {
            ex.printStackTrace()
            return null
        }
    }

    /**
     * Entries are appended, so a second call without clearDataModel in between lists each song
     * twice. The callback gets true only when SongList has at least one entry, and false for an
     * empty array or a JSONException.
     */
    fun jsonReader(context: Context, callBack: (Boolean) -> Unit) {
        try {
            val jsonFileString: String? = loadDataFromJsonAsset(context)
            val tuneJson: JSONObject? = jsonFileString?.let { JSONObject(it) }

            val songlist = tuneJson!!.getJSONArray("SongList")
            for (i in 0 until songlist.length()) {
                val song = songlist.getJSONObject(i)
                songName.add(song.get("SongName").toString())
                songPathName.add(song.get("SongPathName").toString())
                songImagePathName.add(song.get("SongImagePathName").toString())
                songArtist.add(song.get("SongArtist").toString())
            }
            if (songlist.length() > 0)
                callBack(true)
            else
                callBack(false)
        } catch (e: JSONException) {
            callBack(false)
            e.printStackTrace()
        }
    }

    fun clearDataModel() {
        songPathName.clear()
        songName.clear()
        songImagePathName.clear()
        songArtist.clear()
        songArray.clear()
    }
}
