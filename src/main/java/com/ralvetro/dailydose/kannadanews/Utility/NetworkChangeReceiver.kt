/*
 * Answers system broadcasts by checking whether the device has a connected active network and
 * relaying that answer inside the app as a local broadcast. onReceive asks isOnline, then
 * sendInternetUpdate sends an intent whose action comes from a string resource, carrying the
 * boolean as the isConnected extra.
 */
package com.ralvetro.dailydose.kannadanews.Utility

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ralvetro.dailydose.kannadanews.R

class NetworkChangeReceiver : BroadcastReceiver() {
    fun isOnline(context: Context): Boolean {
        // An exception from the service lookup or the cast is reported as offline.
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connectivityManager.activeNetworkInfo
            networkInfo != null && networkInfo.isConnected
        } catch (e: Exception) {
            false
        }
    }
    override fun onReceive(context: Context, intent: Intent?) {
        if (isOnline(context)) {
            sendInternetUpdate(context, true )
        } else {
            sendInternetUpdate(context, false)
        }
    }
    private fun sendInternetUpdate(context: Context, isConnected: Boolean){
        val intent = Intent(context.getString(R.string.keySendInternetStatus))
        intent.putExtra("isConnected", isConnected)
        val localBroadcastManager = LocalBroadcastManager.getInstance(context)
        localBroadcastManager.sendBroadcast(intent)
    }
}
