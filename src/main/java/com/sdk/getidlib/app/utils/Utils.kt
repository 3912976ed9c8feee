/*
 * Top-level helpers that show toasts, find the first non-loopback IPv4 address among the network
 * interfaces, and format the current local time.
 */
package com.sdk.getidlib.app.utils

import android.content.Context
import android.widget.Toast
import java.net.InetAddress
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections

fun showToast(context: Context?, message: String?) {
    showToast(context, message, Toast.LENGTH_SHORT)
}

fun showLongToast(context: Context?, message: String?) {
    showToast(context, message, Toast.LENGTH_LONG)
}

/**
 * Shows nothing when the context is null or the message is null, empty or only whitespace.
 */
private fun showToast(context: Context?, message: String?, length: Int) {
    context?.let {
        if (!message.isNullOrBlank()) {
            Toast.makeText(context, message, length).show()
        }
    }
}

fun getIPAddress(): String? {
    try {
        val interfaces: List<NetworkInterface> =
            Collections.list(NetworkInterface.getNetworkInterfaces())
        for (intf in interfaces) {
            val addrs: List<InetAddress> = Collections.list(intf.inetAddresses)
            for (addr in addrs) {
                if (!addr.isLoopbackAddress) {
                    val sAddr: String = addr.hostAddress
                    // Textual IPv6 addresses contain a colon and IPv4 ones never do, so the first
                    // colon-free address in enumeration order is returned.
                    val isIPv4 = sAddr.indexOf(':') < 0
                    if (isIPv4) return sAddr
                }
            }
        }
    } catch (e: java.lang.Exception) { } // exceptions are ignored
    // Null means no IPv4 address was found or the enumeration threw.
    return null
}

fun getCurrentDateTime():String{
    // This uses the default locale and time zone, and Z writes the offset without a colon, e.g.
    // +0200.
    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
    val calendar = Calendar.getInstance()
    return sdf.format(calendar.time)
}
