/*
 * Shows the continue-watching entries in a five-column grid. It reads the shared in-memory list in
 * ContinueRepository as it is when the screen is created.
 */
package com.example.smart7seven

import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ContinueActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_continue)

        findViewById<TextView>(R.id.txtTitle)
            .text = "CONTINUAR VIENDO"

        val recycler =
            findViewById<RecyclerView>(R.id.recyclerContinue)

        recycler.layoutManager =
            GridLayoutManager(this, 5)

        // The adapter keeps a reference to the same list, and nothing here notifies it of later
        // changes.
        recycler.adapter =
            ContinueAdapter(ContinueRepository.items)
    }
}
