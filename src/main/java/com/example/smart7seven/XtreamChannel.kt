/*
 * Data class whose property names mirror the Xtream keys stream_id, stream_icon and category_id.
 */
package com.example.smart7seven

data class XtreamChannel(
    val name: String,
    val stream_id: Int,
    val stream_icon: String?,
    val category_id: String,
    val container_extension: String? = null
)
