package com.ralvetro.dailydose.kannadanews.Utility

import android.content.Context

class NetworkUtils {
    /**
     * True when the active network is connected.
     */
    fun haveNetworkConnection(context: Context): Boolean {
        return NetworkChangeReceiver().isOnline(context)
    }
}
