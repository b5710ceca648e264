package com.ralvetro.dailydose.kannadanews.model

/**
 * One chooser card: its title and the URL of its background image.
 */
class CardItem(var name: String?, var thumbnail: String?)
