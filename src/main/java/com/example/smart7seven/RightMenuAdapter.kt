/*
 * Builds one row from the item_right_menu layout for each RightMenuItem in the given list. The
 * holder keeps only the inflated view, and the row count follows the list's size.
 */
package com.example.smart7seven

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class RightMenuAdapter(
    private val items: List<RightMenuItem>
) : RecyclerView.Adapter<RightMenuAdapter.ViewHolder>() {

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_right_menu, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    }

    override fun getItemCount() = items.size
}
