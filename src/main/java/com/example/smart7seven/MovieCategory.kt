/*
 * Pairs a movie category id with its display name.
 */
package com.example.smart7seven

data class MovieCategory(
    val categoryId: String,
    val categoryName: String
)
