/*
 * Builds the vault app's main screen in code. The screen has three sections (vault, sync and
 * settings) chosen by a bottom bar. Every call to show() discards and rebuilds the whole view
 * tree, then hands root and status to the section builders. A main-thread Runnable and
 * onUserInteraction compare the drawn state with Session.password(), so a session that locked in
 * the background redraws as the locked screen. Buttons pass their work to unlock(), pair(), edit()
 * or activity intents, and the sync button also hands its result back to Session.
 */
package com.talvevex.boveda

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class MainActivity : CoreActivity() {
    /**
     * Index of the visible section: 0 is the vault, 1 is sync, and any other value is settings;
     * the bottom bar only sets 0, 1 or 2.
     */
    private var section = 0
    /**
     * Records whether the last show() drew unlocked content, so the watchers know when that
     * content is out of date.
     */
    private var showingUnlocked = false
    private val sessionWatch = Handler(Looper.getMainLooper())
    /**
     * Checks once per second whether an unlocked screen is still shown after the session lost its
     * password, and redraws if so; it always reposts itself until removed.
     */
    private val checkSession = object : Runnable {
        override fun run() {
            if (showingUnlocked && Session.password() == null) show()
            sessionWatch.postDelayed(this, 1_000)
        }
    }
    private val ink = Color.rgb(29, 43, 52)
    private val muted = Color.rgb(103, 119, 128)
    private val accent = Color.rgb(24, 104, 99)
    private val paper = Color.rgb(245, 247, 246)

    /**
     * Removing before posting keeps a single polling loop even if onResume runs twice without an
     * onPause between them.
     */
    override fun onResume() { super.onResume(); sessionWatch.removeCallbacks(checkSession); sessionWatch.post(checkSession) }
    override fun onPause() { sessionWatch.removeCallbacks(checkSession); super.onPause() }
    /**
     * Rechecks on every touch or key, so a stale unlocked screen is replaced before the
     * interaction acts on it.
     */
    override fun onUserInteraction() { super.onUserInteraction(); if (showingUnlocked && Session.password() == null) show() }

    /**
     * Converts dp to pixels by truncation: 20 dp at density 2.625 gives 52.5, stored as 52.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    private fun shape(color: Int, radius: Int = 20) = GradientDrawable().apply { setColor(color); cornerRadius = dp(radius).toFloat() }
    private fun text(value: String, size: Float = 16f, color: Int = ink, bold: Boolean = false) = TextView(this).apply {
        text = value; textSize = size; setTextColor(color); if (bold) typeface = Typeface.create("sans-serif", Typeface.BOLD); setPadding(0, dp(6), 0, dp(6))
    }
    private fun space(box: LinearLayout, height: Int = 16) {
        box.addView(View(this), LinearLayout.LayoutParams(1, dp(height)))
    }

    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Adds a padded, rounded column to box and returns that column, so callers chain .also to put
     * action buttons inside the card.
     */
    private fun card(box: LinearLayout, tint: Int = Color.WHITE): LinearLayout {
        val inner = column().apply { background = shape(tint); setPadding(dp(20), dp(18), dp(20), dp(18)) }
        box.addView(inner, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(14) })
        return inner
    }

    /**
     * Primary buttons are filled with the accent colour and have white text; the others have a
     * pale fill and accent text.
     */
    private fun action(box: LinearLayout, label: String, primary: Boolean = false, work: () -> Unit) {
        box.addView(Button(this).apply {
            text = label; isAllCaps = false; textSize = 15f
            setTextColor(if (primary) Color.WHITE else accent)
            background = shape(if (primary) accent else Color.rgb(231, 240, 237), 14)
            setOnClickListener { work() }
        }, LinearLayout.LayoutParams(MATCH_PARENT, dp(52)).apply { topMargin = dp(10) })
    }

    /**
     * Rebuilds from scratch using the current session state; root and status must be assigned
     * before the section builder runs, because each builder appends to root.
     */
    override fun show() {
        val unlocked = Session.password() != null
        showingUnlocked = unlocked
        val shellView = column().apply { setBackgroundColor(paper) }
        window.statusBarColor = paper
        window.navigationBarColor = Color.WHITE
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        val scroll = ScrollView(this).apply { isFillViewport = true }
        root = column().apply { setPadding(dp(24), dp(22), dp(24), dp(24)) }
        scroll.addView(root)
        // Height 0 with weight 1 lets the scroll area take all the space the bottom bar leaves.
        shellView.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        root.addView(text("NORTELAB  /  BÓVEDA", 12f, accent, true))
        root.addView(text(when (section) {
            0 -> "Tus cuentas, contigo."
            1 -> "Siempre a mano."
            else -> "A tu manera."
        }, 30f, ink, true))
        status = text(if (unlocked) "Bóveda abierta · bloqueo tras 5 minutos" else "Bóveda bloqueada · contenido cifrado", 13f, muted)
        root.addView(status); space(root)
        when (section) {
            0 -> vault(unlocked)
            1 -> sync()
            else -> settings(unlocked)
        }
        shellView.addView(LinearLayout(this).apply {
            setPadding(dp(12), dp(8), dp(12), dp(12)); setBackgroundColor(Color.WHITE)
            listOf("Bóveda", "Sincronización", "Ajustes").forEachIndexed { index, label ->
                addView(Button(this@MainActivity).apply {
                    text = label; isAllCaps = false; textSize = 12f
                    setTextColor(if (section == index) accent else muted)
                    background = shape(if (section == index) Color.rgb(231, 240, 237) else Color.WHITE, 14)
                    // Changing the section redraws the whole screen, including this bar with the
                    // new highlight.
                    setOnClickListener { section = index; show() }
                }, LinearLayout.LayoutParams(0, dp(52), 1f))
            }
        })
        setContentView(shellView)
    }

    /**
     * When locked, this shows only unlock and pairing cards and returns early, so no entry data is
     * read.
     */
    private fun vault(unlocked: Boolean) {
        if (!unlocked) {
            card(root, ink).apply {
                addView(text("B", 48f, Color.rgb(170, 219, 201), true))
                addView(text("Un espacio privado\npara tu vida digital.", 26f, Color.WHITE, true))
                addView(text("Desbloquea para consultar tus cuentas. Tus contraseñas no aparecen en esta pantalla.", 15f, Color.rgb(200, 215, 219)))
            }.also { action(it, "Crear / desbloquear", true) { unlock() } }
            card(root).apply {
                addView(text("¿Ya usas Bóveda en tu PC?", 18f, ink, true))
                addView(text("Vincula primero el móvil y utiliza la misma contraseña maestra del ordenador.", 14f, muted))
            }.also { action(it, "Vincular con el ordenador", false) { pair() } }
            return
        }
        // A missing document or missing "entries" array gives a count of 0, which leads to the
        // first-use empty card.
        val entries = Session.doc?.optJSONArray("entries")
        val count = entries?.length() ?: 0
        card(root, Color.rgb(231, 240, 237)).apply {
            addView(text("$count cuentas guardadas", 23f, accent, true))
            addView(text("Encuentra, consulta y edita tus credenciales.", 14f, muted))
        }.also { action(it, "Nueva credencial", true) { edit(null) } }
        val search = EditText(this).apply {
            hint = "Buscar por nombre, usuario o web"
            isSingleLine = true
            textSize = 14f
            setPadding(dp(16), dp(12), dp(16), dp(12))
            background = shape(Color.WHITE, 14)
            // Keeps the system autofill from offering to fill the vault's own search box.
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        }
        root.addView(search, LinearLayout.LayoutParams(MATCH_PARENT, dp(56)))
        space(root)
        val list = column()
        root.addView(list)
        // Redraws the list for one query; it is called on every text change and once with an empty
        // query.
        fun render(query: String) {
            list.removeAllViews()
            var shown = 0
            for (i in 0 until count) {
                // Elements that are not objects are skipped, so shown can be lower than count even
                // with a blank query.
                val entry = entries?.optJSONObject(i) ?: continue
                // Case-insensitive substring match on title, username or url: "mail" matches the
                // title "Gmail"; a blank query keeps every entry.
                if (query.isNotBlank() && listOf("title", "username", "url").none { entry.optString(it).contains(query, true) }) continue
                shown++
                val item = card(list)
                val row = LinearLayout(this@MainActivity).apply { gravity = Gravity.CENTER_VERTICAL }
                // A blank title becomes "Cuenta sin nombre", so the avatar letter is "C" instead
                // of an empty string.
                val title = entry.optString("title").ifBlank { "Cuenta sin nombre" }
                row.addView(text(title.take(1).uppercase(), 20f, accent, true).apply {
                    gravity = Gravity.CENTER
                    background = shape(Color.rgb(231, 240, 237), 14)
                }, LinearLayout.LayoutParams(dp(48), dp(48)).apply { marginEnd = dp(14) })
                row.addView(column().apply {
                    addView(text(title, 18f, ink, true))
                    addView(text(entry.optString("username").ifBlank { "Sin usuario" }, 14f, muted))
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                row.addView(text("›", 26f, muted))
                item.addView(row)
                if (entry.optString("url").isNotBlank()) item.addView(text(entry.optString("url"), 12f, accent).apply {
                    setPadding(dp(62), dp(4), 0, 0)
                })
                // The whole card is focusable and clickable, and opens the editor with this JSON
                // entry.
                item.contentDescription = "Editar ${entry.optString("title")}"
                item.isFocusable = true
                item.setOnClickListener { edit(entry) }
            }
            // Tells an empty vault (count 0) apart from a search with no matches.
            if (shown == 0) card(list).apply {
                addView(text(if (count == 0) "Tu bóveda empieza aquí" else "Sin coincidencias", 20f, ink, true))
                addView(text(if (count == 0) "Añade tu primera cuenta con Nueva credencial." else "Prueba otro nombre, usuario o dirección.", 14f, muted))
            }
        }
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = render(s?.toString().orEmpty())
            override fun afterTextChanged(s: Editable?) = Unit
        })
        render("")
        // Guardados pendientes de revisar: ficheros save-<uuid>.json en el directorio de la app.
        val pendingRevisions = store.context.filesDir.listFiles().orEmpty()
            .filter { it.name.matches(Regex("save-[a-f0-9-]{36}\\.json")) }
        // The regex allows exactly 36 hex or hyphen characters after the 5-character "save-"
        // prefix, so substring(5, 41) extracts exactly that id; each matching file gets its own
        // button, in the order listFiles returns them.
        for (pending in pendingRevisions) action(root, "Revisar contraseña pendiente", false) {
            startActivity(
                Intent(this, AuthActivity::class.java)
                    .putExtra("saveId", pending.name.substring(5, 41))
            )
        }
    }

    private fun sync() {
        card(root).apply {
            addView(text("Móvil y ordenador", 23f, ink, true))
            addView(text("Vincula tus dispositivos con el código de Bóveda de Windows. Las claves se descifran con tu contraseña maestra.", 15f, muted))
        }.also {
            action(it, "Vincular con el ordenador", true) { pair() }
            // The generation is read before the password and the sync, and all three go to
            // refreshIfCurrent; the session is only refreshed when both the sync result and the
            // password are non-null.
            action(it, "Sincronizar ahora", false) {
                run {
                    val generation = Session.generation()
                    val password = Session.password()
                    val updated = VaultSync.sync(this, password)
                    if (updated != null && password != null) Session.refreshIfCurrent(password, updated, generation)
                    "Sincronización terminada. Desbloquea para combinar los cambios si está bloqueada."
                }
            }
        }
        root.addView(text("Android decide cuándo ejecutar la sincronización en segundo plano. También puedes iniciarla aquí.", 14f, muted))
    }

    private fun settings(unlocked: Boolean) {
        card(root).apply {
            addView(text("Autorrellenado", 22f, ink, true))
            addView(text("Bóveda propone tus cuentas en aplicaciones y navegadores compatibles. Cada relleno requiere desbloqueo y confirmación del destino.", 14f, muted))
        }.also {
        action(it, "Activar autorrellenado de Android", true) {
            // The package URI names this app as the autofill service to select in the system
            // settings screen.
            startActivity(Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE).setData(Uri.parse("package:$packageName")))
        }
        // The runtime notification permission only exists from API 33, so the button is left out
        // on older versions; 55 is the request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) action(it, "Permitir avisos de guardado", false) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 55)
        }
        }
        // Locking then calling show() redraws at once in the locked state, without waiting for the
        // next one-second check.
        card(root).apply {
            addView(text("Privacidad", 22f, ink, true))
            addView(text("Bloqueo automático tras 5 minutos y al apagar la pantalla. La aplicación protege su contenido frente a capturas.", 14f, muted))
        }.also { action(it, if (unlocked) "Bloquear ahora" else "Desbloquear Bóveda", false) { if (unlocked) { Session.lock(); show() } else unlock() } }
    }
}
