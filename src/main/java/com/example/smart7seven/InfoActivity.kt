/*
 * Shows the installed version and the disclaimer, with a button that closes the screen. Everything
 * is set once in onCreate.
 */
package com.example.smart7seven

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity

class InfoActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_info)

        // The version is the installed package's versionName, so it always matches the build.
        val packageInfo =
            packageManager.getPackageInfo(packageName, 0)

        findViewById<TextView>(R.id.txtVersion)
            .text = "Versión ${packageInfo.versionName}"

        findViewById<TextView>(R.id.txtDisclaimer)
            .text = getString(R.string.disclaimer)

        // Closing returns to whichever screen opened this one.
        findViewById<Button>(R.id.btnClose).setOnClickListener {
            finish()
        }
    }
}
