package com.ralvetro.dailydose.kannadanews

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * Starts the app as Android does: the activity that answers the manifest's MAIN/LAUNCHER intent,
 * with the extras a notification launch carries, if any.
 */
fun launchApp(extras: Bundle? = null): KNewsChooserActivity {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    extras?.let { intent.putExtras(it) }
    val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
    val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
    idle()
    return activity as KNewsChooserActivity
}

/** Starts the activity that [from] asked for last, as Android would. */
fun <T : Activity> startNext(from: Activity, activityClass: Class<T>): T {
    val intent = shadowOf(from).nextStartedActivity
    assertEquals(activityClass.name, intent.component!!.className)
    val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
    idle()
    return activity
}

/** Picks a drawer item as a tap on it does. */
fun selectDrawerItem(activity: Activity, itemId: Int) {
    val navigationView = activity.findViewById<NavigationView>(R.id.nav_view_main)
    activity.findViewById<DrawerLayout>(R.id.drawer_layout_main).openDrawer(navigationView, false)
    navigationView.menu.performIdentifierAction(itemId, 0)
    idle()
}

/** The drawer's Privacy Policy item, from the app's start: the web page it opens. */
fun openPrivacyPolicy(): WebViewActivity {
    val chooser = launchApp()
    selectDrawerItem(chooser, R.id.nav_privacy)
    return startNext(chooser, WebViewActivity::class.java)
}

fun setOnline(online: Boolean) {
    val connectivityManager = RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    shadowOf(connectivityManager).setActiveNetworkInfo(
        if (online) ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
            NetworkInfo.State.CONNECTED
        ) else null
    )
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The views of a tree that show [text]. */
fun View.withText(text: String): List<View> {
    val found = ArrayList<View>()
    findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
    return found
}

fun <T : View> View.allOf(viewClass: Class<T>): List<T> {
    val here = if (viewClass.isInstance(this)) listOf(viewClass.cast(this)) else emptyList()
    if (this !is ViewGroup) return here
    return here + (0 until childCount).flatMap { getChildAt(it).allOf(viewClass) }
}

fun WebViewActivity.webView(): WebView = findViewById(R.id.webView)
