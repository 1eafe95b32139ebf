/*
 * Holds one channel's name and stream url, with every other field defaulting to an empty string.
 */
package com.example.smart7seven

data class Channel(
    val name: String,
    val url: String,

    val logo: String = "",
    val tvgId: String = "",
    val group: String = "",
    val streamId: String = "",
    val categoryId: String = ""
)
