/*
 * Shows the device code and license state, lets the user copy the code or open a plans web page,
 * and gives both buttons a raised look on focus. The license check runs on a background thread,
 * and its result is applied to the views through runOnUiThread, because views may only be touched
 * on the main thread. A null result falls back to the locally counted trial days. Otherwise the
 * returned status, plan and trial_days select one of three states: premium, trial or inactive.
 */
package com.example.smart7seven

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import kotlin.concurrent.thread

class PremiumActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium)

        val txtStatus = findViewById<TextView>(R.id.txtLicenseStatus)
        val txtDevice = findViewById<TextView>(R.id.txtDeviceCode)
        val txtTrial = findViewById<TextView>(R.id.txtTrial)
        val btnWebsite = findViewById<Button>(R.id.btnWebsite)
        val btnCopyDevice = findViewById<Button>(R.id.btnCopyDevice)

        // ⭐⭐⭐ PREMIUM FOCUS + zoom + elevación real
        fun setupPremiumFocus(button: Button) {
            // On focus the button grows by 8% (scale 1.08) and lifts 18 px in Z over 140 ms, and
            // losing focus animates back to scale 1 and 0. Elevation is set at once, not animated.
            button.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    v.animate()
                        .scaleX(1.08f)
                        .scaleY(1.08f)
                        .translationZ(18f)
                        .setDuration(140)
                        .start()
                    v.elevation = 18f
                } else {
                    v.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .translationZ(0f)
                        .setDuration(140)
                        .start()
                    v.elevation = 0f
                }
            }
        }

        setupPremiumFocus(btnCopyDevice)
        setupPremiumFocus(btnWebsite)

        // 🔥 FOCO INICIAL
        btnCopyDevice.post { btnCopyDevice.requestFocus() }

        // 📌 Obtener device id real
        val deviceId = DeviceManager.getDeviceId(this)
        // The same deviceId is reused by the copy button and passed to the license check.
        txtDevice.text = deviceId

        // 📋 Copiar código al portapapeles
        btnCopyDevice.setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // The label only describes the clip; the copied text is deviceId alone.
            val clip = ClipData.newPlainText("Código del dispositivo", deviceId)
            clipboard.setPrimaryClip(clip)

            Toast.makeText(this, "Código copiado", Toast.LENGTH_SHORT).show()
        }

        // 🌐 Ir a la web
        btnWebsite.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://iptv-app.example/planes.php"))
            // If no app handles ACTION_VIEW for this web address, startActivity throws
            // ActivityNotFoundException. It is caught here so a toast appears instead of a crash.
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, "No se pudo abrir el navegador", Toast.LENGTH_LONG).show()
            }
        }

        // ⏳ Consultar licencia real
        txtStatus.text = "🟡 COMPROBANDO LICENCIA..."
        // 0xFFFFC107 exceeds Int.MAX_VALUE, so Kotlin types the literal as Long. toInt() keeps the
        // same 32 bits, giving the negative Int ARGB value that setTextColor expects, with FF as
        // the opaque alpha byte.
        txtStatus.setTextColor(0xFFFFC107.toInt())

        thread {

            // This blocking call runs off the main thread. Inside the thread lambda, this still
            // refers to the activity, because the lambda has no receiver of its own.
            val result = LicenseManager.checkLicense(this, deviceId)

            runOnUiThread {

                // ❌ No hubo conexión con el servidor
                if (result == null) {

                    // For a null result, trial days come from LicenseManager's local count. For
                    // example, 3 gives trial mode with "Quedan 3 días de prueba", while 0 or less
                    // gives the no-connection state.
                    val days = LicenseManager.getRemainingTrialDays(this)

                    if (days > 0) {
                        txtStatus.text = "🟡 MODO PRUEBA"
                        txtStatus.setTextColor(0xFFFFC107.toInt())

                        txtTrial.visibility = View.VISIBLE
                        txtTrial.text = "Quedan $days días de prueba"
                    } else {
                        txtStatus.text = "🔴 SIN CONEXIÓN"
                        txtStatus.setTextColor(0xFFFF4444.toInt())

                        txtTrial.visibility = View.VISIBLE
                        txtTrial.text = "No se pudo conectar con el servidor."
                    }

                    // Returning here lets the compiler treat result as non-null for the JSON reads
                    // below.
                    return@runOnUiThread
                }

                // ✅ Hay conexión: leer JSON real
                val status = result.optString("status", "inactive")
                val plan = result.optString("plan", "free")
                val days = result.optInt("trial_days", 0)

                Log.d("LICENSE", "JSON = $result")
                Log.d("LICENSE", "STATUS = $status")
                Log.d("LICENSE", "PLAN = $plan")
                Log.d("LICENSE", "TRIAL_DAYS = $days")

                // Branch order matters: premium needs both status active and plan premium, and it
                // wins over any trial days. For example, status active with plan free and
                // trial_days 5 shows trial mode, and with trial_days 0 shows inactive.
                when {
                    status == "active" && plan == "premium" -> {
                        txtStatus.text = "🟢 LICENCIA PREMIUM ACTIVA"
                        txtStatus.setTextColor(0xFF00FF88.toInt())

                        // GONE hides the trial line and also frees the space it took in the
                        // layout.
                        txtTrial.visibility = View.GONE
                    }

                    days > 0 -> {
                        txtStatus.text = "🟡 MODO PRUEBA"
                        txtStatus.setTextColor(0xFFFFC107.toInt())

                        txtTrial.visibility = View.VISIBLE
                        txtTrial.text = "Quedan $days días de prueba"
                    }

                    else -> {
                        txtStatus.text = "🔴 LICENCIA INACTIVA"
                        txtStatus.setTextColor(0xFFFF4444.toInt())

                        txtTrial.visibility = View.VISIBLE
                        txtTrial.text = "La prueba ha finalizado"
                    }
                }
            }
        }
    }
}
