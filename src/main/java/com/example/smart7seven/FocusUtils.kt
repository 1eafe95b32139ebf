/*
 * Holds one stateless helper that gives a view a focus effect. Applying it again replaces the
 * earlier listener, since a view keeps only one focus listener.
 */
package com.example.smart7seven

import android.view.View

object FocusUtils {

    /**
     * D-pad focus zoom: a focused view grows to 106% over 150 ms and is raised to elevation 16.
     * Only the focus listener is set, so click listeners stay as they are.
     */
    fun apply(view: View) {
        view.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.animate()
                    .scaleX(1.06f)
                    .scaleY(1.06f)
                    .setDuration(150)
                    .start()
                v.elevation = 16f
            } else {
                // Losing focus animates back to normal size and drops the elevation, so only the
                // focused view stands out.
                v.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(150)
                    .start()
                v.elevation = 0f
            }
        }
    }
}
