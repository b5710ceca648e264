package com.ralvetro.dailydose.kannadanews.constants

/**
 * What a notification launch carries: the extra keys, and the values KNewsChooserActivity read
 * from them.
 */
object Config {
    const val const_title = "title"
    const val const_content = "content"
    const val const_imageUrl = "imageUrl"
    const val const_linkUrl = "linkUrl"
    const val const_flag = "flag"

    var title: String? = null
    var content: String? = null
    var linkUrl: String = ""
    // "1" shows the info dialog, "2" the promo dialog
    var flag: String? = null
}
