/*
 * Runs MainActivity under Robolectric with a second RedLocal on loopback, and feeds each
 * registered service by hand to the discovery and resolve listeners held by the shadow NSD
 * manager. JUnit builds a new instance, and so a new activity, for every test. otro() makes both
 * phones find and resolve each other; the tests then check directory rows, sends, received text,
 * toasts and shutdown. Deliveries come from other threads through runOnUiThread, so the tests poll
 * while idling the main looper.
 */
package local.oficina.chip.android

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Looper
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * La app tal como arranca, con otro teléfono (un segundo RedLocal) en la red local,
 * que aquí es el loopback; el NSD del teléfono es el ShadowNsdManager de Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val TIPO = "_chipoficina._tcp."
    private val app = RuntimeEnvironment.getApplication()
    private val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
    private val control = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val act = control.get()
    private val lista = act.findViewById<ListView>(android.R.id.list)!!
    private val llegados = LinkedBlockingQueue<JSONObject>()

    /**
     * Only the name, which is the user id, and the type are set; lookups of listeners and
     * registered info go by this key.
     */
    private fun clave(id: String) = NsdServiceInfo().apply { serviceName = id; serviceType = TIPO }
    private fun servicio(id: String) = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(clave(id)))!!
    private fun busquedas() = nsd.getDiscoveryListeners(TIPO)!!

    // Lo que haría mDNS: cada servicio llega a las búsquedas y después se resuelve.
    private fun encontrar(i: NsdServiceInfo) = busquedas().forEach { it.onServiceFound(i) }
    /**
     * Host defaults to loopback; passing null leaves the host unset, and test 144 shows such a
     * service is then left out of the directory.
     */
    private fun resolver(i: NsdServiceInfo, host: String? = "127.0.0.1") {
        host?.let { i.host = InetAddress.getByName(it) }
        nsd.getResolveListeners(i)!!.forEach { it.onServiceResolved(i) }
    }

    /** Otro teléfono, "Ana", que se anuncia y se encuentra con este. */
    private fun otro(): RedLocal {
        val r = RedLocal(app, { llegados.add(it) }, {})
        r.iniciar("otro", "Ana", "Pixel", "ninguno")
        // Both services are found and resolved, so each phone's directory gains the other.
        for (i in listOf(servicio("otro"), servicio(act.red.miId))) { encontrar(i); resolver(i) }
        return r
    }

    /**
     * Counts Wi-Fi locks held: after start one is expected, and destroy should release one.
     */
    private fun candados() = shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).activeLockCount
    private fun filas() = (0 until lista.adapter.count).map { lista.adapter.getItem(it) as String }
    private fun esperar(listo: () -> Boolean) {
        // At most 100 rounds of 50 ms, about 5 s; on timeout it returns quietly and the caller's
        // assertion reports the failure.
        for (n in 1..100) { shadowOf(Looper.getMainLooper()).idle(); if (listo()) return; Thread.sleep(50) }
    }
    private fun tocar(fila: Int): String? {
        // Cleared so a toast from an earlier click is not read as this one's result.
        ShadowToast.reset()
        shadowOf(lista).performItemClick(fila)
        esperar { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test fun seAnunciaYBusca() {
        val i = servicio(act.red.miId)
        assertEquals(Build.MODEL, String(i.attributes["nombre"]!!))
        // Connecting shows a server socket is listening on the advertised port.
        Socket("127.0.0.1", i.port).close()
        assertEquals(1, busquedas().size)
        assertEquals(1, candados())
        assertEquals("Wi-Fi local", act.title)
    }

    @Test fun directorioConOtroTelefono() {
        otro()
        assertEquals(listOf(Build.MODEL, "Ana"), filas())
    }

    @Test fun directorioSinHostSinNombreYPerdido() {
        otro()
        val sinHost = clave("sin-host"); val sinNombre = clave("a-sin-nombre")
        encontrar(sinHost); encontrar(sinNombre)
        // Resolves run one at a time: the second found service has no resolve listener yet.
        assertNull(nsd.getResolveListeners(sinNombre))   // de uno en uno
        resolver(sinHost, null); resolver(sinNombre)
        // "a-sin-nombre" comes before "Ana" because, ignoring case, '-' sorts before 'n'.
        assertEquals(listOf(Build.MODEL, "a-sin-nombre", "Ana"), filas())   // por nombre, sin mayúsculas
        busquedas().forEach { it.onServiceLost(sinNombre) }
        assertEquals(listOf(Build.MODEL, "Ana"), filas())
    }

    @Test fun enviaElTextoAlTocarUnaFila() {
        otro()
        act.findViewById<EditText>(android.R.id.edit)!!.setText("hola Ana")
        assertEquals("Entregado", tocar(1))
        val m = llegados.poll(5, TimeUnit.SECONDS)!!
        assertEquals("hola Ana", m.getString("texto")); assertEquals(act.red.miId, m.getString("deId"))
    }

    @Test fun noEntregadoASiMismoNiAUnParCaido() {
        // Row 0 is this phone itself and row 1 is the stopped peer; both must report failure.
        otro().detener()
        assertEquals("No entregado", tocar(0))
        assertEquals("No entregado", tocar(1))
    }

    @Test fun muestraLoRecibido() {
        val r = otro()
        // Shown as "de: texto", so the line uses the peer's name "Ana".
        r.enviar(act.red.miId, "hola") {}
        val v = act.findViewById<TextView>(android.R.id.message)!!
        esperar { v.text.isNotEmpty() }
        assertEquals("Ana: hola\n", v.text.toString())
    }

    @Test fun alCerrarSeDetiene() {
        otro()
        // Read before destroy, since destroy removes the registration that holds the port.
        val port = servicio(act.red.miId).port; val antes = candados()
        control.destroy()
        assertNull(nsd.getRegistrationListener(clave(act.red.miId)))
        assertNull(nsd.getDiscoveryListeners(TIPO))
        assertTrue(act.red.pares.isEmpty())
        assertEquals(antes - 1, candados())
        // A refused connection shows the server socket was closed.
        assertTrue(runCatching { Socket("127.0.0.1", port) }.isFailure)
    }
}
