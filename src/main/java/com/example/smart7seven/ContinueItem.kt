package com.example.smart7seven

/**
 * Watch-progress entry for one title; position and duration are var so progress can change in
 * place.
 */
data class ContinueItem(

    val id: String,

    val title: String,

    val cover: String,

    val url: String,

    val type: String,

    var position: Long,

    var duration: Long
)
