/*
 * After a 5-second delay, the license is checked on a background thread and the user is routed. A
 * null result goes to activation. A registered user goes to the welcome screen. An active license
 * or a valid trial goes to MainActivity, and anything else goes to activation. The splash finishes
 * in every case.
 */
package com.example.smart7seven

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import kotlin.concurrent.thread

class SplashActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        Handler(Looper.getMainLooper()).postDelayed({

            val deviceId = DeviceManager.getDeviceId(this)

            thread {

                val result = LicenseManager.checkLicense(this, deviceId)

                // The routing decisions and startActivity calls have to run on the main thread.
                runOnUiThread {

                    if (result == null) {
                        startActivity(Intent(this, ActivationActivity::class.java))
                        finish()
                        return@runOnUiThread
                    }

                    // A missing status defaults to "inactive" and so falls through to the trial
                    // check. A missing flag counts as not registered.
                    val status = result.optString("status", "inactive")
                    val registered = result.optBoolean("registered", false)

                    // 🔥 1) USUARIO REGISTRADO
                    if (registered) {

                        startActivity(
                            Intent(
                                this,
                                TrialWelcomeActivity::class.java
                            )
                        )

                        finish()
                        return@runOnUiThread
                    }

                    // 🔵 2) LICENCIA ACTIVA
                    if (status == "active") {

                        startActivity(Intent(this, MainActivity::class.java))

                    } else {

                        // 🟡 3) TRIAL
                        if (LicenseManager.isTrialValid(result)) {

                            startActivity(Intent(this, MainActivity::class.java))

                        } else {

                            // 🔴 4) TRIAL EXPIRADO
                            startActivity(Intent(this, ActivationActivity::class.java))
                        }
                    }

                    finish()

                }

            }

        }, 5000)

    }
}
