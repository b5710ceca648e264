// Stand-in for the StartApp ad SDK, which no registry here serves: it lets the app's calls run
// and shows no ad.
package com.startapp.sdk.adsbase

import android.content.Context
import android.util.Log

object StartAppSDK {
    @JvmStatic
    fun init(context: Context, accountId: String, appId: String, returnAds: Boolean) {
        Log.i("StartAppSDK", "init $accountId/$appId: ad stand-in, no ads are shown")
    }
}
