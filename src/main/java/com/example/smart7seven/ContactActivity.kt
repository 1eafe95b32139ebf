/*
 * Contact screen with two buttons. One opens a web page through an ACTION_VIEW intent; the other
 * starts an email through a mailto intent or, when no app can handle it, copies the address to the
 * clipboard. Both buttons get a scale-and-elevation focus effect for remote-control navigation,
 * and focus starts on the web button.
 */
package com.example.smart7seven

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.FragmentActivity

class ContactActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_contact)

        val btnWeb = findViewById<Button>(R.id.btnWeb)
        val btnEmail = findViewById<Button>(R.id.btnEmail)

        setupFocusEffect(btnWeb)
        setupFocusEffect(btnEmail)

        // =========================
        // WEB
        // =========================

        btnWeb.setOnClickListener {

            val url = "https://www.tvapp.example"

            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(url)
            )

            // startActivity throws when no app can open the URL; the catch shows a toast instead
            // of crashing the screen.
            try {
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(
                    this,
                    "No se pudo abrir el navegador",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        // =========================
        // EMAIL
        // =========================

        btnEmail.setOnClickListener {

            val email = "contacto@tvapp.example"

            // ACTION_SENDTO with a mailto: URI limits matching apps to ones that handle email
            // addresses.
            val intent = Intent(Intent.ACTION_SENDTO).apply {

                data = Uri.parse("mailto:$email")

                putExtra(
                    Intent.EXTRA_SUBJECT,
                    "Contacto SMART7SEVEN"
                )
            }

            // The intent is resolved before launch, so the fallback path is chosen without relying
            // on an exception.
            val canOpenEmail = intent.resolveActivity(packageManager) != null

            if (canOpenEmail) {
                startActivity(intent)
            } else {

                // Without an email app, the user still gets the address through the clipboard and
                // sees it in the toast.
                val clipboard =
                    getSystemService(CLIPBOARD_SERVICE) as ClipboardManager

                val clip = ClipData.newPlainText(
                    "Correo SMART7SEVEN",
                    email
                )

                clipboard.setPrimaryClip(clip)

                Toast.makeText(
                    this,
                    "Correo copiado: $email",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        // Gives remote-control users a starting point, which also triggers the focus effect right
        // away.
        btnWeb.requestFocus()
    }

    /**
     * Replaces any earlier focus listener on the view. On focus, the view scales to 106% over 150
     * ms and rises to elevation 16; on losing focus, both go back to normal.
     */
    private fun setupFocusEffect(view: View) {

        view.setOnFocusChangeListener { v, hasFocus ->

            if (hasFocus) {

                v.animate()
                    .scaleX(1.06f)
                    .scaleY(1.06f)
                    .setDuration(150)
                    .start()

                v.elevation = 16f

            } else {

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
