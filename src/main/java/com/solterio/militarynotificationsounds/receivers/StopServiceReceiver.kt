/*
 * Handles the notification's close button: stops and resets the shared player, cancels
 * MainActivity's progress updates, then stops RingtoneService, whose onDestroy releases the
 * player.
 */
package com.solterio.militarynotificationsounds.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.solterio.militarynotificationsounds.MainActivity
import com.solterio.militarynotificationsounds.services.RingtoneService

class StopServiceReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        RingtoneService.player!!.stop()
        RingtoneService.player!!.reset()

        MainActivity.mHandler.removeCallbacks(MainActivity.mUpdateTimeTask)
        val serviceIntent = Intent(context.applicationContext,RingtoneService::class.java)
        context.stopService(serviceIntent)
    }

}
