package com.talvevex.boveda

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.Executors

/**
 * MainActivity's base: the vault store, the status line, and the dialogs that unlock, link and
 * edit. Slow work goes through run, one block at a time off the UI thread.
 */
abstract class CoreActivity : Activity() {
    protected lateinit var root: LinearLayout
    protected lateinit var status: TextView
    protected lateinit var store: VaultStore
    private val io = Executors.newSingleThreadExecutor()

    /**
     * FLAG_SECURE keeps this window out of screenshots, as in AuthActivity.
     */
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        store = VaultStore(this)
        show()
    }

    /**
     * Shuts the executor down, as AuthActivity does; work already queued still finishes.
     */
    override fun onDestroy() { io.shutdown(); super.onDestroy() }

    abstract fun show()

    /**
     * Runs work off the UI thread, then rebuilds the screen and shows the message it returned, or
     * the error's.
     */
    protected fun run(work: () -> String) {
        io.execute {
            val message = try { work() } catch (error: Exception) { error.message ?: error.toString() }
            runOnUiThread { show(); status.text = message }
        }
    }

    /**
     * A dialog with one field per label. Autofill is turned off for every field, so no autofill
     * service fills or saves the master password or the vault's own entries.
     */
    private fun form(title: String, labels: List<String>, values: List<String>, secret: Int, done: (List<String>) -> Unit) {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 16, 48, 0) }
        val fields = labels.mapIndexed { index, label ->
            EditText(this).apply {
                hint = label; setText(values[index]); isSingleLine = true
                importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
                if (index == secret) inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                box.addView(this)
            }
        }
        AlertDialog.Builder(this).setTitle(title).setView(box)
            .setPositiveButton("Aceptar") { _, _ -> done(fields.map { it.text.toString() }) }
            .setNegativeButton("Cancelar", null).show()
    }

    /**
     * With no vault.json a new empty vault is created and opened. The generation is read before the
     * slow key work, so a lock meanwhile makes the unlock fail. Sync errors are ignored so the local
     * copy is used.
     */
    fun unlock() = form("Desbloquear Bóveda", listOf("Contraseña maestra"), listOf(""), 0) { (entered) ->
        val generation = Session.generation()
        run {
            try {
                synchronized(VaultStore.LOCK) {
                    val committed = store.read("vault.json")
                    val vault = if (committed != null) VaultCrypto.open(committed.getJSONObject("envelope"), entered)
                    else JSONObject().put("model", "pluma-vault-1").put("entries", JSONArray()).also { store.save(it, entered) }
                    if (!Session.unlockIfCurrent(entered, vault, generation)) throw Exception()
                }
            } catch (error: Exception) {
                throw Exception("No se pudo desbloquear. Revisa tu contraseña.")
            }
            try {
                VaultSync.sync(this, entered)?.let { Session.refreshIfCurrent(entered, it, generation) }
            } catch (ignored: Exception) {
            }
            "Bóveda abierta · bloqueo tras 5 minutos"
        }
    }

    fun pair() = form("Vincular con el ordenador", listOf("Servidor", "Código de vinculación"), listOf(VaultSync.DEFAULT_SERVER, ""), -1) { (server, token) ->
        run {
            VaultSync.configure(this, server, token)
            "Vinculado con el ordenador. Desbloquea con tu contraseña maestra."
        }
    }

    /**
     * Saves into the stored vault, decrypted again under the lock so changes saved since unlock are
     * kept. The entry with the same id is replaced; a new one gets a fresh id.
     */
    fun edit(entry: JSONObject?) {
        val keys = listOf("title", "username", "password", "url")
        form(if (entry == null) "Nueva credencial" else "Editar credencial", listOf("Nombre", "Usuario", "Contraseña", "Web"),
            keys.map { entry?.optString(it).orEmpty() }, 2) { values ->
            val generation = Session.generation()
            val password = Session.password()
            run {
                synchronized(VaultStore.LOCK) {
                    if (password == null || generation != Session.generation()) throw Exception("La sesión se bloqueó; no se guardó nada.")
                    val vault = VaultCrypto.open(store.read("vault.json").getJSONObject("envelope"), password)
                    val entries = vault.getJSONArray("entries")
                    val id = entry?.optString("id").orEmpty()
                    val target = (0 until entries.length()).map { entries.getJSONObject(it) }.firstOrNull { id.isNotEmpty() && it.optString("id") == id }
                        ?: JSONObject().put("id", UUID.randomUUID().toString()).also { entries.put(it) }
                    keys.forEachIndexed { index, key -> target.put(key, values[index]) }
                    store.save(vault, password)
                    Session.refreshIfCurrent(password, vault, generation)
                }
                "Credencial guardada"
            }
        }
    }
}
