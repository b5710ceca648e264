/*
 * Drives the chooser screen under Robolectric from a real launch: its toolbar, drawer and cards,
 * the card transformer, the card tap into the news list, each drawer item, the back button and the
 * dialogs a notification launch brings. Each test starts the app with launchApp and acts through
 * views, drawer items or dialogs. It then reads what the activity started, toasted or showed from
 * Robolectric's shadows. Launches that must find no app turn on checkActivities, so startActivity
 * throws when nothing resolves the intent. The notification flag lives in Config across launches,
 * so it is cleared after each test.
 */
package com.ralvetro.dailydose.kannadanews

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.ralvetro.dailydose.kannadanews.adapter.CardPagerAdapter
import com.ralvetro.dailydose.kannadanews.constants.Config
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.security.Permission
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChooserTest {

    @After
    fun forgetNotification() {
        // Config outlives an activity, as it does in the app's process
        Config.flag = null
    }

    @Test
    fun chooserShowsToolbarDrawerAndOneCardPerChooserEntry() {
        val activity = launchApp()
        assertEquals("Daily Dose Kannada", activity.findViewById<Toolbar>(R.id.toolbar_main).title)
        val navigationView = activity.findViewById<NavigationView>(R.id.nav_view_main)
        assertEquals("Daily Dose Kannada",
            navigationView.getHeaderView(0).findViewById<TextView>(R.id.name).text)
        assertEquals(listOf("Home", "Connect", "Rate", "Share", "More apps", "Privacy Policy", "Exit"),
            (0 until navigationView.menu.size()).map { navigationView.menu.getItem(it).title.toString() })

        val adapter = activity.findViewById<ViewPager>(R.id.viewPager).adapter as CardPagerAdapter
        val titles = activity.resources.getStringArray(R.array.kannada_chooser).toList()
        assertEquals(titles, (0 until adapter.count).map {
            adapter.getCardViewAt(it)!!.findViewById<TextView>(R.id.title).text.toString()
        })
        // The card image loads through Glide after launchApp has idled the main looper; anything
        // other than a BitmapDrawable here means no image was set on the thumbnail.
        val image = adapter.getCardViewAt(0)!!.findViewById<ImageView>(R.id.thumbnail).drawable
        assertTrue("Glide loaded the card image, got $image", image is BitmapDrawable)
    }

    @Test
    fun cardInFrontIsRaisedAndScaledAndSwipingMovesBothCards() {
        val activity = launchApp()
        val viewPager = activity.findViewById<ViewPager>(R.id.viewPager)
        val adapter = viewPager.adapter as CardPagerAdapter
        val base = adapter.baseElevation
        val front = adapter.getCardViewAt(0)!!
        val next = adapter.getCardViewAt(1)!!
        assertTrue(base > 0)
        // The front card's elevation is base + base*(factor-1)*1 = base*factor, so this pins the
        // adapter's factor at 8. Scaling is on, so the front card is 1 + 0.1*1 = 1.1, while the
        // next card, with weight 0, stays at base and scale 1.
        assertEquals(base * 8, front.cardElevation, 0.01f)
        assertEquals(1.1f, front.scaleX, 0.001f)
        assertEquals(base, next.cardElevation, 0.01f)
        assertEquals(1f, next.scaleX, 0.001f)

        viewPager.beginFakeDrag()
        // Dragging left by a third of the width scrolls toward card 1 with an offset near 1/3. The
        // front card's weight becomes about 2/3 and the next card's about 1/3, so both sit
        // strictly between base and base*8.
        viewPager.fakeDragBy(-viewPager.width / 3f)
        assertTrue(front.cardElevation < base * 8 && front.cardElevation > base)
        assertTrue(next.cardElevation > base && next.cardElevation < base * 8)
        // The two weights always add up to 1, so the elevations sum to 2*base + base*7*1 = base*9
        // whatever the exact offset.
        assertEquals(base * 9, front.cardElevation + next.cardElevation, 0.01f)
        // With weights of about 2/3 and 1/3 the scales are about 1.067 and 1.033, so the front
        // card stays larger while the next one has already grown past 1.
        assertTrue(front.scaleX > next.scaleX && next.scaleX > 1f)
        viewPager.endFakeDrag()
    }

    @Test
    fun cardTapOpensTheNewsListWithItsPositionAndTheSlide() {
        val activity = launchApp()
        val adapter = activity.findViewById<ViewPager>(R.id.viewPager).adapter as CardPagerAdapter
        // Tapping the second card's title must start MainActivity with POS "1" as a string, which
        // MainActivity parses with toInt, and must set the slide pair as the pending transition.
        adapter.getCardViewAt(1)!!.findViewById<TextView>(R.id.title).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals("1", started.getStringExtra("POS"))
        assertEquals(R.anim.slide_from_right, shadowOf(activity).pendingTransitionEnterAnimationResourceId)
        assertEquals(R.anim.slide_to_left, shadowOf(activity).pendingTransitionExitAnimationResourceId)
    }

    @Test
    fun homeClosesTheDrawer() {
        val activity = launchApp()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout_main)
        selectDrawerItem(activity, R.id.nav_home)
        // The drawer closes with an animation, so it is run to its end before isDrawerOpen is
        // read.
        settle(drawer)
        assertFalse(drawer.isDrawerOpen(Gravity.START))
        // Home only closes the drawer and starts nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun connectOffersEmailAppsForFeedback() {
        val activity = launchApp()
        selectDrawerItem(activity, R.id.nav_connect)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The email intent travels inside the chooser intent as EXTRA_INTENT, and the typed
        // getParcelableExtra overload reads it back as an Intent.
        val email = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertEquals(Uri.parse("mailto:"), email.data)
        assertEquals(listOf("feedback@mail.example"), email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals("Feedback", email.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun rateOpensThisAppsStorePageOrToastsWithoutAStore() = assertOpensOrToasts(R.id.nav_rate,
        "market://details?id=com.ralvetro.dailydose.kannadanews", " unable to find market app")

    @Test
    fun shareSendsTheInviteOnlyWhenAnAppCanTakeIt() {
        val activity = launchApp()
        selectDrawerItem(activity, R.id.nav_share)
        // With no activity registered for ACTION_SEND of text/plain, the share item starts nothing
        // at all.
        assertNull(shadowOf(activity).nextStartedActivity)

        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
        // Registering one resolver for that exact action and type makes the share intent
        // resolvable; the package and class names only have to be present.
        shadowOf(activity.packageManager).addResolveInfoForIntent(share, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "a.b"; name = "a.b.Share" }
        })
        selectDrawerItem(activity, R.id.nav_share)
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("text/plain", sent.type)
        assertEquals(activity.getString(R.string.share_ks_text), sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun moreAppsOpensTheDeveloperPageOrToasts() = assertOpensOrToasts(R.id.nav_apps,
        "https://play.google.com/store/apps/dev?id=DEVELOPER_ID", " unable to find developer page")

    /** The drawer item [itemId] opens [url], or toasts [toast] when no app can. */
    private fun assertOpensOrToasts(itemId: Int, url: String, toast: String) {
        val activity = launchApp()
        selectDrawerItem(activity, itemId)
        // On the first pass Robolectric records the start without checking for a handler, so the
        // URL is read from the started intent.
        assertEquals(url, shadowOf(activity).nextStartedActivity.dataString)

        // Turning on checkActivities makes startActivity throw when nothing resolves the intent,
        // which drives the item into its toast branch on the second pass.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        selectDrawerItem(activity, itemId)
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun privacyPolicyOpensTheBundledPage() {
        val page = openPrivacyPolicy()
        // The page is loaded from the bundled asset by file URL. The asset itself is then opened
        // to check that it is there and holds the policy heading.
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(page.webView()).lastLoadedUrl)
        val html = page.assets.open("privacy_policy.html").bufferedReader().readText()
        assertTrue(html.contains("Privacy Policy"))
    }

    @Test
    fun exitEndsTheApp() {
        val activity = launchApp()
        // Exit must call System.exit with status 0. exitStatus catches that call so the test JVM
        // keeps running; the pid is then checked as killed and the activity as finishing.
        assertEquals(0, exitStatus { selectDrawerItem(activity, R.id.nav_exit) })
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backClosesAnOpenDrawerElseAsksAndYesEndsTheApp() {
        val activity = launchApp()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout_main)
        // Opened without animation, so the drawer is open at once.
        drawer.openDrawer(Gravity.START, false)
        // Back with the drawer open only closes it and shows no exit dialog.
        activity.onBackPressed()
        settle(drawer)
        assertFalse(drawer.isDrawerOpen(Gravity.START))
        assertNull(ShadowDialog.getLatestDialog())

        // Back with the drawer closed asks before leaving and logs an entry starting with
        // onBackPressed under the tag checked below.
        activity.onBackPressed()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(ask.isShowing)
        assertTrue(ShadowLog.getLogsForTag("StartAppAd").any { it.msg.startsWith("onBackPressed") })
        // The negative button only dismisses the dialog, and the activity keeps running.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(ask.isShowing)
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        // A new back press asks again; its positive button exits with status 0 and finishes the
        // activity.
        assertEquals(0, exitStatus { again.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun notificationFlagOneShowsTheInfoDialogWhoseKnowMoreOpensTheLink() {
        // Flag "1" brings the info dialog. It shows the title and content extras and the image
        // decoded from the byte extra; the 12-pixel width matches the bitmap built in
        // notification.
        val activity = launchApp(notification("1"))
        val dialog = ShadowDialog.getLatestDialog()
        val root = dialog.window!!.decorView
        assertTrue(dialog.isShowing)
        assertEquals(1, root.withText("Kannada news today").size)
        assertEquals(1, root.withText("All the headlines").size)
        val icon = root.allOf(ImageView::class.java).single().drawable as BitmapDrawable
        assertEquals(12, icon.bitmap.width)

        // Know more opens the link extra as a custom tab aimed at the package named below, and it
        // closes the dialog.
        root.withText("Know more").single().performClick()
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals("com.android.chrome", tab.`package`)
        assertEquals("https://example.org/news", tab.dataString)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun notificationFlagTwoShowsThePromoDialogWhoseDownloadOpensTheLinkOrToasts() {
        val activity = launchApp(notification("2"))
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        root.withText("Download").single().performClick()
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("https://example.org/news", open.dataString)

        // With checkActivities on, no app resolves the link. A fresh launch's Download then starts
        // nothing and toasts instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val again = launchApp(notification("2"))
        ShadowDialog.getLatestDialog().window!!.decorView.withText("Download").single().performClick()
        assertNull(shadowOf(again).nextStartedActivity)
        assertEquals("Oops ! App doesn't exist", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun notificationWithAnotherFlagShowsNoDialog() {
        // A flag other than "1" or "2" brings no dialog.
        launchApp(notification("3"))
        assertNull(ShadowDialog.getLatestDialog())
    }

    /**
     * Builds the extras of a notification launch: fixed title, content and link, the given flag,
     * and a 12 by 12 bitmap compressed to PNG bytes under the image key.
     */
    private fun notification(flag: String): Bundle {
        val image = ByteArrayOutputStream()
        Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, image)
        return Bundle().apply {
            putString(Config.const_title, "Kannada news today")
            putString(Config.const_content, "All the headlines")
            putByteArray(Config.const_imageUrl, image.toByteArray())
            putString(Config.const_linkUrl, "https://example.org/news")
            putString(Config.const_flag, flag)
        }
    }

    /** Lets the drawer's close animation run to its end. */
    private fun settle(drawer: DrawerLayout) {
        // 20 steps of 50 ms give the drawer one second of looper time, and computeScroll after
        // each step moves the drawer on by that much.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            drawer.computeScroll()
        }
    }

    /** Runs [block], which ends the process: the status it exits with, the test run going on. */
    private fun exitStatus(block: () -> Unit): Int? {
        // A local SecurityException subclass carries the exit status out of System.exit.
        class Exit(val status: Int) : SecurityException()
        val previous = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            /**
             * Every other permission check passes, so setting the previous manager back in finally
             * is allowed.
             */
            override fun checkPermission(perm: Permission) {}
            /**
             * Throwing here aborts System.exit before the JVM ends, so the status reaches the
             * catch below.
             */
            override fun checkExit(status: Int) = throw Exit(status)
        })
        try {
            block()
        } catch (e: Exit) {
            return e.status
        } finally {
            // The previous manager comes back whether block returned, exited or threw something
            // else.
            System.setSecurityManager(previous)
        }
        // Null means block returned without trying to exit.
        return null
    }
}
