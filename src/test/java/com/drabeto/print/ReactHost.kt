package com.drabeto.print

import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import org.robolectric.RuntimeEnvironment

// React Native's part: the host's context and the promises it hands in.

fun hostModules() = UsbPrinterPackage().createNativeModules(BridgeReactContext(RuntimeEnvironment.getApplication()))

fun usbPrinterModule() = hostModules().single { it.name == "UsbPrinter" } as UsbPrinterModule

/** Keeps how a call settled: the resolved value, or the rejection's code and [message]. */
class Settled : PromiseImpl(null, null) {
    var result: Any? = null
    var message: String? = null
    override fun resolve(value: Any?) { result = value }
    override fun reject(code: String, message: String?) { result = code; this.message = message }
}

fun settle(call: (Promise) -> Unit): Settled = Settled().also(call)
