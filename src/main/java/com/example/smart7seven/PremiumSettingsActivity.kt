/*
 * Reuses the premium layout to show the device code and a fixed premium-active status, with a
 * single button that opens the website in a browser. No license check is made here. A missing
 * browser is caught and reported with a toast.
 */
package com.example.smart7seven

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

class PremiumSettingsActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium)

        val txtDeviceCode = findViewById<TextView>(R.id.txtDeviceCode)
        val txtLicenseStatus = findViewById<TextView>(R.id.txtLicenseStatus)
        val btnWebsite = findViewById<Button>(R.id.btnWebsite)

        txtDeviceCode.text = DeviceManager.getDeviceId(this)
        txtLicenseStatus.text = "🟢 Premium Activa"

        btnWebsite.setOnClickListener {
            // Unlike PremiumActivity, this opens the site's home page instead of the plans page.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.iptv-app.example/"))
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, "No se pudo abrir el navegador", Toast.LENGTH_LONG).show()
            }
        }

        FocusUtils.apply(btnWebsite)
    }
}
