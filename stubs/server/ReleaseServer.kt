// Stand-in for PlancTown's release server (updates.example and mirror.example), which cannot be had
// here. HTTPS on 127.0.0.1:443 with the self-signed certificate in stubs/release-server.p12, reached
// through stubs/hosts. It serves the manifest at /app/versione/planctown, with size and sha256
// computed from the file it serves at /app/scarica/planctown; a test may publish other values.
package releaseserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class ReleaseServer(
    private val file: File,
    code: Long,
    name: String,
    notes: String = "",
    sha256: String = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) },
    url: String = "/app/scarica/planctown",
) : AutoCloseable {
    private val manifest = JSONObject(
        mapOf("disponibile" to true, "codice" to code, "nome" to name, "sha256" to sha256, "url" to url, "dimensione" to file.length(), "note" to notes)
    ).toString().toByteArray()

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(tls())
        createContext("/app/versione/planctown") { send(it, manifest) }
        createContext("/app/scarica/planctown") { send(it, file.readBytes()) }
        start()
    }

    private fun tls(): SSLContext {
        val password = "planctown".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/release-server.p12").inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
    }

    private fun send(exchange: HttpExchange, body: ByteArray) {
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)
}
