package com.drabeto.print

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import android.os.Build
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray

/**
 * Minimal native USB printer transport.
 *
 * Takes the first attached USB device (no vendor/product ID needed), claims an
 * interface that has an OUT (host->device) bulk endpoint, and streams raw bytes to it.
 */
class UsbPrinterModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    private var connection: UsbDeviceConnection? = null
    private var endpoint: UsbEndpoint? = null

    override fun getName() = "UsbPrinter"

    private val usbManager: UsbManager
        get() = reactApplicationContext.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * Find a USB device, request permission, open it, claim an interface, and resolve
     * with "connected". We reject if no device is present or the user denies the
     * permission dialog.
     */
    @ReactMethod
    fun connect(promise: Promise) {
        val devices = usbManager.deviceList
        if (devices.isEmpty()) {
            promise.reject("NO_DEVICE", "No USB device found - check the cable")
            return
        }
        // deviceList is a map with no defined order, so with several devices attached the chosen
        // one is arbitrary.
        val device = devices.values.first()
        if (usbManager.hasPermission(device)) {
            openDevice(device, promise)
            return
        }
        // From Android S, a PendingIntent must state its mutability. It is mutable so the system
        // can add the device and permission extras to the broadcast.
        val piFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE
        } else {
            0
        }
        // setPackage keeps the permission broadcast inside this app.
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(reactApplicationContext.packageName)
        val pi = PendingIntent.getBroadcast(reactApplicationContext, 0, intent, piFlags)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, i: Intent) {
                if (i.action != ACTION_USB_PERMISSION) return
                // Unregistering first makes each receiver settle its promise only once. The catch
                // covers the case where it is already unregistered, since unregisterReceiver
                // throws then.
                try { reactApplicationContext.unregisterReceiver(this) } catch (_: Exception) {}
                // The grant is read back from UsbManager instead of from the intent extras.
                if (usbManager.hasPermission(device)) {
                    openDevice(device, promise)
                } else {
                    promise.reject("NO_PERMISSION", "USB permission denied - tap Allow when prompted")
                }
            }
        }
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            reactApplicationContext.registerReceiver(
                receiver, filter, Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            @Suppress("DEPRECATION")
            reactApplicationContext.registerReceiver(receiver, filter)
        }
        usbManager.requestPermission(device, pi)
    }

    /** Open + claim the first suitable interface, resolving with "connected". */
    private fun openDevice(device: UsbDevice, promise: Promise) {
        connection?.close()
        connection = null
        val conn = usbManager.openDevice(device)
        if (conn == null) {
            promise.reject("NO_PERMISSION", "Could not open USB device")
            return
        }
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            // Passing true detaches any kernel driver so the interface can be claimed.
            if (conn.claimInterface(iface, true)) {
                // Find an OUT (host->device) bulk endpoint on this interface
                for (j in 0 until iface.endpointCount) {
                    val ep = iface.getEndpoint(j)
                    if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                        ep.direction == UsbConstants.USB_DIR_OUT
                    ) {
                        // State is stored only once a bulk OUT endpoint exists, so printBytes
                        // never sees a connection without an endpoint.
                        connection = conn
                        endpoint = ep
                        promise.resolve("connected")
                        return
                    }
                }
            }
        }
        conn.close()
        promise.reject("NO_ENDPOINT", "Printer found but no usable endpoint")
    }

    /**
     * Stream raw bytes to the printer. [data] is a JS array of numbers (0-255);
     * we pack them to signed bytes (UByte-as-Byte) because the native bulkTransfer call
     * needs a ByteArray.
     */
    @ReactMethod
    fun printBytes(data: ReadableArray, promise: Promise) {
        val conn = connection
        if (conn == null) {
            promise.reject("NOT_CONNECTED", "Connect printer first")
            return
        }
        val ep = endpoint
        if (ep == null) {
            promise.reject("NOT_CONNECTED", "Connect printer first")
            return
        }
        // toByte keeps only the low 8 bits, so 200 becomes -56 and 255 becomes -1, but the wire
        // byte is unchanged. Values outside 0-255 wrap, so 256 sends 0.
        val bytes = ByteArray(data.size()) { i -> data.getInt(i).toByte() }
        // A negative or short result means the transfer failed. The 5000 ms timeout covers the whole
        // array, and an empty array sends 0 bytes.
        val sent = conn.bulkTransfer(ep, bytes, bytes.size, 5000)
        if (sent == bytes.size) promise.resolve(sent)
        else promise.reject("PRINT_FAILED", "Transfer failed ($sent)")
    }

    /** Close the connection (idempotent). */
    @ReactMethod
    fun disconnect(promise: Promise) {
        connection?.close()
        connection = null
        endpoint = null
        promise.resolve("disconnected")
    }

    companion object {
        private const val ACTION_USB_PERMISSION = "com.drabeto.print.USB_PERMISSION"
    }
}
