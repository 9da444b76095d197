/*
 * Drives the app end to end, from SplashActivity to MainActivity, and checks results through
 * static state and the shadows of framework classes. Before each test, hostAndResetState clears
 * the companion fields of MainActivity's partners, RingtoneService and AdsManager. These fields
 * outlive any one activity and would otherwise carry a player, an index or a count from one test
 * into the next. The helpers stack: row idles the main looper so the list is laid out, and play
 * taps a row and then builds the service the tap requested. Delayed work runs only when idle moves
 * the looper's virtual clock forward.
 */
package com.solterio.militarynotificationsounds

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.graphics.drawable.BitmapDrawable
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.Process
import android.provider.MediaStore
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.solterio.militarynotificationsounds.Models.RingtoneModel
import com.solterio.militarynotificationsounds.activities.SplashActivity
import com.solterio.militarynotificationsounds.adapters.RingtoneAdapter
import com.solterio.militarynotificationsounds.ads.AdsManager
import com.solterio.militarynotificationsounds.services.RingtoneService
import com.wortise.ads.banner.BannerAd
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.util.ReflectionHelpers

/**
 * What the app does, run from its launcher activity. Robolectric is the
 * host: what a phone does by itself (start a requested service, deliver a call state) a test does.
 */
@RunWith(RobolectricTestRunner::class)
class AppTest {

    /**
     * The shadow of this application records every service start and stop the app requests, and
     * the helpers read them from it.
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Every media source reports a 2000 ms duration and no preparation delay, which is the
     * progressBar.max the playback test expects.
     */
    @Before
    fun hostAndResetState() {
        // The host's media and telephony settings, and the app's process-wide state.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        // Called for its side effect, so the number is set before any service listens to the call
        // state.
        phone()
        // Granted up front, so MainActivity makes no permission request during launch.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // Reset so the count checked in adStepRunsTheActionOnEveryCall starts at zero.
        AdsManager.counter = 0
        RingtoneService.player = null
        RingtoneService.RESUME_PATH = 0
        // If left true from an earlier test, launch would reopen the player panel at RESUME_PATH.
        RingtoneService.firstStartService = false
    }

    /** The host's TelephonyManager, which gives a null number where a device gives "". */
    private fun phone() = shadowOf(app.getSystemService(TelephonyManager::class.java))
        .also { ReflectionHelpers.setField(it, "incomingPhoneNumber", "") }

    /**
     * Runs the main-looper tasks that fall due within millis of virtual time. With 0, only tasks
     * already due run, which is enough to deliver posts and lay out the list. idle(500) lets
     * mUpdateTimeTask run at each of its 100 ms steps.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** The launcher's SplashActivity, then the MainActivity it opens. */
    private fun launch(): MainActivity {
        // setup takes the activity through create, start and resume, and the activity the splash
        // starts is only recorded.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        // The recorded intent builds MainActivity, so anything the splash put into it reaches the
        // list.
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    }

    private fun row(position: Int): RingtoneAdapter.RingtoneViewHolder {
        // The list lays out in a posted pass, so without idling the holder lookup can return null.
        idle()
        return MainActivity.binding.recyclerView.findViewHolderForAdapterPosition(position) as RingtoneAdapter.RingtoneViewHolder
    }

    /** Starts the service that the app last asked for, as the system would. */
    private fun startRequestedService(): RingtoneService {
        // nextStartedService consumes the recorded intent, so each call takes one start request,
        // and the call fails if none was made.
        val intent = shadowOf(app).nextStartedService
        assertEquals(RingtoneService::class.java.name, intent.component!!.className)
        // create and then onStartCommand with startId 1, the order the system uses; the service is
        // returned so a test can inspect its foreground notification.
        return Robolectric.buildService(RingtoneService::class.java, intent).create().startCommand(0, 1).get()
    }

    /** Taps a row: what plays is stopped first, then the service starts again. */
    private fun play(position: Int): RingtoneService {
        row(position).binding.mainCard.performClick()
        // The stop request is consumed here, so later checks see only the requests that follow.
        assertEquals(RingtoneService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        return startRequestedService()
    }

    @Test
    fun splashOpensMainActivityAndFinishes() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Only the request is checked; the started activity is not built in this test.
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun listShowsFiveTunesWithNameArtistAndImage() {
        launch()
        assertEquals(5, MainActivity.binding.recyclerView.adapter!!.itemCount)
        for (i in 0 until 5) {
            val binding = row(i).binding
            assertEquals(RingtoneModel.songName[i], binding.songTitle.text.toString())
            assertEquals(RingtoneModel.songArtist[i], binding.artistPlayer.text.toString())
            // Each row's image must decode to a 48-pixel-wide bitmap; with no image there is no
            // BitmapDrawable and the cast fails.
            assertEquals(48, (binding.tuneImage.drawable as BitmapDrawable).bitmap.width)
        }
        assertEquals("Reveille", RingtoneModel.songName[0])
        // Opening the list again reads the file again without doubling it.
        launch()
        assertEquals(5, RingtoneModel.songPathName.size)
    }

    @Test
    fun bannerIsPlacedInItsContainer() {
        launch()
        // Only the banner view's place as first child is checked, not any ad content.
        assertTrue(MainActivity.binding.bannerContainer.getChildAt(0) is BannerAd)
    }

    @Test
    fun tappingRowPlaysTuneInForegroundWithPanelAndProgress() {
        launch()
        // Position 2 is the third tune, so RESUME_PATH must name it for a reopened MainActivity to
        // show the same tune.
        val service = play(2)
        assertEquals(2, RingtoneService.RESUME_PATH)
        val notification = shadowOf(service).lastForegroundNotification
        assertNotNull(notification)
        // apply inflates the notification's RemoteViews, so its text can be read as it would be
        // shown.
        val notify = notification.contentView.apply(app, null)
        assertEquals("Field Bugler", notify.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("Assembly", notify.findViewById<TextView>(R.id.notifyMessage).text.toString())
        assertTrue(RingtoneService.player!!.isPlaying)

        val binding = MainActivity.binding
        assertEquals(View.VISIBLE, binding.playerLayout.visibility)
        assertEquals("Assembly", binding.songTitle.text.toString())
        assertEquals("Field Bugler", binding.tvSongArtistPlayer.text.toString())
        assertNotNull(binding.tuneImage.drawable)
        // After 500 ms of virtual time at least 400 ms of the 2000 ms tune must have played.
        idle(500)
        assertEquals(2000, binding.progressBar.max)
        assertTrue(binding.progressBar.progress >= 400)
    }

    @Test
    fun completedTuneStartsNextUntilTheLast() {
        launch()
        play(3)
        // Finishing tune 3 must move RESUME_PATH to 4 and request a new start, which
        // startRequestedService then takes.
        shadowOf(RingtoneService.player).invokeCompletionListener()
        assertEquals(4, RingtoneService.RESUME_PATH)
        startRequestedService()
        assertEquals("Taps", MainActivity.binding.songTitle.text.toString())
        assertTrue(RingtoneService.player!!.isPlaying)

        // Index 4 is the last of five tunes, so its completion must leave the index there and
        // request no further start.
        shadowOf(RingtoneService.player).invokeCompletionListener()
        assertEquals(4, RingtoneService.RESUME_PATH)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun notificationCloseStopsEverythingAndBodyOpensList() {
        launch()
        val service = play(0)
        val notification = shadowOf(service).lastForegroundNotification
        // savedIntents holds what the body's PendingIntent would send when tapped.
        assertEquals(MainActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntents.last().component!!.className)

        // The close button must stop the player back to IDLE, cancel the progress task and ask to
        // stop the service.
        notification.contentView.apply(app, null).findViewById<View>(R.id.btnCloseNotif).performClick()
        idle()
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(RingtoneService.player).state)
        assertFalse(MainActivity.mHandler.hasCallbacks(MainActivity.mUpdateTimeTask))
        assertEquals(RingtoneService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun callsStopPlaybackAndService() {
        launch()
        val dialing = play(1)
        val playing = RingtoneService.player
        // CALL_STATE_IDLE must leave the service running; only a call that is picked up or ringing
        // stops it.
        phone().listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "")
        assertFalse(shadowOf(dialing).isStoppedBySelf)
        phone().listener.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "")
        assertTrue(shadowOf(dialing).isStoppedBySelf)
        // The host then destroys the stopped service: the tune must not play on without it.
        dialing.onDestroy()
        // END means the player was released, not only stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).state)

        val service = play(0)
        // The ringing state is set only after the phone-state broadcast has been delivered, and it
        // must pause the new tune and stop its service.
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
        idle()
        phone().setCallState(TelephonyManager.CALL_STATE_RINGING, "")
        assertFalse(RingtoneService.player!!.isPlaying)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun adStepRunsTheActionOnEveryCall() {
        val main = launch()
        var runs = 0
        // Four calls, four runs: the action is never held back waiting for an ad.
        repeat(4) { AdsManager.showInterstitial(main) { runs++ } }
        assertEquals(4, runs)
        // From the third call an ad is tried; with none ready the count goes on instead of restarting.
        assertEquals(4, AdsManager.counter)
    }

    /** The phone's media store, as far as the app uses it: each insert is a file, every file an mp3. */
    class MediaProvider : ContentProvider() {
        /**
         * The folder that holds this provider's files; each provider instance gets its own.
         */
        private val dir = Files.createTempDirectory("media").toFile()
        private var rows = 0L

        override fun onCreate() = true
        override fun getType(uri: Uri) = "audio/mpeg"
        /**
         * Ids count up from 1, so the first insert returns the uri ending in /1, and openFile
         * names that file 1 inside dir.
         */
        override fun insert(uri: Uri, values: ContentValues?) = ContentUris.withAppendedId(uri, ++rows)
        /**
         * The uri's last segment names the file, so a write through openOutputStream and a later
         * read through openInputStream meet in the same file.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(dir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    /**
     * Searches the whole window tree, depth first, for a TextView that shows exactly this text,
     * which is how a snackbar's message is found.
     */
    private fun shows(main: MainActivity, text: String): Boolean {
        idle()
        fun find(view: View): Boolean = view is TextView && view.text.toString() == text ||
            view is ViewGroup && (0 until view.childCount).any { find(view.getChildAt(it)) }
        return find(main.window.decorView)
    }

    /** Opens a row's menu and picks an item, as the user would. */
    private fun pick(position: Int, item: Int) {
        // The button opens a PopupMenu, and its item listener is then called directly with the
        // chosen item.
        row(position).binding.listMenu.performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(item))
        // Lets the snackbar posted by the chosen item appear before the checks run.
        idle()
    }

    @Test
    fun menuSetsTuneAsDefaultSoundOfEachKind() {
        // Registers MediaProvider under the authority media, so media store inserts and reads in
        // this test go to real files.
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        val main = launch()
        val kinds = listOf(
            Triple(R.id.nav_ringtone, RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE),
            Triple(R.id.nav_notifcationRingtone, RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION),
            Triple(R.id.nav_alram, RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM))
        // All three kinds are set from the same row, so each pass checks the latest insert and the
        // default for its own type.
        for ((item, type, column) in kinds) {
            pick(1, item)
            // The last insert is the one this pick made, and it must carry the tune's title and
            // this kind's flag column.
            val values = shadowOf(app.contentResolver).insertStatements.last().contentValues
            assertEquals("Mess Call", values.getAsString(MediaStore.Audio.Media.TITLE))
            assertTrue(values.getAsBoolean(column))
            val uri = RingtoneManager.getActualDefaultRingtoneUri(app, type)
            // The default uri must read back the same bytes as the bundled asset, which shows the
            // copy went through the provider.
            assertArrayEquals(app.assets.open("song/mess_call.mp3").readBytes(),
                app.contentResolver.openInputStream(uri)!!.readBytes())
        }
        // The wording comes from RingtoneHelper's label; here it is the alarm's, from the last
        // pass.
        assertTrue(shows(main, "Mess Call set as Alarm"))
    }

    @Test
    fun downloadSavesTheMp3OrSaysItFailed() {
        val resolver = shadowOf(app.contentResolver)
        val saved = ByteArrayOutputStream()
        // Shadow resolver inserts are numbered 1, 2 and so on, so the first download writes into
        // saved and the second goes to the uri ending in /2.
        resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString() + "/1"), saved)
        val main = launch()
        pick(4, R.id.nav_download)
        // Position 4 is Taps, and the saved name adds .mp3 to the tune's name.
        assertEquals("Taps.mp3", resolver.insertStatements.last().contentValues.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertArrayEquals(app.assets.open("song/taps.mp3").readBytes(), saved.toByteArray())
        assertTrue(shows(main, "Saved in Download Dir"))

        idle(5000)
        // This stream throws on its first byte, so the copy raises IOException and the save must
        // report failure.
        resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString() + "/2"),
            object : OutputStream() { override fun write(b: Int) = throw IOException("storage full") })
        pick(4, R.id.nav_download)
        assertTrue(shows(main, "Failed to save Ringtone"))
    }

    @Test
    fun menuAsksForWriteSettingsWhenNotAllowed() {
        // Denying the write-settings app op leaves the app without permission to change system
        // settings.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        val main = launch()
        row(0).binding.listMenu.performClick()
        // Without the permission the menu must not open; a dialog asks for it instead.
        assertNull(ShadowPopupMenu.getLatestPopupMenu())
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.permission_title),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.action)
        // The settings screen must be opened for this package alone.
        assertEquals("package:" + app.packageName, settings.dataString)

        row(0).binding.listMenu.performClick()
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        // Declining only closes the dialog and starts nothing.
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(again.isShowing)
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
