/*
 * Shows a Leanback error screen titled with the app name. setErrorContent adds the sad-cloud
 * image, the message, a translucent background and a dismiss button. It must run while the
 * fragment is attached, because context!! and fragmentManager!! throw when they are null.
 */
package com.example.smart7seven

import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.leanback.app.ErrorSupportFragment

class ErrorFragment : ErrorSupportFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = resources.getString(R.string.app_name)
    }

    internal fun setErrorContent() {
        imageDrawable = ContextCompat.getDrawable(
            context!!,
            androidx.leanback.R.drawable.lb_ic_sad_cloud
        )
        message = resources.getString(R.string.error_fragment_message)
        setDefaultBackground(TRANSLUCENT)

        buttonText = resources.getString(R.string.dismiss_error)
        buttonClickListener = View.OnClickListener {
            // Dismissing only removes this fragment; nothing else is navigated or closed.
            fragmentManager!!.beginTransaction().remove(this@ErrorFragment).commit()
        }
    }

    companion object {
        private val TRANSLUCENT = true
    }
}
