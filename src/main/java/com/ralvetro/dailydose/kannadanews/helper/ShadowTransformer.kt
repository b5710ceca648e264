package com.ralvetro.dailydose.kannadanews.helper

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.ralvetro.dailydose.kannadanews.adapter.CardAdapter

/**
 * Raises the card in front to the adapter's base elevation times MAX_ELEVATION_FACTOR and, with
 * scaling on, enlarges it; the other cards sit at the base elevation and normal scale. While
 * swiping, the two cards in view move between these in proportion to the scroll offset.
 */
class ShadowTransformer(mViewPager: ViewPager, private val mAdapter: CardAdapter) :
    ViewPager.OnPageChangeListener, ViewPager.PageTransformer {
    private var mScalingEnabled = false

    init {
        mViewPager.addOnPageChangeListener(this)
    }

    fun enableScaling(enable: Boolean) {
        mScalingEnabled = enable
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val baseElevation = mAdapter.baseElevation
        for (i in 0 until mAdapter.getCount()) {
            // How far each card is in front: 1 for the current card, 0 for a card out of view
            val front = when (i) {
                position -> 1 - positionOffset
                position + 1 -> positionOffset
                else -> 0f
            }
            val cardView = mAdapter.getCardViewAt(i) ?: continue
            cardView.cardElevation =
                baseElevation + baseElevation * (mAdapter.MAX_ELEVATION_FACTOR - 1) * front
            val scale = if (mScalingEnabled) 1 + SCALE_GAIN * front else 1f
            cardView.scaleX = scale
            cardView.scaleY = scale
        }
    }

    override fun onPageSelected(position: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}

    // The cards are shaped in onPageScrolled, where the adapter hands out each CardView.
    override fun transformPage(page: View, position: Float) {}

    companion object {
        private const val SCALE_GAIN = 0.1f
    }
}
