/*
 * Gives typed access to one list_ringtune row. inflate builds the row with no parent and casts its
 * root to LinearLayout, and the constructor resolves each child view by id once so a list holder
 * can reuse them.
 */
package com.solterio.militarynotificationsounds.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.solterio.militarynotificationsounds.R

/**
 * View binding for layout list_ringtune, in the shape the build tools would generate.
 */
class ListRingtuneBinding private constructor(val root: LinearLayout) {
    val mainCard: LinearLayout = root.findViewById(R.id.mainCard)
    val tuneImage: ImageView = root.findViewById(R.id.tuneImage)
    val songTitle: TextView = root.findViewById(R.id.songTitle)
    val artistPlayer: TextView = root.findViewById(R.id.artistPlayer)
    val listMenu: Button = root.findViewById(R.id.listMenu)

    companion object {
        // With no parent given, the root's own layout attributes are not applied until the list
        // attaches the row.
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ListRingtuneBinding(inflater.inflate(R.layout.list_ringtune, null, false) as LinearLayout)
    }
}
