package com.ralvetro.dailydose.kannadanews

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralvetro.dailydose.kannadanews.adapter.NewsAdpter
import com.ralvetro.dailydose.kannadanews.model.NewsItem

/**
 * Lists the outlets of the chooser card at "POS": 0 the Kannada newspapers, 1 the Kannada news TV
 * channels. The search field in the toolbar filters the list by name.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var mNewsAdapter: NewsAdpter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val pos = intent.getStringExtra("POS")!!.toInt()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = resources.getStringArray(R.array.kannada_chooser)[pos]
        setSupportActionBar(toolbar)

        mNewsAdapter = NewsAdpter(this, prepareNewsList(pos), pos)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = mNewsAdapter

        findViewById<SearchView>(R.id.search_view).setOnQueryTextListener(object :
            SearchView.OnQueryTextListener {
            // Typing has already filtered the list by the submitted text
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                mNewsAdapter.filter.filter(newText)
                return true
            }
        })
    }

    /**
     * Names and logos are paired by index, in the order of the URL array NewsAdpter opens.
     */
    private fun prepareNewsList(pos: Int): List<NewsItem> {
        val names = resources.getStringArray(
            if (pos == 0) R.array.list_of_kannada_newspaper else R.array.list_of_kannada_news_tv
        )
        val logos = resources.getStringArray(
            if (pos == 0) R.array.list_of_kannada_newspaper_logo else R.array.list_of_kannada_news_tv_logo
        )
        return names.indices.map { NewsItem(names[it], logos[it]) }
    }
}
