package com.example.smart7seven

/**
 * One start of the player. date is the start time in milliseconds; HistoryItemDateComparator sorts
 * on it, newest first.
 */
data class HistoryItem(

    val title: String,

    val cover: String,

    val url: String,

    val type: String,

    val date: Long
)
