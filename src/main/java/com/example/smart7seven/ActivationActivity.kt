/*
 * Shows this device's identifier and asks the license check whether the device is active, both
 * each time the screen resumes and on each button press. checkActivation disables the button and
 * runs LicenseManager.checkLicense on a background thread. It then posts back to the UI thread to
 * restore the button and report one of three outcomes in a toast: no result, status "active", or
 * the server's message. The device id is read once in onCreate and reused for every check.
 */
package com.example.smart7seven

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import kotlin.concurrent.thread

class ActivationActivity : FragmentActivity() {

    private lateinit var txtDeviceCode: TextView
    private lateinit var btnRetry: Button
    /**
     * Assigned in onCreate, which always runs before onResume, where checkActivation first reads
     * it.
     */
    private lateinit var deviceId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation)

        txtDeviceCode = findViewById(R.id.txtDeviceCode)
        btnRetry = findViewById(R.id.btnRetry)

        deviceId = DeviceManager.getDeviceId(this)
        txtDeviceCode.text = deviceId

        btnRetry.setOnClickListener {
            checkActivation()
        }
    }

    override fun onResume() {
        super.onResume()
        // Rechecks each time the activity returns to the foreground, so an activation done
        // elsewhere shows up without a tap.
        checkActivation()
    }

    private fun checkActivation() {
        btnRetry.isEnabled = false
        btnRetry.text = "COMPROBANDO..."

        // The license check runs off the main thread, and all view updates wait for runOnUiThread
        // because views may only be touched on the UI thread.
        thread {
            val json = LicenseManager.checkLicense(this, deviceId)

            runOnUiThread {
                btnRetry.isEnabled = true
                btnRetry.text = "COMPROBAR DE NUEVO"

                if (json == null) {
                    Toast.makeText(this, "No se pudo conectar con el servidor.", Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }

                // A reply without a "status" key counts as "inactive" and falls through to the
                // message toast.
                val status = json.optString("status", "inactive")

                if (status == "active") {
                    Toast.makeText(this, "DISPOSITIVO ACTIVADO", Toast.LENGTH_LONG).show()
                    btnRetry.isEnabled = true
                    btnRetry.text = "DISPOSITIVO ACTIVADO"
                    return@runOnUiThread
                }

                // The server may supply its own explanation; otherwise a generic not-activated
                // text is shown.
                val msg = json.optString("message", "El dispositivo no está activado.")
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            }
        }
    }
}
