/*
 * Gives typed access to the views of the activity_main layout. inflate builds the tree with no
 * parent and casts its root to LinearLayout, and the constructor then looks up each child by id
 * once. MainActivity keeps the single instance in a static field.
 */
package com.solterio.militarynotificationsounds.databinding

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solterio.militarynotificationsounds.R

/**
 * View binding for layout activity_main, in the shape the build tools would generate.
 */
class ActivityMainBinding private constructor(val root: LinearLayout) {
    /**
     * A missing id fails here, at construction, because these non-null fields check the lookup's
     * result.
     */
    val recyclerView: RecyclerView = root.findViewById(R.id.recyclerView)
    val playerLayout: LinearLayout = root.findViewById(R.id.playerLayout)
    val tuneImage: ImageView = root.findViewById(R.id.tuneImage)
    val songTitle: TextView = root.findViewById(R.id.songTitle)
    val tvSongArtistPlayer: TextView = root.findViewById(R.id.tvSongArtistPlayer)
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)
    val bannerContainer: LinearLayout = root.findViewById(R.id.bannerContainer)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as LinearLayout)
    }
}
