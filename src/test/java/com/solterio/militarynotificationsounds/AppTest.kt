package com.solterio.militarynotificationsounds

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import com.solterio.militarynotificationsounds.Models.RingtoneModel
import com.solterio.militarynotificationsounds.activities.SplashActivity
import com.solterio.militarynotificationsounds.ads.AdsManager
import com.solterio.militarynotificationsounds.adapters.RingtoneAdapter
import com.solterio.militarynotificationsounds.services.RingtoneService
import com.wortise.ads.banner.BannerAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * The app's jobs from its launcher activity, as shared/JOBS.md numbers them. Robolectric is the
 * host: what a phone does by itself (start a requested service, deliver a call state) a test does.
 */
@RunWith(RobolectricTestRunner::class)
class AppTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun hostAndResetState() {
        // The host's media and telephony settings (see README), and the app's process-wide state.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        phone(app)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        AdsManager.counter = 0
        RingtoneService.player = null
        RingtoneService.RESUME_PATH = 0
        RingtoneService.firstStartService = false
    }

    /**
     * Each context has its own TelephonyManager here, and it passes a null number where a device
     * passes "".
     */
    private fun phone(context: Context) = shadowOf(context.getSystemService(TelephonyManager::class.java))
        .also { ReflectionHelpers.setField(it, "incomingPhoneNumber", "") }

    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Job 1 and on: the launcher's SplashActivity, then the MainActivity it opens. */
    private fun launch(): MainActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    }

    private fun row(main: MainActivity, position: Int): RingtoneAdapter.RingtoneViewHolder {
        idle()
        return main.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView)
            .findViewHolderForAdapterPosition(position) as RingtoneAdapter.RingtoneViewHolder
    }

    /** Starts the service that the app last asked for, as the system would. */
    private fun startRequestedService(): RingtoneService {
        val intent = shadowOf(app).nextStartedService
        assertEquals(RingtoneService::class.java.name, intent.component!!.className)
        val controller = Robolectric.buildService(RingtoneService::class.java, intent).create()
        phone(controller.get())
        return controller.startCommand(0, 1).get()
    }

    /** Taps a row: what plays is stopped first, then the service starts again. */
    private fun play(main: MainActivity, position: Int): RingtoneService {
        row(main, position).binding.mainCard.performClick()
        assertEquals(RingtoneService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        return startRequestedService()
    }

    @Test
    fun splashOpensMainActivityAndFinishes() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun listShowsFiveTunesWithNameArtistAndImage() {
        val main = launch()
        assertEquals(5, MainActivity.binding.recyclerView.adapter!!.itemCount)
        for (i in 0 until 5) {
            val binding = row(main, i).binding
            assertEquals(RingtoneModel.songName[i], binding.songTitle.text.toString())
            assertEquals(RingtoneModel.songArtist[i], binding.artistPlayer.text.toString())
            assertEquals(48, (binding.tuneImage.drawable as android.graphics.drawable.BitmapDrawable).bitmap.width)
        }
        assertEquals("Reveille", RingtoneModel.songName[0])
        // Opening the list again reads the file again without doubling it.
        launch()
        assertEquals(5, RingtoneModel.songPathName.size)
    }

    @Test
    fun bannerIsPlacedInItsContainer() {
        launch()
        assertTrue(MainActivity.binding.bannerContainer.getChildAt(0) is BannerAd)
    }

    @Test
    fun tappingRowPlaysTuneInForegroundWithPanelAndProgress() {
        val main = launch()
        val service = play(main, 2)
        assertEquals(2, RingtoneService.RESUME_PATH)
        val notification = shadowOf(service).lastForegroundNotification
        assertNotNull(notification)
        val notify = notification.contentView.apply(app, null)
        assertEquals("Field Bugler", notify.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("Assembly", notify.findViewById<TextView>(R.id.notifyMessage).text.toString())
        assertTrue(RingtoneService.player!!.isPlaying)

        val binding = MainActivity.binding
        assertEquals(View.VISIBLE, binding.playerLayout.visibility)
        assertEquals("Assembly", binding.songTitle.text.toString())
        assertEquals("Field Bugler", binding.tvSongArtistPlayer.text.toString())
        assertNotNull(binding.tuneImage.drawable)
        idle(500)
        assertEquals(2000, binding.progressBar.max)
        assertTrue(binding.progressBar.progress >= 400)
    }

    @Test
    fun completedTuneStartsNextUntilTheLast() {
        play(launch(), 3)
        shadowOf(RingtoneService.player).invokeCompletionListener()
        assertEquals(4, RingtoneService.RESUME_PATH)
        startRequestedService()
        assertEquals("Taps", MainActivity.binding.songTitle.text.toString())
        assertTrue(RingtoneService.player!!.isPlaying)

        shadowOf(RingtoneService.player).invokeCompletionListener()
        assertEquals(4, RingtoneService.RESUME_PATH)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun notificationCloseStopsEverythingAndBodyOpensList() {
        val service = play(launch(), 0)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(MainActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntents.last().component!!.className)

        notification.contentView.apply(app, null).findViewById<View>(R.id.btnCloseNotif).performClick()
        idle()
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(RingtoneService.player).state)
        assertFalse(MainActivity.mHandler.hasCallbacks(MainActivity.mUpdateTimeTask))
        assertEquals(RingtoneService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun callsStopPlaybackAndService() {
        val main = launch()
        val dialing = play(main, 1)
        phone(dialing).listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "")
        assertFalse(shadowOf(dialing).isStoppedBySelf)
        phone(dialing).listener.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "")
        assertTrue(shadowOf(dialing).isStoppedBySelf)

        val service = play(main, 0)
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
        idle()
        phone(app).setCallState(TelephonyManager.CALL_STATE_RINGING, "")
        phone(service).setCallState(TelephonyManager.CALL_STATE_RINGING, "")
        assertFalse(RingtoneService.player!!.isPlaying)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun adStepRunsTheActionOnEveryCall() {
        val main = launch()
        var runs = 0
        repeat(4) { AdsManager.showInterstitial(main) { runs++ } }
        assertEquals(4, runs)
        // From the third call an ad is tried; with none ready the count goes on instead of restarting.
        assertEquals(4, AdsManager.counter)
    }
}
