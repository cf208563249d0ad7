/*
 * Builds the bytes with EscPos.build and writes them over a plain TCP connection to the job's
 * address and port. Failed connects and timeouts become IllegalStateException with a message for
 * the user. Other I/O errors pass through unchanged.
 */
package ru.renrivio.app

import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * Отправляет задание на принтер напрямую через TCP-сокет, без драйверов.
 */
object Printer {

    fun print(job: PrintJob) {
        val bytes = EscPos.build(job.lines, job.codepage, job.copies)

        try {
            // use closes the socket after a successful write and also when an exception is thrown.
            Socket().use { socket ->
                socket.connect(InetSocketAddress(job.address, job.port), 8_000)
                // The 8 s limit above covers connecting; this 10 s limit covers reads on the
                // socket.
                socket.soTimeout = 10_000

                socket.getOutputStream().also {
                    it.write(bytes)
                    // flush sends every byte before use closes the socket.
                    it.flush()
                }
            }
        } catch (e: ConnectException) {
            throw IllegalStateException("Принтер ${job.address} не отвечает. Он включён и в той же сети Wi-Fi?")
        } catch (e: NoRouteToHostException) {
            throw IllegalStateException("Принтер ${job.address} не отвечает. Он включён и в той же сети Wi-Fi?")
        } catch (e: SocketTimeoutException) {
            throw IllegalStateException("Принтер не ответил. Он включён и в той же сети Wi-Fi?")
        }
    }
}
