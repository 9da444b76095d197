/*
 * Plays one track from the app's assets in a foreground service, with RESUME_PATH choosing the
 * index into RingtoneModel's parallel song lists. onStartCommand posts the notification, registers
 * a call listener, starts the track through startSong, fills MainActivity's player views and
 * starts its progress updates. The player lives in the companion object, so the receivers reach
 * the same MediaPlayer. When a track ends and another follows, the service restarts itself with
 * the next index.
 */
package com.solterio.militarynotificationsounds.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.solterio.militarynotificationsounds.MainActivity
import com.solterio.militarynotificationsounds.Models.RingtoneModel
import com.solterio.militarynotificationsounds.R
import com.solterio.militarynotificationsounds.adapters.RingtoneAdapter
import com.solterio.militarynotificationsounds.receivers.StopServiceReceiver
import java.io.IOException
import java.io.InputStream

open class RingtoneService : Service() {

    companion object {
        /**
         * Shared with PhoneStateReceiver and StopServiceReceiver; replaced by every startSong call
         * and set to null in onDestroy.
         */
        var player: MediaPlayer? = null
        /**
         * Index shared by songPathName, songArtist, songName and songImagePathName; for example 2
         * plays song/<songPathName[2]>.mp3 and shows the artist, name and image at index 2.
         */
        var RESUME_PATH: Int = 0
        /**
         * Set true by every onCreate and never cleared in this class.
         */
        var firstStartService = false
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Keeps a repeated start request to the same instance from registering another listener and
     * restarting the track; cleared in onDestroy.
     */
    private var isServiceRunning = false

    /** The call-state listener of this instance, removed again when it is destroyed. */
    private var phoneStateListener: PhoneStateListener? = null

    override fun onCreate() {
        firstStartService = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // On O and later, a service started with startForegroundService must call
            // startForeground soon after, so the notification is posted here before onStartCommand
            // runs.
            startMyOwnForeground()
        }
        // startSong releases this player and creates its own, so this one is kept only until the
        // first track starts.
        player = MediaPlayer()
        super.onCreate()
    }

    /**
     * Builds the ongoing notification from custom_notify with the artist and name at RESUME_PATH,
     * a close button that broadcasts to StopServiceReceiver and a tap that opens MainActivity. It
     * then runs the service in the foreground under id 45, so a second call replaces the shown
     * notification.
     */
    open fun startMyOwnForeground() {
        val NOTIFICATION_CHANNEL_ID = "Music Play"
        val channelName = "Music Play "

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val views: RemoteViews = RemoteViews(packageName, R.layout.custom_notify)
        views.setImageViewResource(R.id.image, R.mipmap.ic_launcher_round)
        views.setTextViewText(R.id.title, RingtoneModel.songArtist[RESUME_PATH])
        views.setTextViewText(R.id.notifyMessage, RingtoneModel.songName[RESUME_PATH])

        val intent = Intent(this,StopServiceReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(this,0,intent,PendingIntent.FLAG_IMMUTABLE)
        views.setOnClickPendingIntent(R.id.btnCloseNotif,pendingIntent)

        val resultIntent = Intent(this, MainActivity::class.java)
        val stackBuilder = TaskStackBuilder.create(this)
        stackBuilder.addNextIntent(resultIntent)
        val contentPendingIntent = stackBuilder.getPendingIntent(
            0,
            PendingIntent.FLAG_IMMUTABLE
        )

// Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel has no sound or vibration; creating it again with the same id does not
            // add a second channel.
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                channelName,
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.lightColor = Color.BLACK
            channel.enableLights(true)
            channel.vibrationPattern = null
            channel.setSound(null, null)
            notificationManager.createNotificationChannel(channel)
        }

        val builder: NotificationCompat.Builder = NotificationCompat.Builder( this, NOTIFICATION_CHANNEL_ID )
        val notification: Notification = builder.setOngoing(true).setSmallIcon(R.mipmap.ic_launcher_round)
            .setAutoCancel(true).setCustomContentView(views).setVibrate(null).setSound(null)
            .setDefaults(Color.BLACK)
            .setContentIntent(contentPendingIntent)
            .build()

        startForeground(45, notification)
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        if (!isServiceRunning) {
            isServiceRunning = true

            try {

                // Both ringing and off-hook stop the whole service; onDestroy then releases the
                // player and unregisters this listener.
                val phoneStateListener: PhoneStateListener = object : PhoneStateListener() {
                    override fun onCallStateChanged(state: Int, phoneNumber: String) {
                        if (state == TelephonyManager.CALL_STATE_RINGING) {
                            //Incoming call: stop the service
                            try {
                                stopForeground(true)
                                stopSelf()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                            //A call is dialing, active or on hold
                            try {
                                stopForeground(true)
                                stopSelf()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }


                val telephonyManager =
                    getSystemService(TELEPHONY_SERVICE) as TelephonyManager?
                telephonyManager?.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
                this.phoneStateListener = phoneStateListener

                // Called again here because below O onCreate skips it, so the service still runs
                // in the foreground.
                startMyOwnForeground()

                try {
                    // If song/<name>.mp3 cannot be opened, afd!! in startSong throws a
                    // NullPointerException that its IOException catch does not handle. It lands
                    // here, and RingtoneAdapter.songPath is tried instead.
                    startSong("${RingtoneModel.songPathName[RESUME_PATH]}.mp3")
                } catch (e: Exception) {
                    startSong(RingtoneAdapter.songPath)
                }
                MainActivity.binding.tvSongArtistPlayer.text = RingtoneModel.songArtist[RESUME_PATH]
                MainActivity.binding.songTitle.text = RingtoneModel.songName[RESUME_PATH]
                setPlayerImage(RESUME_PATH)


                // With 5 songs and RESUME_PATH 3, the index becomes 4 and the service restarts to
                // play it; at index 4 nothing happens, so playback ends.
                player!!.setOnCompletionListener {
                    if (RESUME_PATH < RingtoneModel.songPathName.size - 1) {
                        RESUME_PATH++

                        try {
                            stopForeground(true)
                            stopSelf()
                        }catch (e : Exception) {
                            e.printStackTrace()
                        }
                        val serviceIntent =
                            Intent(applicationContext, RingtoneService::class.java)

                        // onStartCommand sets up playback only while isServiceRunning is false,
                        // which holds for the instance created after this one is destroyed.
                        stopService(serviceIntent)


                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            ContextCompat.startForegroundService(applicationContext, serviceIntent)
                        } else {
                            startService(serviceIntent)
                        }

                    }
                }
                MainActivity.updateProgressBar()

            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }

        }

        // If the system kills the service, it is not recreated until something starts it again.
        return START_NOT_STICKY
    }

    /**
     * Decodes assets/image/<songImagePathName[i]> into MainActivity's tuneImage; on IOException
     * the previous image stays.
     */
    open fun setPlayerImage(i: Int) {
        val ims: InputStream
        try {
            ims = assets.open("image/" + RingtoneModel.songImagePathName[i])
            val bitmap = BitmapFactory.decodeStream(ims)
            MainActivity.binding.tuneImage.setImageBitmap(bitmap)
            ims.close()
        } catch (ex: IOException) {
            ex.printStackTrace()
        }

    }

    /**
     * Each call releases the shared player and replaces it with a new MediaPlayer. The source is
     * read from assets/song/.
     */
    open fun startSong(filename: String) {
        var afd: AssetFileDescriptor? = null

        try {
            afd = assets.openFd("song/$filename")
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // The new player is prepared synchronously, so prepare blocks until the asset is ready to
        // play.
        player?.release()
        player = MediaPlayer()
        try {
            player!!.setDataSource(afd!!.fileDescriptor, afd.startOffset, afd.length)
            player!!.prepare()
            player!!.start()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // Closed once setDataSource has used it, whether or not preparing worked; skipped when
            // opening failed and afd is null.
            afd?.close()
        }

        player!!.start()
    }


    override fun onDestroy() {
        super.onDestroy()
        isServiceRunning = false
        // Playback and call listening end with the instance; the next instance makes its own.
        phoneStateListener?.let { (getSystemService(TELEPHONY_SERVICE) as TelephonyManager?)?.listen(it, PhoneStateListener.LISTEN_NONE) }
        player?.release()
        player = null
    }


}
