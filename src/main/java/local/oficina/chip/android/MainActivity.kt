package local.oficina.chip.android

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import java.util.UUID

/** Arranque: pone en marcha el modo Wi-Fi local, muestra el directorio y los mensajes. */
class MainActivity : Activity() {
    lateinit var red: RedLocal
    private lateinit var filas: ArrayAdapter<String>
    private var ids = listOf<String>()

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setContentView(R.layout.activity_main)
        setTitle(R.string.main_activity_title)
        val lista = findViewById<ListView>(android.R.id.list)!!
        val texto = findViewById<EditText>(android.R.id.edit)!!
        val recibidos = findViewById<TextView>(android.R.id.message)!!
        filas = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        lista.adapter = filas
        red = RedLocal(this,
            { m -> runOnUiThread { recibidos.append("${m.optString("de")}: ${m.optString("texto")}\n") } },
            { runOnUiThread { mostrar() } })
        red.iniciar(UUID.randomUUID().toString(), Build.MODEL, red.estilo, red.disfraz)
        mostrar()
        // Un toque en una fila le manda el texto a ese usuario.
        lista.setOnItemClickListener { _, _, pos, _ ->
            red.enviar(ids[pos], texto.text.toString()) { ok ->
                runOnUiThread { Toast.makeText(this, if (ok) "Entregado" else "No entregado", Toast.LENGTH_SHORT).show() }
            }
        }
    }

    // El directorio de RedLocal en la lista: el nombre del perfil en cada fila.
    private fun mostrar() {
        val a = red.lista()
        val f = (0 until a.length()).map { a.getJSONObject(it) }
        ids = f.map { it.getString("usuario_id") }
        filas.clear(); filas.addAll(f.map { it.getJSONObject("perfiles").getString("nombre") })
    }

    override fun onDestroy() { red.detener(); super.onDestroy() }
}
