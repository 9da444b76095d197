/*
 * Stops the shared RingtoneService player when the phone starts ringing; each broadcast this
 * receiver gets registers its phoneListener for call-state changes.
 */
package com.solterio.militarynotificationsounds.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import com.solterio.militarynotificationsounds.services.RingtoneService

class PhoneStateReceiver : BroadcastReceiver(){

    var telManager : TelephonyManager? = null
    var context: Context? = null
    override fun onReceive(context: Context, intent: Intent?) {

        this.context  = context

        telManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        telManager!!.listen(phoneListener,PhoneStateListener.LISTEN_CALL_STATE)

    }

    /**
     * Overrides the deprecated call-state callback, which receives the new state as a
     * TelephonyManager int constant.
     */
    private val phoneListener: PhoneStateListener = object : PhoneStateListener() {
        @Deprecated("Deprecated in Java")
        override fun onCallStateChanged(state: Int, incomingNumber: String) {
            when (state) {
                TelephonyManager.CALL_STATE_RINGING -> {
                    // stop the playback when the phone starts ringing
                    try {
                        // If no player exists the !! throws, and the empty catch absorbs that as
                        // it does any error from stop(); other call states are ignored.
                        RingtoneService.player!!.stop()
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }

}
