package com.example.smart7seven

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

class TrialWelcomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trial_welcome)

        val btnContinue = findViewById<Button>(R.id.btnContinue)

        // Opens the plans page in an external app. This screen stays open, so Back returns here.
        btnContinue.setOnClickListener {

            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://streaming-service.example/planes.php")
            )

            startActivity(intent)
        }
    }
}
