package com.example.smart7seven

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

/**
 * Menú principal de Ajustes.
 *
 * Al tocar un botón se abre su subpantalla correspondiente:
 *
 *  - Listas de contenido  -> PlaylistSettingsActivity
 *  - Reproducción         -> PlaybackSettingsActivity
 *  - Guía EPG             -> EpgSettingsActivity
 *  - Apariencia           -> AppearanceSettingsActivity
 *  - Idioma               -> LanguageSettingsActivity
 *  - Control parental     -> diálogo de PIN en esta misma pantalla
 *  - Premium              -> PremiumActivity
 *  - Acerca de / Info     -> InfoActivity
 */
class SettingsActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val btnPlaylists  = findViewById<Button>(R.id.btnPlaylists)
        val btnPlayback   = findViewById<Button>(R.id.btnPlayback)
        val btnEpg        = findViewById<Button>(R.id.btnEpg)
        val btnAppearance = findViewById<Button>(R.id.btnAppearance)
        val btnLanguage   = findViewById<Button>(R.id.btnLanguage)
        val btnParental   = findViewById<Button>(R.id.btnParentalControl)
        val btnInfo       = findViewById<Button>(R.id.btnInfo)
        val btnPremium    = findViewById<Button>(R.id.btnPremium)

        // ===================== ENFOQUE =====================
        // Aplica el estilo de foco de FocusUtils a cada botón.
        listOf(
            btnPlaylists, btnPlayback, btnEpg, btnAppearance,
            btnLanguage, btnParental, btnInfo, btnPremium
        ).forEach { FocusUtils.apply(it) }

        // ===================== CLICKS =====================
        btnPlaylists.setOnClickListener {
            startActivity(Intent(this, PlaylistSettingsActivity::class.java))
        }

        btnPlayback.setOnClickListener {
            startActivity(Intent(this, PlaybackSettingsActivity::class.java))
        }

        btnEpg.setOnClickListener {
            startActivity(Intent(this, EpgSettingsActivity::class.java))
        }

        btnAppearance.setOnClickListener {
            startActivity(Intent(this, AppearanceSettingsActivity::class.java))
        }

        btnLanguage.setOnClickListener {
            startActivity(Intent(this, LanguageSettingsActivity::class.java))
        }

        // ===================== CONTROL PARENTAL (diálogo inline con PIN) =====================
        btnParental.setOnClickListener {
            openParentalPinDialog()
        }

        btnInfo.setOnClickListener {
            startActivity(Intent(this, InfoActivity::class.java))
        }

        btnPremium.setOnClickListener {
            startActivity(Intent(this, PremiumActivity::class.java))
        }

    }

    // ===================== PIN PARENTAL =====================
    // SharedPreferences "parental_control": la clave "pin" (String)
    // y también "enabled" (Boolean).
    private fun openParentalPinDialog() {
        val prefs = getSharedPreferences("parental_control", Context.MODE_PRIVATE)
        val savedPin = prefs.getString("pin", null)

        // A blank stored PIN counts as no PIN, so the user is asked to create one.
        if (savedPin.isNullOrBlank()) {
            // No hay PIN todavía -> pedir crear uno
            showCreatePinDialog()
        } else {
            // Ya tiene PIN -> verificar antes de permitir cambiarlo o desactivarlo
            showVerifyPinDialog(savedPin)
        }
    }

    /** Crea un EditText de PIN ya configurado: numérico oculto, máximo 4 dígitos. */
    private fun createPinEditText(hintText: String): EditText {
        return EditText(this).apply {
            hint = hintText
            // The numeric password variation hides the digits. LengthFilter(4) only caps the
            // length, so shorter input is still possible and is rejected on save.
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                    android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
            maxLines = 1
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(4))
            textSize = 22f
            // Que el EditText pueda recibir foco también en modo táctil
            isFocusableInTouchMode = true
        }
    }

    private fun showCreatePinDialog() {
        // Layout: 2 EditText apilados dentro de un LinearLayout
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // The horizontal padding is 24dp converted to pixels. The top (8) and bottom (0)
            // values are raw pixels.
            val pad = (24 * resources.displayMetrics.density).toInt()
            setPadding(pad, 8, pad, 0)
        }
        val edtFirst = createPinEditText("Nuevo PIN (4 dígitos)")
        val edtSecond = createPinEditText("Repetir PIN")
        container.addView(edtFirst)
        container.addView(edtSecond)

        val dialog = AlertDialog.Builder(this)
            .setTitle("Control parental")
            .setMessage("Crea un PIN de 4 dígitos.")
            .setView(container)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Guardar", null) // se asigna abajo para poder validar sin cerrar
            .create()

        // AlertDialog buttons only exist once the dialog is shown, so the listener is replaced
        // here. A listener set this way does not dismiss the dialog, which stays open on invalid
        // input.
        dialog.setOnShowListener {
            val btnSave = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            btnSave.setOnClickListener {
                val pin1 = edtFirst.text.toString().trim()
                val pin2 = edtSecond.text.toString().trim()
                when {
                    // Only the first failing rule is reported. A PIN with the wrong length or a
                    // non-digit is flagged before the two entries are compared.
                    pin1.length != 4 || !pin1.all { it.isDigit() } ->
                        edtFirst.error = "El PIN debe tener 4 dígitos"
                    pin1 != pin2 ->
                        edtSecond.error = "Los PIN no coinciden"
                    else -> {
                        // Saving always sets "enabled" to true, including when this dialog was
                        // opened from "Cambiar PIN".
                        getSharedPreferences("parental_control", Context.MODE_PRIVATE)
                            .edit()
                            .putString("pin", pin1)
                            .putBoolean("enabled", true)
                            .apply()
                        Toast.makeText(this, "Control parental activado", Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                    }
                }
            }
        }
        // The dialog is shown before requesting focus so the field is already attached to a
        // window.
        dialog.show()
        // Foco directo en el primer campo
        edtFirst.requestFocus()
    }

    private fun showVerifyPinDialog(currentPin: String) {
        val edtPin = createPinEditText("PIN actual")

        val dialog = AlertDialog.Builder(this)
            .setTitle("Control parental")
            .setMessage("Introduce el PIN actual.")
            .setView(edtPin)
            .setNegativeButton("Cancelar", null)
            .setNeutralButton("Desactivar", null)
            .setPositiveButton("Cambiar PIN", null)
            .create()

        dialog.setOnShowListener {
            // Botón principal: pedir nuevo PIN (reutiliza el diálogo de crear)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // A wrong PIN shows an error and leaves the dialog open for another try.
                if (edtPin.text.toString() != currentPin) {
                    edtPin.error = "PIN incorrecto"
                    return@setOnClickListener
                }
                // The old PIN stays stored until a new one is saved, so cancelling the creation
                // dialog keeps it.
                dialog.dismiss()
                showCreatePinDialog()
            }
            // Botón neutro: desactivar el control parental por completo
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                if (edtPin.text.toString() != currentPin) {
                    edtPin.error = "PIN incorrecto"
                    return@setOnClickListener
                }
                // clear() removes every key in "parental_control", both "pin" and "enabled". The
                // next tap on the button therefore opens the creation dialog.
                getSharedPreferences("parental_control", Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .apply()
                Toast.makeText(this, "Control parental desactivado", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
        }
        dialog.show()
        // Focus is requested after show() so the PIN field is attached before it takes focus.
        edtPin.requestFocus()
    }
}
