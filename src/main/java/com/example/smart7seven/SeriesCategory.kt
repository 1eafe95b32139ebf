/*
 * Holds a series category's identifier and display name together.
 */
package com.example.smart7seven

data class SeriesCategory(
    val categoryId: String,
    val categoryName: String
)
