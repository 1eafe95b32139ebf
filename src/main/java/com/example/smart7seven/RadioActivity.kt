/*
 * Radio screen that only inflates activity_radio; no views are wired and no state is kept.
 */
package com.example.smart7seven

import android.os.Bundle

import androidx.fragment.app.FragmentActivity

class RadioActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_radio)
    }
}
