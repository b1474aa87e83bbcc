/*
 * Drives the module end to end under Robolectric, as an app's JavaScript would. It attaches a stub
 * printer that starts without permission, connects and answers the prompt with Allow, and sends
 * bytes. It then shows in hex what the stub received and disconnects, printing each call's settled
 * value or rejection code with its message.
 */
package com.drabeto.print

import com.facebook.react.bridge.JavaOnlyArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubUsbPrinter

/** Calls the module as an app's JavaScript would, with the printer from stubs/; see README. */
@RunWith(RobolectricTestRunner::class)
class UsbPrinterExample {
    private fun print(call: String, settled: Settled) =
        println("$call: " + listOfNotNull(settled.result, settled.message).joinToString(" "))

    @Test
    fun run() {
        val printer = StubUsbPrinter.attach(permitted = false)
        val module = usbPrinterModule()
        // The prompt is answered inside the lambda so that connect's promise settles before settle
        // returns.
        print("connect", settle { module.connect(it); printer.answer(allow = true) })
        // Each comma-separated entry from the bytes property is trimmed and parsed as a Double.
        val numbers = System.getProperty("bytes", "27,64,72,105,10").split(",").map { it.trim().toDouble() }
        print("printBytes", settle { module.printBytes(JavaOnlyArray.from(numbers), it) })
        println("printer received: " + printer.received().joinToString(" ") { "%02x".format(it) })
        print("disconnect", settle(module::disconnect))
    }
}
