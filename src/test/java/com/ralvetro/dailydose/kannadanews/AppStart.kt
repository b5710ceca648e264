package com.ralvetro.dailydose.kannadanews

import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.ralvetro.dailydose.kannadanews.adapter.CardPagerAdapter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric (README: mvn -q test -Dtest=AppStart) and prints what its
 * first screen shows. Not one of the tests: its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = launchApp()
        println("Started ${activity.javaClass.simpleName}")
        println("Toolbar: ${activity.findViewById<Toolbar>(R.id.toolbar_main).title}")
        val cards = activity.findViewById<ViewPager>(R.id.viewPager).adapter as CardPagerAdapter
        for (i in 0 until cards.count) {
            println("Card ${i + 1}: ${cards.getCardViewAt(i)!!.findViewById<TextView>(R.id.title).text}")
        }
        val menu = activity.findViewById<NavigationView>(R.id.nav_view_main).menu
        println("Drawer: " + (0 until menu.size()).joinToString(" | ") { menu.getItem(it).title })
    }
}
