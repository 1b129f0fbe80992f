/*
 * Lets the app join a Wi-Fi access point by SSID, find printer access points in scan results, and
 * later restore the earlier Wi-Fi state, using the deprecated WifiManager configuration API.
 * connectToAP reuses or adds a saved configuration, and connectToNetworkById then switches to it
 * in delayed steps on the handler. On API 21+, routeNetworkRequestsThroughWifi binds the process
 * to the Wi-Fi network once it matches the target SSID. disconnect either reconnects to an AP
 * stored in Config or drops that binding and turns Wi-Fi off. The one networkCallback field is
 * shared by these paths, and trimQuotes evens out quoted and unquoted SSIDs so they can be
 * compared.
 */
package nl.zalretor.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.support.annotation.RequiresApi
import android.text.TextUtils
import nl.zalretor.log.Logger

class WiFiUtils(context: Context) {
    private val context: Context

    private val connectivityManager: ConnectivityManager

    /**
     * Holds at most one outstanding Wi-Fi network request. routeNetworkRequestsThroughWifi
     * unregisters the previous one before storing a new one, and unregisterNetworkCallback resets
     * it to null.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Handler() with no Looper argument binds to the constructing thread's Looper, so the instance
     * must be created on a Looper thread; the delayed connection steps run on that thread.
     */
    internal val handler: Handler

    /**
     * Null unless the supplicant state is COMPLETED; otherwise the SSID comes back with
     * surrounding quotes stripped, so "\"Net\"" becomes Net.
     */
    val connectedSsid: String?
        get() {
            val wifiInfo = wifiManager.connectionInfo
            if (wifiInfo.supplicantState == SupplicantState.COMPLETED) {
                val ssid = wifiInfo.ssid

                return trimQuotes(ssid)
            }

            return null
        }

    internal val wifiManager: WifiManager

    val isWifiEnabled: Boolean
        get() = wifiManager.isWifiEnabled

    init {
        // Only the application context is kept, so this object does not hold on to an Activity.
        this.context = context.applicationContext
        handler = Handler()
        wifiManager = this.context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * Both sides are trimmed of quotes before an exact, case-sensitive comparison, so "\"AP1\""
     * equals AP1 but not ap1.
     */
    private fun areApEqual(extraInfo: String, networkSSID: String): Boolean {
        return trimQuotes(extraInfo) == trimQuotes(networkSSID)
    }

    /**
     * Uses only an already saved configuration; unlike connectToAP it never adds one, so -1 ends
     * the attempt.
     */
    private fun connectToKnownAp(ssid: String) {
        val networkId = getExistingNetworkId(ssid)
        if (networkId == -1) {
            Logger.e(TAG, "Couldn't connect to AP: $ssid")
            return
        }

        connectToNetworkById(networkId)

        if (Build.VERSION.SDK_INT >= 21) {
            routeNetworkRequestsThroughWifi(ssid)
        }
    }

    @Suppress("DEPRECATION")
    private fun connectToNetworkById(res: Int) {
        Logger.d(TAG, "# Connect to network")

        // Connection happens in three steps: disconnect now, then after 2000 ms run
        // disableAutoConnectNetworks, then after another 2000 ms enable the target. Callers return
        // before the switch, about 4 s later.
        wifiManager.disconnect()

        // Disable auto-connect first, then enable the target network after a further delay
        handler.postDelayed(object : Runnable {

            override fun run() {
                disableAutoConnectNetworks()

                handler.postDelayed(object : Runnable {
                    override fun run() {
                        var success: Boolean
                        // Each call sits left of &&, so all three calls run even after an earlier
                        // failure; success is true only if every call returned true.
                        success = wifiManager.enableNetwork(res, true)
                        success = wifiManager.reconnect() && success
                        success = wifiManager.saveConfiguration() && success
                        if (res == -1 || !success) {
                            Logger.d(TAG, "# Change NOT happen")
                        } else {
                            Logger.d(TAG, "# Change happen")
                        }
                    }
                }, 2000L)
            }
        }, 2000L)
    }

    @Suppress("DEPRECATION")
    private fun createAPConfiguration(ssid: String, networkPasskey: String, securityMode: String): WifiConfiguration? {
        Logger.d(TAG, "* createAP")
        val wifiConfig = WifiConfiguration()
        wifiConfig.SSID = "\"" + ssid + "\""
        wifiConfig.priority = 0
        if (securityMode.equals("OPEN", ignoreCase = true)) {
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        } else if (securityMode.equals("WEP", ignoreCase = true)) {
            wifiConfig.wepKeys[0] = "\"" + networkPasskey + "\""
            wifiConfig.wepTxKeyIndex = 0
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
        } else if (securityMode.equals("PSK", ignoreCase = true)) {
            // Both TKIP and CCMP and both the WPA and RSN protocols are allowed, so the same
            // config fits WPA or WPA2 access points.
            wifiConfig.preSharedKey = "\"" + networkPasskey + "\""
            wifiConfig.hiddenSSID = true
            wifiConfig.status = WifiConfiguration.Status.ENABLED
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP) // For CCMP
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK) // For WPA
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP)
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP) // For CCMP
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA) // For WPA
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN) // for WPA2
        } else {
            Logger.i(TAG, "# Unsupported security mode: $securityMode")
            return null
        }

        return wifiConfig
    }

    @Suppress("DEPRECATION")
    private fun createNetworkConfig(ssid: String, networkPasskey: String): Int {
        var networkId = -1

        val scanResults = wifiManager.scanResults
        if (scanResults != null) {
            for (entry in scanResults) {
                if (entry.SSID == ssid) {
                    val security = getScanResultSecurity(entry)
                    Logger.i(TAG, "# security mode: $security")

                    val wifiConfig = createAPConfiguration(ssid, networkPasskey, security)
                    networkId = wifiManager.addNetwork(wifiConfig)
                    Logger.d(TAG, "# addNetwork returned $networkId")

                    break
                }
            }
        }

        return networkId
    }

    /**
     * Binds the process's network traffic to the given network.
     */
    @SuppressWarnings("deprecation")
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun createNetworkRoute(network: Network): Boolean? {
        // On API 23+ it uses bindProcessToNetwork, on 21–22 setProcessDefaultNetwork, and on any
        // other level it returns false without binding.
        var ret: Boolean? = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ret = connectivityManager.bindProcessToNetwork(network)
        } else if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT && Build.VERSION_CODES.LOLLIPOP_MR1 >= Build.VERSION.SDK_INT) {
            ret = ConnectivityManager.setProcessDefaultNetwork(network)
        }

        return ret
    }

    @Suppress("NestedLambdaShadowedImplicitParameter", "DEPRECATION")
    private fun disableAllNetworks() {
        val configuredNetworks = wifiManager.configuredNetworks
        if (configuredNetworks != null) {
            for (entry in configuredNetworks) {
                val success = wifiManager.disableNetwork(entry.networkId)
                if (!success) {
                    Logger.d(TAG, "# disableNetwork failed")
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    fun disableAutoConnectNetworks() {
        val configuredNetworks = wifiManager.configuredNetworks
        if (configuredNetworks != null) {
            for (entry in configuredNetworks) {
                val success = wifiManager.enableNetwork(entry.networkId, false)
                if (!success) {
                    Logger.d(TAG, "# enableNetwork failed")
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    private fun enableNetwork(networkId: Int) {
        val existingConfigs = wifiManager.configuredNetworks
        if (existingConfigs != null) {
            for (existingConfig in existingConfigs) {
                val enabled = existingConfig.networkId == networkId
                val success = wifiManager.enableNetwork(existingConfig.networkId, enabled)

                if (existingConfig.networkId == networkId) {
                    Logger.d(TAG, "# enableNetwork returned $success")
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun getExistingNetworkId(ssid: String): Int {
        val configuredNetworks = wifiManager.configuredNetworks
        if (configuredNetworks != null) {
            for (entry in configuredNetworks) {
                val existingSsid = entry.SSID
                if (trimQuotes(existingSsid) == trimQuotes(ssid)) {
                    return entry.networkId
                }
            }
        }

        return -1
    }

    /**
     * Returns "" unless the supplicant state is COMPLETED. removeSurrounding strips one quote pair
     * only when both ends have one.
     */
    private fun getNetworkSsid(context: Context): String {
        val wifiInfo = wifiManager.connectionInfo
        if (wifiInfo == null || wifiInfo.supplicantState != SupplicantState.COMPLETED) {
            return ""
        }

        val ssid = wifiInfo.ssid
        return ssid.removeSurrounding("\"")
    }

    private fun getScanResultSecurity(scanResult: ScanResult): String {
        Logger.d(TAG, "* getScanResultSecurity")

        val cap = scanResult.capabilities
        val securityModes = arrayOf("WEP", "PSK", "EAP")
        // Looks at the modes in reverse order (EAP, then PSK, then WEP), so the first match wins.
        // "[WPA2-PSK-CCMP][ESS]" gives PSK, "[WPA2-EAP-CCMP]" gives EAP, and "[ESS]" alone falls
        // through to OPEN.
        for (i in securityModes.indices.reversed()) {
            if (cap.contains(securityModes[i])) {
                return securityModes[i]
            }
        }

        return "OPEN"
    }

    /**
     * True only when the supplicant state is COMPLETED and the current SSID matches after quotes
     * are stripped.
     */
    private fun isConnected(ssid: String): Boolean {
        val wifiInfo = wifiManager.connectionInfo
        return if (wifiInfo.supplicantState == SupplicantState.COMPLETED) {
            val wifiSSID = wifiInfo.ssid
            areApEqual(ssid, wifiSSID)
        } else
            false
    }

    /**
     * Reset "net route to default network".
     */
    @SuppressWarnings("deprecation")
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun releaseNetworkRoute(): Boolean? {
        // Binding to null clears the per-process binding, so traffic goes through the system
        // default network again.
        var ret: Boolean? = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ret = connectivityManager.bindProcessToNetwork(null)
        } else if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT && Build.VERSION_CODES.LOLLIPOP_MR1 >= Build.VERSION.SDK_INT) {
            ret = ConnectivityManager.setProcessDefaultNetwork(null)
        }

        return ret
    }

    @Suppress("DEPRECATION")
    private fun removeAp(ssid: String) {
        Logger.i(TAG, "Removing AP: $ssid")
        val networkId = getExistingNetworkId(ssid)
        if (networkId == -1) {
            Logger.e(TAG, "Not found AP: $ssid")
            return
        }

        wifiManager.removeNetwork(networkId)
        wifiManager.saveConfiguration()
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun routeNetworkRequestsThroughWifi(ssid: String) {
        // Unregistering first keeps a single request outstanding when this is called again for
        // another SSID.
        unregisterNetworkCallback(networkCallback)

        val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()

        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // onAvailable can fire for any Wi-Fi network that meets the request. The process
                // is bound only when the connected SSID equals ssid exactly; any other network
                // just clears the binding, so traffic is not held on the wrong one.
                if (getNetworkSsid(context).equals(ssid, ignoreCase = false)) {
                    releaseNetworkRoute()
                    createNetworkRoute(network)
                } else {
                    releaseNetworkRoute()
                }
            }
        }

        // requestNetwork keeps the request, and its callback, active until
        // unregisterNetworkCallback is called.
        connectivityManager.requestNetwork(request, networkCallback)
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun unregisterNetworkCallback(callback: ConnectivityManager.NetworkCallback?) {
        // Any exception from unregistering is swallowed, and finally resets the field whether or
        // not the call succeeded, so a stale callback is not unregistered twice.
        if (callback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(callback)
            } catch (ex: Exception) {
            } finally {
                this.networkCallback = null
            }
        }
    }

    /**
     * Try to connect the device with a network, whose SSID is `networkSSID`, and password is
     * `networkPasskey`.
     */
    @Suppress("DEPRECATION")
    fun connectToAP(networkSSID: String, networkPasskey: String): Int {
        Logger.i(TAG, "* connectToAP")

        if (isConnected(networkSSID)) {
            Logger.i(TAG, "Already connected to: $networkSSID")
            return getExistingNetworkId(networkSSID)
        }

        var res = getExistingNetworkId(networkSSID)
        if (res == -1) {
            res = createNetworkConfig(networkSSID, networkPasskey)
        }
        if (res != -1) {

            connectToNetworkById(res)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                routeNetworkRequestsThroughWifi(networkSSID)
            }
        }
        return res
    }

    /**
     * The stored old AP is cleared only when the device is already on it; otherwise it stays in
     * Config while connectToKnownAp tries to reconnect.
     */
    fun connectToOldAp() {
        val ap = Config.getOldWifiAp(context)
        if (ap == null) {
            Logger.i(TAG, "Old AP is not set")
            return
        }

        if (isConnected(ap)) {
            Logger.i(TAG, "Already connected to: $ap")
            Config.setOldWifiAp(context, null)
            return
        }

        Logger.i(TAG, "Connect to old AP: $ap")
        connectToKnownAp(ap)
    }

    @Suppress("DEPRECATION")
    fun disablePrinterAp() {
        val ssid = Config.getPrinterSsid(context)
        if (ssid != null) {
            val networkId = getExistingNetworkId(ssid)

            val success = wifiManager.disableNetwork(networkId)
            if (!success) {
                Logger.d(TAG, "# disableNetwork failed")
            }

            Config.setPrinterSsid(context, null)
        }
    }

    @Suppress("DEPRECATION")
    fun disableWifi() {
        Logger.i(TAG, "Restoring wifi state")

        try {
            wifiManager.setWifiEnabled(false)
        } catch (e: Exception) {
            Logger.e(TAG, "Exception during disableWifi")
        }
    }

    @SuppressWarnings("deprecation")
    fun disconnect(wasConnected: Boolean) {
        Logger.i(TAG, "* disconnect")

        // wasConnected picks the restore path: reconnect to the AP stored in Config, or switch WiFi off
        // after dropping the printer network's request and the process binding to it.
        if (wasConnected) {
            // The old-AP branch leaves the network callback and process binding as they are; only
            // the other branch releases them before Wi-Fi is turned off.
            connectToOldAp()
        } else {
            if (Build.VERSION.SDK_INT >= 21) {
                unregisterNetworkCallback(networkCallback)
                releaseNetworkRoute()
            }
            disableWifi()
        }
    }

    @SuppressWarnings("deprecation")
    fun enableWiFi() {
        Logger.d(TAG, "Enabling wifi")

        try {
            wifiManager.setWifiEnabled(true)
        } catch (e: Exception) {
            Logger.e(TAG, "Exception during setWifiEnabled")
        }
    }

    /**
     * Removes the saved configuration before clearing the stored SSID; when none is stored,
     * nothing happens.
     */
    fun forgetPrinterAp() {
        val ap = Config.getPrinterSsid(context)
        if (ap != null) {
            removeAp(ap)
            Config.setPrinterSsid(context, null)
        }
    }

    /**
     * Matches lowercase substrings anywhere in the name, so "DIRECT-AB12" matches through
     * "direct-"; null is never a printer.
     */
    fun isPrinter(ap: String?): Boolean {
        if (ap == null) {
            return false
        }

        val ap = ap.lowercase()
        return ap.contains(EPSON_SSID) || ap.contains(CANON_SSID) || ap.contains(TEST_SSID)
    }

    fun isPrinterConnected(selectedPrinter: String): Boolean {
        val wifiInfo = wifiManager.connectionInfo
        if (wifiInfo.supplicantState == SupplicantState.COMPLETED) {
            val wifiSSID = wifiInfo.ssid
            if (areApEqual(selectedPrinter, wifiSSID)) {
                Logger.i(TAG, "Already connected")
                return true
            }
        }

        return false
    }

    fun searchForAnyPrinter(): String? {
        val aps = wifiManager.scanResults
        // Sorts the scan list in place, strongest first: calculateSignalLevel maps each RSSI to
        // 0–99, and subtracting o1's level from o2's gives descending order.
        aps.sortWith(Comparator { o1, o2 ->
            val signalLevel1 = WifiManager.calculateSignalLevel(o1.level, 100)
            val signalLevel2 = WifiManager.calculateSignalLevel(o2.level, 100)
            signalLevel2 - signalLevel1
        })

        val printerSsids = ArrayList<String>()

        Logger.d(TAG, "Searching for printer, from " + aps.size + " AP's")
        for (entry in aps) {
            Logger.d(TAG, "Found AP: " + entry.SSID)

            val ssid = entry.SSID.lowercase()
            // Same substring rules as isPrinter, applied to the lowercased SSID while the original
            // spelling is kept for the result.
            if (ssid.contains(TEST_SSID) || ssid.contains(CANON_SSID) || ssid.contains(EPSON_SSID)) {
                printerSsids.add(entry.SSID)
            }
        }

        when (printerSsids.size) {
            // With no matches this branch does not return: the loop below finds nothing and the
            // final expression gives null.
            0 -> {
                Logger.d(TAG, "Not found any printer AP's")
            }
            1 -> return printerSsids[0]
        }

        // There are multiple printers available
        // Prefer one with a stored password; fallback to the first one.
        for (printerSsid in printerSsids) {
            val pwd = Config.getPrinterPassword(context, printerSsid)
            if (pwd != null) {
                return printerSsid
            }
        }

        return if (printerSsids.size >= 1) {
            printerSsids[0]
        } else
            null
    }

    /**
     * Needs an exact, case-sensitive match against the latest scan results; it does not start a
     * scan, so a stale list can miss the printer.
     */
    fun searchForPrinter(ssid: String?): String? {
        if (ssid == null) {
            return null
        }

        // Scan an existing list
        val aps = wifiManager.scanResults
        if (aps == null || aps.isEmpty()) {
            Logger.i(TAG, "AP list is empty")
            return null
        }

        for (ap in aps) {
            if (ssid == ap.SSID) {
                return ap.SSID
            }
        }

        Logger.i(TAG, "Selected printer not found")
        return null
    }

    fun startScan() {
        // Only asks for a scan; the search methods later read whatever results
        // wifiManager.scanResults then holds.
        wifiManager.startScan()
    }

    companion object {

        /**
         * These fragments are lowercase because they are compared against lowercased SSIDs.
         */
        private val CANON_SSID = "ip110series"

        private val EPSON_SSID = "direct-"
        private val TEST_SSID = "namna1-"

        private val TAG = WiFiUtils::class.java.simpleName

        /**
         * Strips any run of leading quotes and any run of trailing quotes, so "\"\"ab\"" becomes
         * ab; an empty string stays "".
         */
        private fun trimQuotes(str: String): String {
            return if (TextUtils.isEmpty(str)) {
                ""
            } else {
                // Quotation marks are optional
                val str = str.replaceFirst("^\"*".toRegex(), "")
                // Remove trailing quotes
                str.replaceFirst("\"*$".toRegex(), "")
            }
        }
    }
}
