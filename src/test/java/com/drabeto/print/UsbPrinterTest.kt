/*
 * Checks the outcomes of connect, printBytes and disconnect against StubUsbPrinter, reading each
 * promise's resolved value or rejection code.
 */
package com.drabeto.print

import com.facebook.react.bridge.JavaOnlyArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubUsbPrinter

@RunWith(RobolectricTestRunner::class)
class UsbPrinterTest {
    private val module = usbPrinterModule()

    /**
     * A prompt is answered only when a stub attached without permission is passed in.
     */
    private fun connect(prompt: StubUsbPrinter? = null, allow: Boolean = true) =
        settle { module.connect(it); prompt?.answer(allow) }.result

    private fun print(vararg numbers: Int) = settle { module.printBytes(JavaOnlyArray.of(*numbers.toTypedArray()), it) }.result

    @Test
    fun packageHandsOnTheModule() = assertEquals(listOf("UsbPrinter"), hostModules().map { it.name })

    @Test
    fun connects() {
        assertEquals("NO_DEVICE", connect())
        assertEquals("connected", connect(StubUsbPrinter.attach(permitted = false), allow = true))
        assertEquals("NO_PERMISSION", connect(StubUsbPrinter.attach(permitted = false), allow = false))
        StubUsbPrinter.attach(permitted = true)
        assertEquals("connected", connect())
        // With bulkOut false the interface has only a bulk IN endpoint, so connect rejects with
        // NO_ENDPOINT.
        StubUsbPrinter.attach(permitted = true, bulkOut = false)
        assertEquals("NO_ENDPOINT", connect())
    }

    @Test
    fun printsBytes() {
        assertEquals("NOT_CONNECTED", print(1))
        val printer = StubUsbPrinter.attach(permitted = true)
        connect()
        // The call resolves with the count sent, 3, and only the low eight bits of each number
        // reach the printer: 200 becomes 0xc8, 256 becomes 0 and 65 becomes 0x41.
        assertEquals(3, print(200, 256, 65))
        assertArrayEquals(byteArrayOf(0xc8.toByte(), 0, 0x41), printer.received())
        // After unplug the interface is released and the stub fails every later transfer, so
        // printBytes rejects with PRINT_FAILED.
        printer.unplug()
        assertEquals("PRINT_FAILED", print(1))
    }

    @Test
    fun disconnects() {
        StubUsbPrinter.attach(permitted = true)
        connect()
        assertEquals("disconnected", settle(module::disconnect).result)
        // A second disconnect still resolves "disconnected", so repeated calls settle without a
        // rejection.
        assertEquals("disconnected", settle(module::disconnect).result)
        assertEquals("NOT_CONNECTED", print(1))
    }
}
