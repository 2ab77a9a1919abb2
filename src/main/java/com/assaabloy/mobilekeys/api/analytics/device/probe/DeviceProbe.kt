/*
 * Stateless helpers that read device facts from platform services. Where the running SDK level
 * offers a newer API they use it, and otherwise they fall back to the deprecated one. The network
 * and Bluetooth checks return false when the system service is missing. A package lookup returns
 * null for a package that is not found.
 */
package com.assaabloy.mobilekeys.api.analytics.device.probe

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Process

/**
 * Reads the device state that analytics reports and checks against.
 */
object DeviceProbe {

    /**
     * The package's info, or null when the package is not installed.
     */
    fun getPackageInfoCompat(packageManager: PackageManager, packageName: String): PackageInfo? = try {
        // PackageInfoFlags exists only from API 33, so older levels use the int-flags overload;
        // flags of 0 ask for the basic info only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            packageManager.getPackageInfo(packageName, 0)
        }
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    /**
     * From API 28 longVersionCode also carries versionCodeMajor in its upper 32 bits; below that
     * only the int versionCode exists, and it is widened.
     */
    @Suppress("DEPRECATION")
    fun getVersionCode(packageInfo: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong()

    /**
     * Checks against this process's own pid and uid, so the answer is about the calling app.
     */
    fun hasPermission(context: Context, permission: String): Boolean =
        context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
        // A null active network makes the chain null, and comparing with true turns that into
        // false.
        return manager.activeNetworkInfo?.isConnected == true
    }

    @Suppress("DEPRECATION")
    fun isWifiConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
        val network = manager.activeNetworkInfo ?: return false
        // Only a connected active network of the Wi-Fi type counts, so a connected mobile network
        // as the active one gives false.
        return network.isConnected && network.type == ConnectivityManager.TYPE_WIFI
    }

    fun isBluetoothEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        return manager?.adapter?.isEnabled == true
    }
}
