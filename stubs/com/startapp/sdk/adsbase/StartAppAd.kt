// Stand-in for the StartApp ad SDK, which no registry here serves: it lets the app's calls run
// and shows no ad.
package com.startapp.sdk.adsbase

import android.content.Context
import android.util.Log

object StartAppAd {
    @JvmStatic
    fun disableSplash() {
        Log.i("StartAppAd", "disableSplash: no splash ad")
    }

    @JvmStatic
    fun onBackPressed(context: Context) {
        Log.i("StartAppAd", "onBackPressed: no exit ad")
    }
}
