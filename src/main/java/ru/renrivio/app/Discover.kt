package ru.renrivio.app

import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Поиск принтеров в локальной сети по открытому порту 9100. */
object Discover {

    const val PRINTER_PORT = 9100

    // IP как 32-битное число: так подсеть и хосты перебираются простым циклом целых.
    fun toInt(ip: String): Long =
        ip.split('.').fold(0L) { acc, octet -> acc * 256 + octet.toLong() }

    fun toIp(n: Long): String =
        listOf(24, 16, 8, 0).joinToString(".") { ((n shr it) and 0xFF).toString() }

    // Частный адрес IPv4 (10/8, 172.16/12, 192.168/16), последний октет не 0 и не 255.
    fun isPrivate(ip: String): Boolean {
        val parts = ip.split('.').map { it.toIntOrNull() ?: return false }
        if (parts.size != 4 || parts.any { it !in 0..255 }) return false
        if (parts[3] == 0 || parts[3] == 255) return false
        return when {
            parts[0] == 10 -> true
            parts[0] == 172 && parts[1] in 16..31 -> true
            parts[0] == 192 && parts[1] == 168 -> true
            else -> false
        }
    }

    /**
     * Адреса подсети для проверки, без собственного адреса.
     */
    fun addressesFor(own: String, prefixLength: Int): List<String> {
        if (!isPrivate(own) || prefixLength >= 30) return emptyList()
        val bits = if (prefixLength < 22) 24 else prefixLength // слишком большие подсети сужаем до /24
        val mask = (0xFFFFFFFFL shl (32 - bits)) and 0xFFFFFFFFL
        val network = toInt(own) and mask
        val broadcast = network or (mask.inv() and 0xFFFFFFFFL)
        return (network + 1 until broadcast).filter { it != toInt(own) }.map { toIp(it) }
    }

    /** Адреса подсетей всех активных IPv4-интерфейсов, кроме петлевых, без повторов. */
    fun addressesToScan(): List<String> =
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.interfaceAddresses }
            .mapNotNull { ia ->
                (ia.address as? Inet4Address)?.hostAddress?.let { it to ia.networkPrefixLength }
            }
            .flatMap { (ip, prefix) -> addressesFor(ip, prefix.toInt()) }
            .distinct()

    // Любая ошибка соединения — считаем порт недоступным.
    fun probe(host: String, port: Int, timeoutMs: Int = 600): Boolean = try {
        Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
        true
    } catch (e: Exception) {
        false
    }

    /**
     * Параллельно проверяет адреса на открытый [PRINTER_PORT] и возвращает ответившие,
     * упорядоченные по возрастанию адреса. [check] — способ проверки адреса.
     */
    fun discover(
        addresses: List<String>,
        check: (String, Int) -> Boolean = { h, p -> probe(h, p) },
    ): List<String> {
        val pool = Executors.newFixedThreadPool(64)
        return try {
            pool.invokeAll(addresses.map { ip -> Callable { ip.takeIf { check(it, PRINTER_PORT) } } },
                2, TimeUnit.MINUTES)
                .mapNotNull { runCatching { it.get() }.getOrNull() }
                .sortedBy { toInt(it) }
        } finally {
            pool.shutdownNow()
        }
    }
}
