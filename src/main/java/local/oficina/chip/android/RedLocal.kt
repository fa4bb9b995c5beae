/*
 * Runs a local-network peer directory and messenger. Each phone advertises itself over DNS-SD
 * through NsdManager, with its profile in TXT attributes, and discovers other services of the same
 * type, resolving them one at a time into `pares`. Messages arrive on an ephemeral TCP server, one
 * connection per message, framed as a 4-byte length plus JSON, and go to alRecibir. iniciar must
 * run before enviar can find peers. detener undoes discovery, registration, the server and the
 * multicast lock, and clears all peer and queue state.
 */
package local.oficina.chip.android

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

/**
 * Modo Wi-Fi local: cada teléfono se anuncia por NSD (mDNS) y recibe los
 * mensajes por un socket TCP propio, una conexión por mensaje.
 */
class RedLocal(
    private val ctx: Context,
    private val alRecibir: (JSONObject) -> Unit,   // llega un mensaje de otro par
    private val alCambiar: () -> Unit              // entra o sale un par
) {
    /**
     * Peer record built from a resolved service; host and puerto are where enviar connects.
     */
    class Par(
        val id: String, var nombre: String, var estilo: String, var disfraz: String,
        var area: String, var host: String, var puerto: Int
    )

    /**
     * Keyed by service name, which is the peer's id. Concurrent because resolve and lost callbacks
     * write it while enviar and lista read it from other threads.
     */
    val pares = ConcurrentHashMap<String, Par>()
    /**
     * Set true only at the end of iniciar, after registration and discovery were requested.
     */
    @Volatile var activa = false

    var miId = ""
    var nombre = ""
    var estilo = "Pixel"
    var disfraz = "ninguno"

    private val nsd = ctx.getSystemService(Context.NSD_SERVICE) as NsdManager
    private var servidor: ServerSocket? = null
    private var registro: NsdManager.RegistrationListener? = null
    private var busqueda: NsdManager.DiscoveryListener? = null
    private var candado: WifiManager.MulticastLock? = null
    private val cola = ArrayDeque<NsdServiceInfo>()
    private var resolviendo = false
    private val TIPO = "_chipoficina._tcp."

    @Synchronized
    fun iniciar(id: String, n: String, e: String, d: String) {
        // Calling again with the same id and profile while active does nothing. Any change
        // restarts everything so the advertised TXT attributes carry the new values.
        if (activa && id == miId && n == nombre && e == estilo && d == disfraz) return
        if (activa) detener()
        miId = id; nombre = n; estilo = e; disfraz = d
        try {   // candado multicast; si no se consigue se sigue sin él
            val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // Not reference-counted, so the single release in detener frees it however many times
            // it was acquired.
            candado = wm.createMulticastLock("chipscreen").apply { setReferenceCounted(false); acquire() }
        } catch (_: Exception) {}

        // 1) Servidor de llegada: puerto efímero por TCP, un mensaje por conexión.
        val ss = ServerSocket(0)
        // Port 0 lets the system pick a free port, which is then advertised as ss.localPort.
        servidor = ss
        // Daemon thread, so the accept loop does not keep the process alive.
        Thread { aceptar(ss) }.apply { isDaemon = true }.start()

        // 2) Anunciamos este teléfono con su perfil en los atributos TXT.
        val info = NsdServiceInfo().apply {
            // The service name is our id, which lets 85 and 121 skip our own announcement.
            serviceName = miId; serviceType = TIPO; port = ss.localPort
            setAttribute("nombre", nombre); setAttribute("estilo", estilo)
            setAttribute("disfraz", disfraz); setAttribute("estado", "En línea")
            setAttribute("radar", "todos")
        }
        val reg = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(i: NsdServiceInfo) {}
            override fun onRegistrationFailed(i: NsdServiceInfo, c: Int) {}
            override fun onServiceUnregistered(i: NsdServiceInfo) {}
            override fun onUnregistrationFailed(i: NsdServiceInfo, c: Int) {}
        }
        // Registration results are ignored, so activa becomes true even if registration fails.
        nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, reg); registro = reg

        // 3) Buscamos a los demás en la misma red.
        val dis = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(t: String) {}
            override fun onDiscoveryStopped(t: String) {}
            override fun onStartDiscoveryFailed(t: String, c: Int) {}
            override fun onStopDiscoveryFailed(t: String, c: Int) {}
            override fun onServiceFound(i: NsdServiceInfo) {
                if (i.serviceName != miId) encolar(i)
            }
            // Removes by service name and notifies even when the name was never resolved.
            override fun onServiceLost(i: NsdServiceInfo) {
                // Un par que desaparece se quita de la lista.
                pares.remove(i.serviceName); alCambiar()
            }
        }
        nsd.discoverServices(TIPO, NsdManager.PROTOCOL_DNS_SD, dis); busqueda = dis
        activa = true
    }

    @Synchronized
    fun detener() {
        activa = false
        try { busqueda?.let { nsd.stopServiceDiscovery(it) } } catch (_: Exception) {}
        try { registro?.let { nsd.unregisterService(it) } } catch (_: Exception) {}
        try { servidor?.close() } catch (_: Exception) {}
        try { candado?.release() } catch (_: Exception) {}
        busqueda = null; registro = null; servidor = null; candado = null
        // Resetting resolviendo lets the next session start resolving again.
        pares.clear(); cola.clear(); resolviendo = false
    }

    // Los servicios encontrados se resuelven de uno en uno, en cola.
    @Synchronized private fun encolar(i: NsdServiceInfo) { cola.addLast(i); siguiente() }
    /**
     * Starts at most one resolve. Example: A, B and C found quickly; A resolves while B and C
     * wait, and A's fin() starts B.
     */
    @Synchronized private fun siguiente() {
        if (resolviendo) return
        val i = cola.removeFirstOrNull() ?: return
        resolviendo = true
        try {
            nsd.resolveService(i, object : NsdManager.ResolveListener {
                override fun onResolveFailed(s: NsdServiceInfo, c: Int) { fin() }
                override fun onServiceResolved(s: NsdServiceInfo) {
                    try {
                        val a = s.attributes
                        // Missing TXT keys read as an empty string, which the defaults below
                        // replace.
                        fun v(k: String) = a[k]?.let { String(it) } ?: ""
                        val host = s.host?.hostAddress ?: ""
                        if (host.isNotEmpty() && s.serviceName != miId) {
                            // Overwrites any earlier entry for the same name, so a re-resolved
                            // peer gets a fresh host and port.
                            pares[s.serviceName] = Par(
                                s.serviceName, v("nombre").ifEmpty { s.serviceName },
                                v("estilo").ifEmpty { "Pixel" }, v("disfraz").ifEmpty { "ninguno" },
                                v("area"), host, s.port)
                            alCambiar()
                        }
                    } catch (_: Exception) {}
                    // Runs after success or an exception, so a bad record cannot stall the queue.
                    fin()
                }
            })
        } catch (_: Exception) { fin() }
    }
    /**
     * Called from the resolve callbacks to free the slot and chain the next queued service.
     */
    @Synchronized private fun fin() { resolviendo = false; siguiente() }

    // Servidor de llegada: un hilo por conexión entrante, mensaje y cierre.
    private fun aceptar(ss: ServerSocket) {
        // detener closes the socket, which makes accept throw and ends the loop through the break.
        while (!ss.isClosed) {
            try {
                val c = ss.accept()
                Thread {
                    try {
                        // A sender that never closes its side frees this thread after 5 seconds.
                        c.soTimeout = 5000
                        // Reads until the sender closes. The length prefix is skipped, not
                        // checked. A 30-byte JSON arrives as 34 bytes, and bytes 4 to 33 are
                        // parsed.
                        val b = c.getInputStream().readBytes()   // 4 bytes longitud + JSON
                        // Payloads of 4 bytes or fewer are dropped. alRecibir runs on this worker
                        // thread.
                        if (b.size > 4) alRecibir(JSONObject(String(b, 4, b.size - 4)))
                    } catch (_: Exception) {} finally { try { c.close() } catch (_: Exception) {} }
                }.start()
            } catch (_: Exception) { break }
        }
    }

    /** Manda un mensaje de texto a un par por su id; resultado indica si se entregó. */
    fun enviar(destino: String, texto: String, resultado: (Boolean) -> Unit) {
        // An unknown destination reports false at once on the caller's thread.
        val p = pares[destino] ?: run { resultado(false); return }
        Thread {
            var ok = false
            try {
                val msg = JSONObject().put("tipo", "mensaje").put("deId", miId)
                    .put("de", nombre).put("estilo", estilo).put("texto", texto)
                    .put("disfraz", disfraz).toString().toByteArray()
                Socket().use { s ->
                    s.connect(InetSocketAddress(p.host, p.puerto), 4000)
                    val os = DataOutputStream(s.getOutputStream())
                    // writeInt sends the length as 4 big-endian bytes, matching the 4 bytes the
                    // receiver skips.
                    os.writeInt(msg.size); os.write(msg); os.flush()
                }
                // Success means connected and written without an exception; the receiver sends no
                // acknowledgement.
                ok = true
            } catch (_: Exception) {}
            // The callback runs on the background thread.
            resultado(ok)
        }.start()
    }

    /** Directorio local: este teléfono primero y después los pares ordenados por nombre. */
    fun lista(): JSONArray {
        val a = JSONArray()
        fun fila(id: String, n: String, e: String, d: String, ar: String) = JSONObject()
            .put("oficina_id", "local").put("usuario_id", id).put("area", ar).put("rol", "miembro")
            .put("estado", "aprobado")
            .put("perfiles", JSONObject().put("nombre", n).put("estilo", e).put("disfraz", d)
                .put("radar", "todos").put("en_linea", true))
            .put("oficinas", JSONObject().put("codigo", "Wi-Fi local").put("nombre", "Wi-Fi local"))
        // This phone always comes first, with an empty area.
        a.put(fila(miId, nombre, estilo, disfraz, ""))
        // Sorting on the lowercased name makes the order case-insensitive.
        pares.values.sortedBy { it.nombre.lowercase() }.forEach { a.put(fila(it.id, it.nombre, it.estilo, it.disfraz, it.area)) }
        return a
    }
}
