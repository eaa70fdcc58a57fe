// Stand-in for the mower, a device: a small TCP server on 127.0.0.1 that keeps every byte it
// receives and answers each chunk with the same bytes back.
package stubs

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

class MowerStub : AutoCloseable {
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    private val received = ByteArrayOutputStream()
    val port: Int get() = server.localPort

    init {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) {
                    socket.use {
                        val buf = ByteArray(256)
                        while (true) {
                            val len = try { it.getInputStream().read(buf) } catch (e: Exception) { -1 }
                            if (len < 0) break
                            synchronized(received) { received.write(buf, 0, len) }
                            it.getOutputStream().write(buf, 0, len)
                        }
                    }
                }
            }
        }
    }

    fun received(): ByteArray = synchronized(received) { received.toByteArray() }

    override fun close() = server.close()
}
