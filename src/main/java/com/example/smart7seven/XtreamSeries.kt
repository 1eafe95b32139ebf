/*
 * Data class holding a series' name, optional cover, series id and category id.
 */
package com.example.smart7seven

data class XtreamSeries(
    val name: String,
    val cover: String?,
    val series_id: String,
    val category_id: String
)
