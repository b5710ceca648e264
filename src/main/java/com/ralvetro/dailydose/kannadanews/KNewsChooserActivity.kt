/*
 * Shows a swipeable card carousel inside a screen with a navigation drawer, and can pop up a
 * dialog driven by extras from the launching intent. onCreate starts the ad SDK and copies the
 * intent extras into shared Config fields and a decoded bitmap. It then wires the toolbar, drawer
 * and menu, fills the card adapter from two parallel string arrays, and finally reads Config.flag
 * to pick an info or promo dialog. Config is the state shared between extra parsing and the dialog
 * builders, so the extras must be read before loadDialogFromNotification runs. Drawer items route
 * to mail, store, share, web view and exit actions.
 */
package com.ralvetro.dailydose.kannadanews

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager

import com.google.android.material.navigation.NavigationView
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK
import com.ralvetro.dailydose.kannadanews.adapter.CardPagerAdapter
import com.ralvetro.dailydose.kannadanews.constants.Config
import com.ralvetro.dailydose.kannadanews.helper.ShadowTransformer
import com.ralvetro.dailydose.kannadanews.model.CardItem
import com.yarolegovich.lovelydialog.LovelyStandardDialog

import kotlin.system.exitProcess

class KNewsChooserActivity : AppCompatActivity() {

    /**
     * These are parallel arrays filled in prepareAlbums, so title i belongs with URL i.
     */
    private lateinit var news_header_title: Array<String>
    private lateinit var news_header_url: Array<String>
    /**
     * loadHomeFragment uses this tag to look up an existing fragment; on a fresh start onCreate
     * replaces the default with the app_name string.
     */
    var CURRENT_TAG = "Daily Dose Kannada"

    private var toolbar: Toolbar? = null

    private var navigationView: NavigationView? = null
    private lateinit var drawer: DrawerLayout
    private var navHeader: View? = null

    private var txtName: TextView? = null
    private var txtTag: TextView? = null

    private lateinit var mCardAdapter: CardPagerAdapter
    private var mCardShadowTransformer: ShadowTransformer? = null
    private lateinit var mViewPager: ViewPager

    /**
     * This is a position in the navigation menu that selectNavMenu marks as checked; each drawer
     * item sets its own value.
     */
    var navItemIndex = 0

    /**
     * This is decoded from the byte array extra and used as the icon of both notification dialogs;
     * it stays null when no extras arrive.
     */
    private var m_bitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The ad SDK is initialized and its splash disabled before super.onCreate and
        // setContentView run.
        StartAppSDK.init(
            this,
            resources.getString(R.string.startApp_AccountID),
            resources.getString(R.string.startApp_AppID),
            false
        )
        StartAppAd.disableSplash()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_knewschooser)

        // Values copied here into static Config fields are read later by
        // loadDialogFromNotification and the dialogs; when the bundle is null, Config keeps
        // whatever it already held.
        val bundle = intent.extras
        if (bundle != null) {
            Config.title = bundle.getString(Config.const_title)
            Config.content = bundle.getString(Config.const_content)
            // The image arrives as raw bytes, not a URL, whatever the key says; decodeByteArray
            // returns null if the bytes are not a decodable image.
            val mBytes: ByteArray = intent.getByteArrayExtra(Config.const_imageUrl)!!
            m_bitmap = BitmapFactory.decodeByteArray(mBytes, 0, mBytes.size)
            Config.linkUrl = bundle.getString(Config.const_linkUrl)!!
            Config.flag = bundle.getString(Config.const_flag)
        }

        toolbar = findViewById(R.id.toolbar_main)
        toolbar?.setBackgroundResource(R.color.colorPrimary)
        setSupportActionBar(toolbar)
        drawer = findViewById(R.id.drawer_layout_main)
        navigationView = findViewById(R.id.nav_view_main)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = resources.getColor(R.color.colorPrimaryDark)
        } else {
            window.statusBarColor = resources.getColor(R.color.colorPrimaryDark)
        }

        // Only the first header view is used, and txtName must be found before loadNavHeader,
        // which dereferences it with !!.
        navHeader = navigationView?.getHeaderView(0)
        txtName = navHeader?.findViewById(R.id.name)
        loadNavHeader()
        setUpNavigationView()
        // On recreation the saved state is non-null, so navItemIndex and CURRENT_TAG keep their
        // initializer values and no home load runs.
        if (savedInstanceState == null) {
            navItemIndex = 0
            CURRENT_TAG = resources.getString(R.string.app_name)
            loadHomeFragment()
        }
        mViewPager = findViewById(R.id.viewPager)
        mCardAdapter = CardPagerAdapter(this)
        // Cards must be added before the adapter is handed to ShadowTransformer and the ViewPager.
        prepareAlbums()
        mCardShadowTransformer = ShadowTransformer(mViewPager, mCardAdapter)
        mCardShadowTransformer?.enableScaling(true)
        mViewPager.setAdapter(mCardAdapter)
        mViewPager.setPageTransformer(false, mCardShadowTransformer)
        // Three pages on each side of the current one stay alive, so a short card list is not torn
        // down while swiping.
        mViewPager.setOffscreenPageLimit(3)
        // The dialog check runs last, after all views are set up.
        loadDialogFromNotification()
    }


    private fun prepareAlbums() {
        news_header_title = resources.getStringArray(R.array.kannada_chooser)
        news_header_url = resources.getStringArray(R.array.kannada_chooser_bg_url)

        // Titles and background URLs are paired by index
        for (i in news_header_title.indices) {
            mCardAdapter.addCardItem(
                CardItem(news_header_title[i], news_header_url[i])
            )
        }
    }

    private fun loadDialogFromNotification() {
        // The flag is a string: "1" shows the info dialog, "2" the promo dialog, and any other
        // number shows nothing. toInt throws NumberFormatException on non-numeric text.
        if (Config.flag != null) {
            val flag = Config.flag!!.toInt()
            if (flag == 1) {
                loadInfoDialog()
            } else if (flag == 2) {
                loadAppPromoDialog()
            }
        }
    }

    /**
     * In the promo dialog, the download button opens Config.linkUrl with ACTION_VIEW in whatever
     * app handles it, and shows a toast when none does.
     */
    private fun loadAppPromoDialog() {
        val bmp = BitmapDrawable(resources, m_bitmap)
        LovelyStandardDialog(this, LovelyStandardDialog.ButtonLayout.VERTICAL)
            .setTopColorRes(R.color.colorWhite)
            .setButtonsColorRes(R.color.colorAccent)
            .setIcon(bmp)
            .setTitle(Config.title)
            .setMessage(Config.content)
            .setPositiveButton(
                R.string.download
            ) {
                val launchURI = Uri.parse(Config.linkUrl)
                val launchIntent = Intent(Intent.ACTION_VIEW, launchURI)
                try {
                    startActivity(launchIntent)
                } catch (ex: ActivityNotFoundException) {
                    Toast.makeText(applicationContext, "Oops ! App doesn't exist", Toast.LENGTH_LONG)
                        .show()
                }

            }
            .setNegativeButton(R.string.no, null)
            .show()
    }

    /**
     * In the info dialog, the know-more button opens Config.linkUrl in a Custom Tab rather than
     * handing it to another app.
     */
    private fun loadInfoDialog() {
        val bmp = BitmapDrawable(resources, m_bitmap)
        LovelyStandardDialog(this, LovelyStandardDialog.ButtonLayout.VERTICAL)
            .setTopColorRes(R.color.colorWhite)
            .setButtonsColorRes(R.color.colorAccent)
            .setIcon(bmp)
            .setTitle(Config.title)
            .setMessage(Config.content)
            .setPositiveButton(
                R.string.know_more
            ) { openChromeView(Config.linkUrl) }
            .setNegativeButton(android.R.string.no, null)
            .show()
    }

    private fun openChromeView(_url: String) {
        val builder = CustomTabsIntent.Builder()
        builder.setShowTitle(true)
        builder.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary))
        builder.setSecondaryToolbarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
        builder.addDefaultShareMenuItem()
        builder.enableUrlBarHiding()
        val customTabsIntent = builder.build()
        // This pins the Custom Tab to the Chrome package, so launchUrl relies on that package
        // being installed.
        customTabsIntent.intent.setPackage("com.android.chrome")
        customTabsIntent.launchUrl(this, Uri.parse(_url))
    }

    private fun loadNavHeader() {
        txtName!!.setText(R.string.app_name)
    }

    private fun loadHomeFragment() {
        selectNavMenu()
        // If a fragment with CURRENT_TAG exists, only the drawer closes; otherwise the drawer
        // closes and the options menu is invalidated. No fragment transaction happens on either
        // path.
        if (supportFragmentManager.findFragmentByTag(CURRENT_TAG) != null) {
            drawer.closeDrawers()
            return
        }
        drawer.closeDrawers()
        invalidateOptionsMenu()
    }

    private fun selectNavMenu() {
        // getItem is positional, so navItemIndex must be below the menu's item count.
        navigationView!!.menu.getItem(navItemIndex).isChecked = true
    }

    private fun setUpNavigationView() {

        // Each branch records an index and runs its action. Afterwards the tapped item ends up
        // checked, and loadHomeFragment re-checks the item at navItemIndex and closes the drawer.
        navigationView!!.setNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.nav_home -> {
                    navItemIndex = 0
                    drawer.closeDrawers()
                }
                R.id.nav_connect -> {
                    navItemIndex = 1
                    connectNewsMachineApp()
                }
                R.id.nav_rate -> {
                    navItemIndex = 2
                    rateMyApp()
                }
                R.id.nav_share -> {
                    navItemIndex = 3
                    shareNewsMachineApp()
                }
                R.id.nav_privacy -> {
                    navItemIndex = 5
                    checkPrivacyPolicy()
                }
                R.id.nav_apps -> {
                    navItemIndex = 4
                    moreApps()
                }
                R.id.nav_exit -> {
                    navItemIndex = 6
                    exitNewsMachineApp()
                }
                else -> {
                }
            }
            if (menuItem.isChecked) {
                menuItem.isChecked = false
            } else {
                menuItem.isChecked = true
            }
            menuItem.isChecked = true
            loadHomeFragment()
            true
        }
        // The toggle ties the toolbar's drawer icon to the DrawerLayout; both overrides only call
        // through to the base class.
        val actionBarDrawerToggle = object : ActionBarDrawerToggle(this, drawer, toolbar,
            R.string.openDrawer,
            R.string.closeDrawer) {
            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
            }

            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
            }
        }

        drawer.setDrawerListener(actionBarDrawerToggle)
        // syncState matches the drawer icon to the drawer's current open or closed state.
        actionBarDrawerToggle.syncState()
    }

    /**
     * This sends the task to the background, then kills its own process; finish and exitProcess(0)
     * are only reached if the process is still running after that.
     */
    private fun closeActivity() {
        moveTaskToBack(true)
        android.os.Process.killProcess(android.os.Process.myPid())
        finish()
        exitProcess(0)
    }

    private fun moreApps() {
        val launchURI = Uri.parse(
            "https://play.google.com/store/apps/dev?id=DEVELOPER_ID")
        val launchIntent = Intent(Intent.ACTION_VIEW, launchURI)
        try {
            startActivity(launchIntent)
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(this, " unable to find developer page", Toast.LENGTH_LONG).show()
        }

    }

    /**
     * This opens the bundled privacy page in WebViewActivity, passing the asset URL and the title
     * under the keys "LinkUrl" and "LinkTitle".
     */
    fun checkPrivacyPolicy() {
        val intent = Intent(this@KNewsChooserActivity, WebViewActivity::class.java)
        intent.putExtra("LinkUrl", "file:///android_asset/privacy_policy.html")
        intent.putExtra("LinkTitle", "Privacy Policy")
        startActivity(intent)
    }

    fun shareNewsMachineApp() {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.share_ks_text))
        sendIntent.type = "text/plain"
        // resolveActivity guards the start, so if no app handles a text/plain send, nothing
        // happens.
        if (sendIntent.resolveActivity(packageManager) != null) {
            startActivity(sendIntent)
        }
    }

    fun exitNewsMachineApp() {
        closeActivity()
    }

    fun connectNewsMachineApp() {
        // ACTION_SENDTO with a mailto: URI limits the chooser to email apps, with the recipient
        // and subject prefilled.
        val i = Intent(Intent.ACTION_SENDTO)
        i.data = Uri.parse("mailto:")
        i.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
        i.putExtra(Intent.EXTRA_SUBJECT, "Feedback")
        startActivity(Intent.createChooser(i, "Send Email"))
    }

    private fun rateMyApp() {
        // The market scheme targets this app's own package name; a toast shows when no app handles
        // the link.
        val uri = Uri.parse("market://details?id=" + this.packageName)
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, " unable to find market app", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Back closes an open drawer first. Otherwise it shows a non-cancelable confirm dialog whose
     * Yes calls closeActivity, and the ad SDK's back handler runs right after the dialog is shown.
     */
    override fun onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawers()
        } else {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("Are you sure you want to exit?")
                .setCancelable(false)
                .setPositiveButton("Yes") { _, _ ->
                    closeActivity()
                }
                .setNegativeButton("No") { dialog, _ ->
                    dialog.cancel()
                }
            val alert: AlertDialog = builder.create()
            alert.show()
            StartAppAd.onBackPressed(this)
        }
    }

}
