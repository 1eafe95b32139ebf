package com.example.smart7seven

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class TrialWelcomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trial_welcome)

        val btnContinue = findViewById<Button>(R.id.btnContinue)

        // Opens the plans page in an external app. This screen stays open, so Back returns here.
        // Without an app for web links, a message shows instead.
        btnContinue.setOnClickListener {

            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://streaming-service.example/planes.php")
            )

            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, "No se pudo abrir el navegador", Toast.LENGTH_LONG).show()
            }
        }
    }
}
