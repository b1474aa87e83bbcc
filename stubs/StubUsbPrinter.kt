// Stand-in for a USB printer on the cable and for Android's USB permission prompt, on Robolectric's
// USB shadows. Registered for UsbManager in src/test/resources/robolectric.properties.
package stubs

import android.app.PendingIntent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager

@Implements(UsbManager::class)
class StubUsbPrinter : ShadowUsbManager() {
    private var prompt: Pair<UsbDevice, PendingIntent>? = null
    private var connection: UsbDeviceConnection? = null

    @Implementation
    protected fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        prompt = device to pi
    }

    @Implementation
    override fun openDevice(device: UsbDevice) = super.openDevice(device).also { connection = it }

    /** Answers the prompt that connect opened, as the person would: Allow grants, Deny doesn't. */
    fun answer(allow: Boolean) {
        val (device, pi) = prompt!!
        if (allow) grantPermission(device)
        pi.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The bytes that reached the bulk OUT endpoint since the last call (1024 unread at most). */
    fun received(): ByteArray =
        Shadow.extract<ShadowUsbDeviceConnection>(connection).outgoingDataStream.run { readNBytes(available()) }

    /** Pulls the cable: the interface goes, and every later transfer fails. */
    fun unplug() = connection!!.releaseInterface(deviceList.values.first().getInterface(0))

    companion object {
        /** Attaches a printer with a bulk OUT endpoint, or with [bulkOut] false only a bulk IN one. */
        fun attach(permitted: Boolean, bulkOut: Boolean = true): StubUsbPrinter {
            val endpoint = UsbEndpoint(if (bulkOut) 0x01 else 0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
            val iface = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2)
            iface.setEndpoints(arrayOf(endpoint))
            val config = UsbConfiguration(1, "printer", 0, 0).apply { setInterfaces(arrayOf(iface)) }
            val device = UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 0, 0, 0, "stub", "printer", "1.0",
                arrayOf(config), "1", false, false, false, false, false).build(IUsbSerialReader.Default())
            val usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)
            return Shadow.extract<StubUsbPrinter>(usb).apply { addOrUpdateUsbDevice(device, permitted) }
        }
    }
}
