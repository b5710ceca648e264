package com.ralvetro.dailydose.kannadanews.model

/**
 * One newspaper or news channel: its name and the URL of its logo.
 */
class NewsItem(var name: String?, var background: String?)
