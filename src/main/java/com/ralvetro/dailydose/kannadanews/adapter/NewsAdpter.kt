/*
 * Shows news items in a RecyclerView, each with a title and a Glide-loaded background image, and
 * lets a search query narrow the list by name. Tapping an item looks up its index in the full
 * list, picks a URL from one of two resource arrays chosen by mPos, and opens it in a Chrome
 * custom tab. The filter always searches the full list and swaps its result into newsList, which
 * drives binding and the item count.
 */
package com.ralvetro.dailydose.kannadanews.adapter

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ralvetro.dailydose.kannadanews.R
import com.ralvetro.dailydose.kannadanews.model.NewsItem
import java.util.Locale

class NewsAdpter(var mContext: Context, mList: List<NewsItem>, mPos: Int) : RecyclerView.Adapter<NewsAdpter.NewsItemViewHolder>(),Filterable {
    private var newsList: List<NewsItem> = mList
    /**
     * 0 selects the newspaper URL array and 1 the TV URL array; with any other value, taps open
     * nothing.
     */
    private var newsPos: Int = mPos
    // Full unfiltered list, used to restore and search when filtering
    private var filterList: List<NewsItem> = mList

    class NewsItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var title: TextView = view.findViewById(R.id.title)
        var thumbnail: ImageView = view.findViewById(R.id.thumbnail)
        var play: ImageView? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsItemViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.card_view, parent, false)
        return NewsItemViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: NewsItemViewHolder, _pos: Int) {
        // Indexes the filtered list, while the click handlers below map the item back to its index
        // in the full list.
        val newsItem = newsList[_pos]
        holder.title.text = newsItem.name
        Glide.with(mContext)
            .load(newsItem.background)
            .into(holder.thumbnail)
        // The URL is taken from a resource array by the item's position in the full list, so the
        // array order must match the order of items in mList.
        holder.thumbnail.setOnClickListener { startIntentActivity(filterList.indexOf(newsItem)) }
        holder.title.setOnClickListener { startIntentActivity(filterList.indexOf(newsItem)) }
    }

    override fun getItemCount(): Int {
        return newsList.size
    }

    private fun startIntentActivity(_pos: Int) {
        val resources = mContext.resources
        val _url:String
        if (newsPos == 0) {
            _url = resources.getStringArray(R.array.list_of_kannada_newspaper_url)[_pos]
            openUrlinChromeView(_url)
        } else if (newsPos == 1) {
            _url = resources.getStringArray(R.array.list_of_kannada_news_tv_url)[_pos]
            openUrlinChromeView(_url)
        }
    }

    private fun openUrlinChromeView(_url: String) {
        val builder = CustomTabsIntent.Builder()
        builder.setShowTitle(true)
        builder.setToolbarColor(ContextCompat.getColor(mContext, R.color.colorPrimary))
        builder.setSecondaryToolbarColor(ContextCompat.getColor(mContext, R.color.colorPrimaryDark))
        builder.addDefaultShareMenuItem()
        builder.enableUrlBarHiding()
        val customTabsIntent = builder.build()
        // Setting the package restricts the intent to Chrome, so launchUrl needs that app
        // installed.
        customTabsIntent.intent.setPackage("com.android.chrome")
        customTabsIntent.launchUrl(mContext, Uri.parse(_url))
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults? {
                val charString = constraint.toString()
                val filterList = ArrayList<NewsItem>()
                // An empty query restores every item; otherwise rows whose name contains the
                // query, compared in lower case under Locale.ROOT, are kept in their original
                // order, so a query of Tv keeps an item named News TV.
                if(charString.isEmpty()) {
                    filterList.addAll(this@NewsAdpter.filterList)
                }else {
                    for (row:NewsItem in this@NewsAdpter.filterList) {
                        // Every item must have a non-null name, or this throws.
                        if (row.name!!.toLowerCase(Locale.ROOT).contains(
                                charString.toLowerCase(
                                    Locale.ROOT
                                ))) {
                            filterList.add(row)
                        }
                    }
                }
                val filterResults = FilterResults()
                filterResults.values = filterList
                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, filterResults: FilterResults?) {
                // Filter runs performFiltering off the main thread and publishResults on it, so
                // newsList is replaced here just before the full refresh.
                newsList = filterResults?.values as ArrayList<NewsItem>
                notifyDataSetChanged()
            }
        }
    }

}
