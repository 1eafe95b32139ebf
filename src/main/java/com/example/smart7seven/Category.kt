/*
 * Plain value for one category's id, name and parent id; every field defaults to empty or zero.
 */
package com.example.smart7seven

data class Category(
    val category_id: String = "",
    val category_name: String = "",
    val parent_id: Int = 0
)
