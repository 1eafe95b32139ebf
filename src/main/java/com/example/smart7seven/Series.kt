/*
 * Holds one series as four strings: name, cover, series id and category id.
 */
package com.example.smart7seven

data class Series(
    val name: String,
    val cover: String,
    val seriesId: String,
    val categoryId: String
)
