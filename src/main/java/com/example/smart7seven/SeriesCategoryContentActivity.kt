/*
 * Shows the series of one category in a five-column grid. It reads the category id and name from
 * the launching intent, titles the screen with the upper-cased name or SERIES, and keeps only
 * SeriesRepository.series entries whose categoryId matches exactly.
 */
package com.example.smart7seven

import android.os.Bundle
import android.util.Log
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SeriesCategoryContentActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series_content)

        val categoryId = intent.getStringExtra("category_id").orEmpty()
        val categoryName = intent.getStringExtra("category_name") ?: "SERIES"

        findViewById<TextView>(R.id.txtTitle).text = categoryName.uppercase()

        val recycler = findViewById<RecyclerView>(R.id.recyclerSeries)
        recycler.layoutManager = GridLayoutManager(this, 5)

        val filteredSeries = SeriesRepository.series.filter { it.categoryId == categoryId }

        Log.d(
            "SERIES_CATEGORY",
            "Categoria=$categoryId Series=${filteredSeries.size}"
        )

        // The adapter gets no callbacks, so focus and clicks only animate, and left or right
        // presses at the grid edges are consumed without effect.
        recycler.adapter = SeriesAdapter(filteredSeries)
    }
}
