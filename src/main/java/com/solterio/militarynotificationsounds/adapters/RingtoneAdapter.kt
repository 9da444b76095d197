/*
 * Binds each song from RingtoneModel's parallel lists into a row with its title, artist and a
 * cover image from the assets image folder. Tapping a row stops the current player and then,
 * inside AdsManager.showInterstitial's callback, records the choice in songPath and
 * RingtoneService.RESUME_PATH, restarts RingtoneService and reports the position through callBack.
 * The row menu appears only when write-settings permission is granted. It sets the tune as
 * ringtone, notification or alarm through RingtoneHelper, or copies its MP3 to the Download
 * folder, each behind an interstitial. Without the permission, a dialog leads to the system
 * settings page.
 */
package com.solterio.militarynotificationsounds.adapters

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.solterio.militarynotificationsounds.Models.RingtoneModel
import com.solterio.militarynotificationsounds.R
import com.solterio.militarynotificationsounds.ads.AdsManager
import com.solterio.militarynotificationsounds.databinding.ListRingtuneBinding
import com.solterio.militarynotificationsounds.services.RingtoneService
import com.solterio.militarynotificationsounds.utilty.Constants
import com.solterio.militarynotificationsounds.utilty.RingtoneHelper
import java.io.IOException
import java.io.InputStream

/**
 * callBack receives the adapter position of a tapped row after its tune has been handed to the
 * service.
 */
class RingtoneAdapter(private val activity: Activity,val callBack:(ringPos:Int)->Unit) : RecyclerView.Adapter<RingtoneAdapter.RingtoneViewHolder>() {


    class RingtoneViewHolder(val binding: ListRingtuneBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Returning the position gives every row its own view type, so RecyclerView only reuses a
     * holder for the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RingtoneViewHolder {
        // Inflated without a parent, so the row's root layout params are not taken from the
        // RecyclerView.
        return RingtoneViewHolder(ListRingtuneBinding.inflate(LayoutInflater.from(activity)))
    }

    /**
     * songPathName sets the count, so the other three lists must be at least as long or binding
     * throws IndexOutOfBoundsException.
     */
    override fun getItemCount(): Int {
        return RingtoneModel.songPathName.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun onBindViewHolder(holder: RingtoneViewHolder, position: Int) {
        holder.apply {
            binding.songTitle.text = RingtoneModel.songName[position]
            binding.artistPlayer.text=RingtoneModel.songArtist[position]
            // An image name such as "tank.png" is opened as "image/tank.png"; a missing file is
            // logged and the row keeps whatever image it already shows.
            try {
                // Open the image file from the assets folder
                val inputStream: InputStream = activity.assets
                    .open("image/" + RingtoneModel.songImagePathName[position])

                // Create a Bitmap object from the input stream
                val bitmap = BitmapFactory.decodeStream(inputStream)

                // Set the Bitmap object to the ImageView
                binding.tuneImage.setImageBitmap(bitmap)

                // Close the input stream
                inputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            // The position is captured when the row is bound, which holds because holders are not
            // shared between positions.
            binding.mainCard.setOnClickListener {
                // The current player is stopped through RingtoneHelper before the ad, and any
                // exception from that is swallowed.
                if (RingtoneService.player !=null){
                    try {
                        RingtoneHelper.stop(RingtoneService.player!!)
                    }catch (e:Exception)
                    {

                    }
                }

                AdsManager.showInterstitial(activity) {
                    // For a path "march" the file name becomes "march.mp3".
                    songPath=(RingtoneModel.songPathName[position]+".mp3")
                    RingtoneService.RESUME_PATH = position
                    val intent = Intent(activity, RingtoneService::class.java)

                    // Stop the running service and start it again for the selected tune.
                    activity.stopService(intent)

                    // From Android O on, a service started this way must be started as foreground,
                    // which ContextCompat does on those versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ContextCompat.startForegroundService(activity, intent)
                    } else {
                        activity.startService(intent)
                    }
                    callBack(position)
                }
            }


            binding.listMenu.setOnClickListener {
                // The check gates the whole menu, so even the download action needs write-settings
                // permission.
                if (Constants.writeSettingsCheck(activity)) {
                    val menu = PopupMenu(activity, it)
                    menu.menuInflater.inflate(R.menu.pop_menu_adapter, menu.menu)
                    menu.setOnMenuItemClickListener { item ->
                        when (item.itemId) {
                            R.id.nav_ringtone -> {
                                AdsManager.showInterstitial(activity){
                                    // An exception thrown by RingtoneHelper becomes a short
                                    // Snackbar anchored on the menu button.
                                    try {
                                        // 1, 2 and 3 pick the ringtone, notification or alarm slot
                                        // that matches the menu item. A failure is told as well.
                                        RingtoneHelper.ringtoneManager(activity,RingtoneModel.songPathName[position],RingtoneModel.songName[position],1,it)

                                    }catch (e:Exception)
                                    {
                                        Snackbar.make(holder.binding.listMenu, "Failed to set Ringtone", Snackbar.LENGTH_SHORT).show()
                                    }
                                }

                            }

                            R.id.nav_notifcationRingtone -> {
                                AdsManager.showInterstitial(activity){
                                    try {
                                        RingtoneHelper.ringtoneManager(activity,RingtoneModel.songPathName[position],RingtoneModel.songName[position],2,it)

                                    }catch (e:Exception)
                                    {
                                        Snackbar.make(holder.binding.listMenu, "Failed to set Ringtone", Snackbar.LENGTH_SHORT).show()
                                    }
                                }

                            }

                            R.id.nav_alram -> {
                                AdsManager.showInterstitial(activity){
                                    try {
                                        RingtoneHelper.ringtoneManager(activity,RingtoneModel.songPathName[position],RingtoneModel.songName[position],3,it)

                                    }catch (e:Exception)
                                    {
                                        Snackbar.make(holder.binding.listMenu, "Failed to set Ringtone", Snackbar.LENGTH_SHORT).show()
                                    }
                                }
                            }

                            R.id.nav_download -> {
                                AdsManager.showInterstitial(activity){
                                    // Reads from the song asset folder but saves under the display
                                    // name, so path "march" with name "March" becomes "March.mp3"
                                    // in Download.
                                    val inputStream = activity.assets.open("song/" + RingtoneModel.songPathName[position] + ".mp3")
                                    val savedUri = Constants.saveFileToDownloadDirectory(activity,
                                        "${RingtoneModel.songName[position]}.mp3",
                                        inputStream)
                                    // A null Uri from saveFileToDownloadDirectory is reported as a
                                    // failed save.
                                    if (savedUri != null) {
                                        Snackbar.make(holder.binding.listMenu, "Saved in Download Dir", Snackbar.LENGTH_SHORT).show()
                                    } else {
                                        Snackbar.make(holder.binding.listMenu, "Failed to save Ringtone", Snackbar.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        }
                        // Returning true marks the menu click as handled.
                        true
                    }
                    menu.show()
                } else {
                   showPermissionDialog()
                }
            }

        }
    }

    private fun showPermissionDialog() {
        // ContextThemeWrapper applies the custom dialog style to this dialog only.
        val alertDialog = MaterialAlertDialogBuilder(ContextThemeWrapper(activity, R.style.AlertDialogCustom))
        alertDialog.setMessage(activity.getString(R.string.permission_title))
        // Allow opens the system page where the user can grant write-settings to this package;
        // FLAG_ACTIVITY_NEW_TASK starts it as a new task.
        alertDialog.setPositiveButton("Allow") { _, _ ->
            val intent = Intent(
                Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + activity.packageName)
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
        }
        alertDialog.setNegativeButton("Cancel") { dialog, _->
            dialog.dismiss()
        }
        val dialog: AlertDialog = alertDialog.create()
        dialog.show()
    }

    companion object {
        /**
         * Shared by all adapter instances, it holds the file name of the last tapped tune and
         * stays empty until a row is tapped.
         */
        var songPath: String = ""
    }

}
