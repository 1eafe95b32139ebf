/*
 * Holds one movie entry: only the first five fields are required, and the details default to empty
 * strings.
 */
package com.example.smart7seven

data class Movie(
    val name: String,
    val url: String,
    val cover: String,
    val streamId: String,
    val categoryId: String,
    val plot: String = "",
    val year: String = "",
    val rating: String = "",
    val genre: String = "",
    val duration: String = ""
)
