/*
 * Holds one right-menu entry: an icon as an Int and a title.
 */
package com.example.smart7seven

data class RightMenuItem(
    val icon: Int,
    val title: String
)
