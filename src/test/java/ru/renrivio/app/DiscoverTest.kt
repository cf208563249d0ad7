/*
 * Checks Discover three ways: which IPv4 strings count as private printer addresses, which hosts a
 * subnet scan would probe, and that a scan over real sockets reports only addresses that accept
 * connections on the printer port.
 */
package ru.renrivio.app

import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DiscoverTest {

    @Test
    fun privateAddressRules() {
        for (ip in listOf("10.0.0.1", "172.16.5.4", "172.31.255.254", "192.168.1.100")) assertTrue(ip, Discover.isPrivate(ip))
        // Refused: public addresses, 172.32, a last octet of 0 or 255, three parts, an octet over
        // 255 and non-numbers.
        for (ip in listOf("8.8.8.8", "172.32.0.1", "192.168.1.0", "192.168.1.255", "192.168.1", "192.168.1.256", "a.b.c.d")) {
            assertFalse(ip, Discover.isPrivate(ip))
        }
    }

    @Test
    fun subnetAddressesLeaveOutOwnAndNarrowLargeNets() {
        // A /24 has 254 hosts, minus the device's own address, giving 253. A /16 is narrowed to
        // the own /24, while a /22 keeps 1024 − 2 − 1 = 1021.
        val lan = Discover.addressesFor("192.168.1.10", 24)
        assertEquals(253, lan.size)
        assertEquals(listOf("192.168.1.1", "192.168.1.9", "192.168.1.11", "192.168.1.254"), listOf(lan[0], lan[8], lan[9], lan.last()))
        assertEquals((1..254).filter { it != 3 }.map { "10.1.2.$it" }, Discover.addressesFor("10.1.2.3", 16))
        assertEquals(1021, Discover.addressesFor("10.1.2.3", 22).size)
        assertEquals(emptyList<String>(), Discover.addressesFor("192.168.1.1", 30))
        assertEquals(emptyList<String>(), Discover.addressesFor("8.8.8.8", 24))
    }

    @Test
    fun discoverFindsListeningPrintersInOrder() {
        ServerSocket(Discover.PRINTER_PORT, 1, InetAddress.getByName("127.0.0.3")).use {
            ServerSocket(Discover.PRINTER_PORT, 1, InetAddress.getByName("127.0.0.1")).use {
                // Only .1 and .3 listen, and the result comes back in address order, not input
                // order.
                assertEquals(listOf("127.0.0.1", "127.0.0.3"), Discover.discover(listOf("127.0.0.3", "127.0.0.2", "127.0.0.1")))
            }
        }
    }
}
