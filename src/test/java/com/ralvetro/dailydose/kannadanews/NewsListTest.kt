/*
 * Checks the news list MainActivity shows after a chooser card is tapped: its title, names and
 * logos, the search filter and the item taps. Every test starts from launchApp, taps a card, and
 * starts the requested activity with startNext. Rows are read only after a forced layout binds
 * them, and searches wait for the filter's background thread by polling the adapter's item count.
 */
package com.ralvetro.dailydose.kannadanews

import android.graphics.drawable.BitmapDrawable
import android.widget.Filter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.ralvetro.dailydose.kannadanews.adapter.CardPagerAdapter
import com.ralvetro.dailydose.kannadanews.adapter.NewsAdpter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NewsListTest {

    /** From the app's start: taps the chooser card at [position] and opens the list it asks for. */
    private fun openNewsList(position: Int): MainActivity {
        val chooser = launchApp()
        val adapter = chooser.findViewById<ViewPager>(R.id.viewPager).adapter as CardPagerAdapter
        // The card's thumbnail takes the tap as well as its title does.
        adapter.getCardViewAt(position)!!.findViewById<android.view.View>(R.id.thumbnail).performClick()
        return startNext(chooser, MainActivity::class.java)
    }

    private fun MainActivity.shownNames(): List<String> {
        val list = findViewById<RecyclerView>(R.id.recycler_view)
        // Without a measure and a layout the RecyclerView binds no rows. At 1080 by 4000 pixels
        // the list is tall enough that each row read here has a view holder; otherwise
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        return (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.title).text.toString()
        }
    }

    /** Types [query] in the search field and waits for the filter's background thread. */
    private fun MainActivity.search(query: String, expectedCount: Int) {
        // setQuery without submitting fires onQueryTextChange, which hands the text to the
        // adapter's filter.
        findViewById<SearchView>(R.id.search_view).setQuery(query, false)
        val adapter = findViewById<RecyclerView>(R.id.recycler_view).adapter as NewsAdpter
        // This runs up to 200 rounds with 10 ms sleeps, about two seconds. Each round idles the
        // main looper so published results reach the adapter, and the loop returns as soon as the
        // count matches.
        repeat(200) {
            idle()
            if (adapter.itemCount == expectedCount) return
            Thread.sleep(10)
        }
        // Reached only on time-out, so the failure reports the count the filter left.
        assertEquals(expectedCount, adapter.itemCount)
    }

    @Test
    fun eachCardListsItsOutletsWithNamesAndLogos() {
        val newspapers = openNewsList(0)
        assertEquals("Kannada Newspapers", newspapers.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(newspapers.resources.getStringArray(R.array.list_of_kannada_newspaper).toList(),
            newspapers.shownNames())
        // Idled again so the first row's logo load can settle before its drawable is read.
        idle()
        val logo = newspapers.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById<ImageView>(R.id.thumbnail).drawable
        assertTrue("Glide loaded the logo, got $logo", logo is BitmapDrawable)

        val channels = openNewsList(1)
        assertEquals("Kannada News TV", channels.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(channels.resources.getStringArray(R.array.list_of_kannada_news_tv).toList(),
            channels.shownNames())
    }

    @Test
    fun searchNarrowsTheListInAnyCaseAndAnEmptyQueryRestoresIt() {
        val list = openNewsList(0)
        // Matching ignores case: the upper-case query finds one newspaper and "vijay" finds two.
        // An empty query brings back all five in their original order.
        list.search("KARNATAKA", 1)
        assertEquals(listOf("Vijay Karnataka"), list.shownNames())
        list.search("vijay", 2)
        assertEquals(listOf("Vijay Karnataka", "Vijayavani"), list.shownNames())
        list.search("nothing like it", 0)
        list.search("", 5)
        assertEquals(list.resources.getStringArray(R.array.list_of_kannada_newspaper).toList(), list.shownNames())

        // The filter's own thread must leave the shown rows alone; they change when results are published.
        val adapter = list.findViewById<RecyclerView>(R.id.recycler_view).adapter as NewsAdpter
        // performFiltering is protected, so reflection calls it directly on the test thread. The
        // count staying at 5 after "vijay" shows that filtering alone does not change the
        // adapter's rows.
        Filter::class.java.getDeclaredMethod("performFiltering", CharSequence::class.java)
            .apply { isAccessible = true }.invoke(adapter.filter, "vijay")
        assertEquals(5, adapter.itemCount)
    }

    @Test
    fun tappingAnItemOpensItsOwnUrlInAChromeTabAlsoAfterASearch() {
        val list = openNewsList(1)
        val recycler = list.findViewById<RecyclerView>(R.id.recycler_view)
        list.shownNames()
        // Row 1 of the channel list must open its own URL as a custom tab for the package named
        // below.
        recycler.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<android.view.View>(R.id.thumbnail).performClick()
        val tab = shadowOf(list).nextStartedActivity
        assertEquals("com.android.chrome", tab.`package`)
        assertEquals("https://publictv.in", tab.dataString)

        // After the search the only row is at position 0. Its tap must open that outlet's URL, not
        // the URL at position 0 of the full list.
        list.search("news18", 1)
        list.shownNames()
        recycler.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.title).performClick()
        assertEquals("https://kannada.news18.com", shadowOf(list).nextStartedActivity.dataString)
    }
}
