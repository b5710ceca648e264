/*
 * Feeds a ViewPager with card pages built from CardItem values, loading each thumbnail with Glide
 * behind a spinning placeholder. addCardItem grows the data list and a parallel list of card views
 * together, so both stay index-aligned; instantiateItem fills a slot and destroyItem sets it back
 * to null. The first inflated card's elevation becomes the base, and each card's maximum elevation
 * is that base times MAX_ELEVATION_FACTOR. Tapping a page starts MainActivity with the page
 * position as a string extra.
 */
package com.ralvetro.dailydose.kannadanews.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.ralvetro.dailydose.kannadanews.MainActivity
import com.ralvetro.dailydose.kannadanews.R
import com.ralvetro.dailydose.kannadanews.model.CardItem

class CardPagerAdapter(context: Context) : PagerAdapter(), CardAdapter {
    private val mData: MutableList<CardItem>
    /**
     * Same length as mData; holds the CardView of each page currently instantiated and null for
     * the rest.
     */
    private val mViews: MutableList<CardView?>
    private val mContext: Context
    private var mBaseElevation = 0f
    var thumbnail: ImageView? = null
    var title: TextView? = null
    override var MAX_ELEVATION_FACTOR = 8

    override fun getCount(): Int {
        return mData.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(container.context)
            .inflate(R.layout.adapter, container, false)
        bind(mData[position], view)
        val cardView = view.findViewById<CardView>(R.id.cardView)
        // Read from the first inflated card only, and later pages reuse it; for example a base of
        // 2 with factor 8 gives a maximum elevation of 16.
        if (mBaseElevation == 0f) {
            mBaseElevation = cardView.cardElevation
        }
        view.setOnClickListener { startNewsActivity(position) }
        // title and thumbnail are fields that bind overwrites for every page, so these listeners
        // attach to the views of the page just bound.
        title?.setOnClickListener { startNewsActivity(position) }
        thumbnail?.setOnClickListener { startNewsActivity(position) }
        cardView.maxCardElevation = mBaseElevation * MAX_ELEVATION_FACTOR
        // set does not grow the list, so addCardItem must already have been called for this
        // position.
        mViews[position] = cardView
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
        mViews[position] = null
    }

    override fun getCardViewAt(position: Int): CardView? {
        return mViews[position]
    }

    fun addCardItem(item: CardItem) {
        mViews.add(null)
        mData.add(item)
    }

    private fun bind(item: CardItem, view: View) {
        title = view.findViewById<TextView>(R.id.title)
        thumbnail = view.findViewById<ImageView>(R.id.thumbnail)
        title?.text = item.name
        val circularProgressDrawable = CircularProgressDrawable(mContext)
        circularProgressDrawable.strokeWidth = 5F
        circularProgressDrawable.centerRadius = 30F
        circularProgressDrawable.start()
        try {
            Glide.with(mContext).load(item.thumbnail).placeholder(circularProgressDrawable)
                .into(
                    thumbnail!!
                )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * mContext must be an Activity, because the transition call casts it.
     */
    private fun startNewsActivity(position:Int) {
        val intent = Intent(mContext, MainActivity::class.java)
        intent.putExtra("POS", position.toString())
        mContext.startActivity(intent)
        (mContext as Activity).overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left)
    }

    override val baseElevation: Float
        get() = mBaseElevation

    init {
        mData = ArrayList()
        mViews = ArrayList()
        mContext = context
    }
}
