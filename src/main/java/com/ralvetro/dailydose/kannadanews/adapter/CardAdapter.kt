/*
 * Contract for card pagers: card lookup by position, page count, base elevation and an elevation
 * factor.
 */
package com.ralvetro.dailydose.kannadanews.adapter

import androidx.cardview.widget.CardView

interface CardAdapter {
    val baseElevation: Float
    fun getCardViewAt(position:Int):CardView?
    fun getCount():Int
    var MAX_ELEVATION_FACTOR: Int
}
