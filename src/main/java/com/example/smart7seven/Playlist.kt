/*
 * Describes one playlist; id defaults to a fresh random UUID, every other optional field to an
 * empty string.
 */
package com.example.smart7seven

import java.util.UUID

data class Playlist(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val type: String,
    val server: String = "",
    val username: String = "",
    val password: String = "",
    val url: String = ""
)
