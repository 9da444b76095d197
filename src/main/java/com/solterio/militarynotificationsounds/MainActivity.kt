package com.solterio.militarynotificationsounds

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.solterio.militarynotificationsounds.Models.RingtoneModel
import com.solterio.militarynotificationsounds.adapters.RingtoneAdapter
import com.solterio.militarynotificationsounds.ads.AdsManager
import com.solterio.militarynotificationsounds.databinding.ActivityMainBinding
import com.solterio.militarynotificationsounds.services.RingtoneService

/**
 * Lists the tunes and shows the player panel. The binding and the progress updates are static so
 * that RingtoneService and StopServiceReceiver can reach them.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        lateinit var binding: ActivityMainBinding
        val mHandler = Handler(Looper.getMainLooper())

        /**
         * Sets the progress bar from the playing player, then runs again a tenth of a second later.
         */
        val mUpdateTimeTask: Runnable = object : Runnable {
            override fun run() {
                val player = RingtoneService.player
                if (player != null && player.isPlaying) {
                    binding.progressBar.max = player.duration
                    binding.progressBar.progress = player.currentPosition
                }
                mHandler.postDelayed(this, 100)
            }
        }

        /**
         * Keeps a single run of mUpdateTimeTask going, however often the service starts a tune.
         */
        fun updateProgressBar() {
            mHandler.removeCallbacks(mUpdateTimeTask)
            mHandler.post(mUpdateTimeTask)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        RingtoneModel.clearDataModel()
        RingtoneModel.jsonReader(this) { loaded ->
            if (loaded) {
                binding.recyclerView.adapter = RingtoneAdapter(this) {
                    binding.playerLayout.visibility = View.VISIBLE
                }
            }
        }
        AdsManager.loadBanner(this, binding.bannerContainer)

        // Opened again while a tune was started: the panel shows it and its progress goes on.
        if (RingtoneService.firstStartService) {
            showPlayer(RingtoneService.RESUME_PATH)
            updateProgressBar()
        }

        // From target 31 on, RingtoneService and PhoneStateReceiver may only listen to the call
        // state with this permission.
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_PHONE_STATE), 1)
        }
    }

    private fun showPlayer(position: Int) {
        binding.playerLayout.visibility = View.VISIBLE
        binding.tvSongArtistPlayer.text = RingtoneModel.songArtist[position]
        binding.songTitle.text = RingtoneModel.songName[position]
        assets.open("image/" + RingtoneModel.songImagePathName[position]).use {
            binding.tuneImage.setImageBitmap(BitmapFactory.decodeStream(it))
        }
    }
}
