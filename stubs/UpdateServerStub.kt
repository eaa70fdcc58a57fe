// Stand-in for the update server: serves the given version text over HTTP on 127.0.0.1.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class UpdateServerStub(version: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/version.txt"

    init {
        server.createContext("/") { exchange ->
            val body = version.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
