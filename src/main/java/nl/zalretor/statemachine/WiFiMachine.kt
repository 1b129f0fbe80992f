/*
 * Drives the device's Wi-Fi through a state machine that finds a printer access point, joins it,
 * and later puts the earlier network back. Start records the network joined before and whether
 * Wi-Fi was on, then switches Wi-Fi on. Ready starts a polling search that leads to ApAvailable. A
 * Connect action joins the printer with timed retries. Failure or Stop rejoins the old network and
 * sets Wi-Fi back to its old on/off setting. Handlers re-post actions to a main-thread Handler
 * after delays, forming polling loops. A Timer calls recheckState every 2 s to align the state
 * with the SSID actually joined. Session facts persist in Config, so a new machine's onInit can
 * tell whether an earlier session was left unrestored.
 */
package nl.zalretor.statemachine

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.os.Handler
import android.os.Looper
import timber.log.Timber
import java.util.Timer
import java.util.TimerTask
import nl.zalretor.App
import nl.zalretor.log.Logger
import nl.zalretor.service.WiFiStateService
import nl.zalretor.statemachine.base.BaseAction
import nl.zalretor.statemachine.base.BaseState
import nl.zalretor.statemachine.base.StateMachine
import nl.zalretor.utils.Config
import nl.zalretor.utils.FlosstickDi
import nl.zalretor.utils.WiFiUtils

/**
 * Every handler below ends by yielding a State, and handlers for the wrong current state yield the
 * unchanged state.
 */
class WiFiMachine {

    companion object {
        private const val TAG = "WiFiMachine"
        /**
         * Shared by three things: the search re-post, the Connect retry after switching Wi-Fi on,
         * and the one-off check after Connected.
         */
        private const val SCAN_RECHECK = 2000L
        private const val STATE_RECHECK_INTERVAL = 2000L
        /**
         * Delay between checks in both the RestoreConnection loop and the Stop loop.
         */
        private const val RESTORE_RECHECK_INTERVAL = 3000L
        /**
         * Each connectToAP gets 30 s before its result is checked, so five attempts can take about
         * 150 s.
         */
        private const val CONNECT_AP_TIMEOUT = 30000L
        /**
         * Delay between Start and the Ready that begins searching.
         */
        private const val WIFI_RECHECK = 5000L
        /**
         * Budgets both restoreAttempts and stopAttempts; the counter is pre-incremented, so five
         * passes give up on the fifth.
         */
        private const val MAX_RESTORE_ATTEMPTS = 5
        /**
         * connectAttempts is bumped only at each 30 s check. The first Connect plus four retries
         * makes five connectToAP calls before ConnectionFailed.
         */
        private const val MAX_CONNECTION_ATTEMPTS = 5

    }

    /**
     * SSID of the printer network, set by Connect or adopted by recheckState; the Connected check
     * and recheckState compare the joined SSID against it.
     */
    internal var printerAp: String? = null
    /**
     * Network to return to; the restore loop and recheckState compare the joined SSID with it.
     */
    internal var oldAp: String? = null
    private lateinit var appMachine: AppMachine
    /**
     * Null means no polling timer is running, which is what makes startTimer idempotent.
     */
    private var timer: Timer? = null

    /**
     * Every delayed re-post of an action runs on the main thread through this handler.
     */
    private val handler = Handler(Looper.getMainLooper())

    internal val context = App.getApp()
    internal val wifiUtils = WiFiUtils(App.getApp())

    /**
     * Gates the public entry points and onInit; when false, onInit goes straight to Stopped.
     */
    private var enabled = true

    init {
        // AppMachine is looked up later, once the DI root is available
        handler.postDelayed({
            appMachine = FlosstickDi.getRoot().get(AppMachine::class.java)
        }, 500)
    }

    enum class State : BaseState {
        Init,
        Starting,
        Searching,
        ApAvailable,
        Connecting,
        Connected,
        ConnectionFailed,
        Restoring,
        RestoreFailed,
        Ready,
        Stopped,
        Error
    }


    sealed class Action : BaseAction {
        object Start : Action()
        class Connect(val ap: String, val password: String) : Action()
        object ApAvailable : Action()
        object Connected : Action()
        object ConnectionFailed : Action()
        object RestoreConnection : Action()
        object Ready : Action()
        object Searching : Action()
        object Stopped : Action()
        object Stop : Action()
        class Error(val message: String) : Action()
    }

    val errorMessage: MutableLiveData<String> = MutableLiveData()

    /**
     * Read-only view of the StateMachine itself, which is a LiveData<State>; the Stop loop reads
     * its value to detect a later Start.
     */
    val state: LiveData<State>
        get() = stateMachine

    private val stateMachine: StateMachine<Action, State> =
        StateMachine.create<Action, State>(
            initialState = State.Init
        ) {
            // These counters live in the builder closure, so every handler shares them for the
            // machine's whole lifetime. Only Ready, ApAvailable and a Stop that ends another state
            // reset them.
            var connectAttempts = 0
            var restoreAttempts = 0
            var searchAttempts = 0
            var stopAttempts = 0


            // A null wasConnected flag means no unrestored session, so the machine searches at
            // once; otherwise it first tries to rejoin the old network.
            onInit {
                if (!enabled) Action.Stopped else
                    if (isPristine()) Action.Ready else Action.RestoreConnection
            }

            on<Action.Start> {

                // A stored old AP from an unfinished session wins over the current SSID, which may
                // already be the printer's.
                oldAp = Config.getOldWifiAp(context) ?: wifiUtils.connectedSsid

                // Only the first Start after a reset records whether Wi-Fi was on before it was
                // switched on. For example, if it was off, false is stored, and Stop later turns
                // Wi-Fi off and disconnects.
                if (Config.isWifiWasConnected(context) == null) {
                    val wasEnabled = enableWiFi(true)
                    Config.setWifiWasConnected(context, wasEnabled)
                    WiFiStateService.startService()
                } else {
                    if (!wifiUtils.isWifiEnabled) enableWiFi(true)
                }
                // After WIFI_RECHECK (5 s), Ready is processed to begin searching.
                handler.postDelayed({
                    if (wifiUtils.isWifiEnabled) {
                        processAction(Action.Ready)
                    } else {
                        processAction(Action.Ready)
                    }

                }, WIFI_RECHECK)
                startTimer()
                State.Starting
            }

            on<Action.Ready> {
                // Resetting the counter makes the first search pass trigger a scan.
                searchAttempts = 0
                processAction(Action.Searching)
                startTimer()
                State.Ready
            }
            on<Action.Searching> {

                // The search ends when the app is not in the foreground, and a Stop is queued
                // unless the machine is already stopped.
                if (!App.getApp().isActive()) {
                    if (state != State.Stopped) processAction(Action.Stop)
                    return@on state
                }

                // With Wi-Fi off the loop ends without a re-post; onWiFiEnabled processes Ready,
                // which starts it again.
                if (!wifiUtils.isWifiEnabled) return@on state
                // Scans on passes 0, 5, 10 and so on, roughly every 10 s at a 2 s re-post; other
                // passes only call searchForAnyPrinter.
                if (searchAttempts++ % 5 == 0) {
                    wifiUtils.startScan()
                }
                val printerSsid = wifiUtils.searchForAnyPrinter()
                if (printerSsid != null) {
                    Config.setPrinterSsid(context, printerSsid)
                    // No re-post here, so the search loop ends once a printer is found.
                    processAction(Action.ApAvailable)
                } else {
                    handler.postDelayed({ processAction(Action.Searching) }, SCAN_RECHECK)
                }
                State.Searching
            }

            on<Action.ApAvailable> {
                // A found printer gives fresh budgets for both connecting and restoring.
                connectAttempts = 0
                restoreAttempts = 0
                State.ApAvailable
            }

            on<Action.Connect> {
                // Only the first Connect, which arrives in ApAvailable, saves the old network, so
                // retries made in Connecting don't overwrite it.
                if (state == State.ApAvailable) rememberNetworkState()
                if (state == State.ApAvailable || state == State.Connecting) {
                    printerAp = action.ap
                    if (wifiUtils.isWifiEnabled) {
                        // Already on the printer network: go straight to Connected without
                        // starting the timeout check.
                        if (wifiUtils.connectedSsid == action.ap) return@on State.Connected
                        wifiUtils.connectToAP(action.ap, action.password)
                        handler.postDelayed({
                            val nextAction =
                                if (wifiUtils.connectedSsid == action.ap) Action.Connected else {
                                    if (++connectAttempts < MAX_CONNECTION_ATTEMPTS)
                                        Action.Connect(action.ap, action.password)
                                    else
                                        Action.ConnectionFailed
                                }
                            processAction(nextAction)
                        }, CONNECT_AP_TIMEOUT)
                    } else {
                        // Switching Wi-Fi on and retrying 2 s later doesn't count against
                        // connectAttempts.
                        wifiUtils.enableWiFi()
                        handler.postDelayed({
                            processAction(Action.Connect(action.ap, action.password))
                        }, SCAN_RECHECK)
                    }
                    State.Connecting
                } else {
                    state
                }
            }

            on<Action.Connected> {
                // ApAvailable is accepted too, because recheckState reports a printer that was
                // joined without Connect.
                if (state == State.Connecting || state == State.Connected || state == State.ApAvailable) {
                    // One check 2 s later; if the joined SSID no longer matches printerAp, the
                    // connection is treated as failed.
                    handler.postDelayed({
                        if (wifiUtils.connectedSsid != printerAp) {
                            processAction(Action.ConnectionFailed)
                        }
                    }, SCAN_RECHECK)
                    State.Connected
                } else {
                    state
                }
            }

            on<Action.ConnectionFailed> {
                // Failure counts only while connecting or connected, and always leads to restoring
                // the old network.
                if (state == State.Connecting || state == State.Connected) {
                    processAction(Action.RestoreConnection)
                    State.ConnectionFailed
                } else {
                    state
                }
            }

            on<Action.RestoreConnection> {
                // Each pass drops the printer network and asks to rejoin the old one before it
                // counts the attempt.
                restoreApInternal()
                if (++restoreAttempts < MAX_RESTORE_ATTEMPTS) {
                    handler.postDelayed({
                        // Restoring is done when the old network is joined or none was recorded;
                        // otherwise another pass follows.
                        val nextAction = if (oldAp == wifiUtils.connectedSsid) Action.Ready
                        else
                            if (oldAp == null) Action.Ready else Action.RestoreConnection
                        processAction(nextAction)
                    }, RESTORE_RECHECK_INTERVAL)
                    State.Restoring
                } else {
                    // Once the budget is spent, searching resumes even though the old network was
                    // not restored.
                    processAction(Action.Ready)
                    State.RestoreFailed
                }
            }
            on<Action.Stop> {
                // Only a Stop coming from another state resets the counter; Stops that re-queue
                // themselves while Stopped keep counting.
                if (state != State.Stopped) stopAttempts = 0
                // The saved flag turns Wi-Fi on when true and off when false, and leaves it as it
                // is when null.
                enableWiFi(Config.isWifiWasConnected(context))
                restoreConnectionInternal()
                // Stop re-queues itself every 3 s until the old AP is back, or until WiFi is off
                // if it was off before, for at most MAX_RESTORE_ATTEMPTS checks. Only then is
                // Stopped processed. A Start since then ends it.
                handler.postDelayed({
                    if (this@WiFiMachine.state.value != State.Stopped) return@postDelayed
                    val wasConnected = Config.isWifiWasConnected(context)
                    // This branch covers true or unknown. It waits for the old AP, stopping at
                    // once when none is stored, when it is joined, or on the fifth check (about 15
                    // s).
                    if (wasConnected == null || wasConnected != false) {
                        val oldAp = Config.getOldWifiAp(context)
                        val current = wifiUtils.connectedSsid
                        if (oldAp != null && current != oldAp && ++stopAttempts < MAX_RESTORE_ATTEMPTS)
                            processAction(Action.Stop)
                        else
                            processAction(Action.Stopped)
                    } else {
                        // Wi-Fi was off before Start, so the loop waits for it to go off.
                        // Short-circuiting means that once Wi-Fi is off, no attempt is counted.
                        if (!wifiUtils.isWifiEnabled || ++stopAttempts >= MAX_RESTORE_ATTEMPTS)
                            processAction(Action.Stopped)
                        else
                            processAction(Action.Stop)
                    }
                }, RESTORE_RECHECK_INTERVAL)
                State.Stopped
            }

            on<Action.Stopped> {
                // resetState clears the session only if the old network is back; either way
                // polling ends.
                resetState()
                stopTimer()
                State.Stopped
            }
        }


    fun start() {
        if (enabled) stateMachine.process(Action.Start)
    }

    /**
     * Same as stop, which already checks enabled.
     */
    fun appNotActiveFromService() {
        if (enabled) stop()
    }

    fun connect(ap: String, password: String) {
        stateMachine.process(Action.Connect(ap, password))
    }

    fun restoreConnection() {
        stateMachine.process(Action.RestoreConnection)
    }

    fun stop() {
        if (enabled)
            stateMachine.process(Action.Stop)
    }


    /**
     * True when Start has not run since the last resetState.
     */
    private fun isPristine(): Boolean {
        return Config.isWifiWasConnected(context) == null
    }

    /**
     * Runs on the Timer's thread every 2 s while polling is active.
     */
    private fun recheckState() {
        if (state == null) return
        when (state.value) {
            State.Stopped -> return
            else -> {}
        }
        if (wifiUtils.isWifiEnabled) {
            val currentSsid = wifiUtils.connectedSsid
            Timber.d("%s / %s / %s", currentSsid, oldAp, printerAp)
            // Branches are tried in order. If oldAp is null and Wi-Fi is on but not joined, the
            // null SSID matches the oldAp branch.
            when (currentSsid) {
                oldAp -> {
                    // Don't restart the search while it is running, after a printer AP was found
                    // or while joining it: the old network stays until the printer's takes over.
                    if (state.value != State.Searching && state.value != State.ApAvailable && state.value != State.Connecting)
                        stateMachine.process(Action.Ready)
                }
                printerAp -> {
                    // A null SSID (Wi-Fi on but not joined) is no connection to the printer.
                    if (currentSsid != null && state.value != State.Connected)
                        stateMachine.process(Action.Connected)
                }
                else ->
                    if (currentSsid != null) {
                        // A printer network joined some other way is adopted as printerAp.
                        if (wifiUtils.isPrinter(currentSsid)) {
                            printerAp = currentSsid
                            stateMachine.process(Action.Connected)
                        } else {
                            Timber.i("Unexpected AP %s", currentSsid)
                            // Another network replacing the printer's while connected sends the
                            // machine back to searching.
                            if (state.value == State.Connected)
                                stateMachine.process(Action.Ready)
                        }
                    }
            }
        }
    }


    /**
     * Null leaves Wi-Fi unchanged. The return value is the state before the change, which Start
     * stores as wasConnected.
     */
    internal fun enableWiFi(desiredWiFiState: Boolean?): Boolean {
        val wasEnabled = wifiUtils.isWifiEnabled
        if (desiredWiFiState == true)
            wifiUtils.enableWiFi()
        else if (desiredWiFiState == false)
            wifiUtils.disableWifi()
        return wasEnabled
    }


    /**
     * Stores the current SSID, or null when Wi-Fi is on but not joined; with Wi-Fi off nothing is
     * stored and any earlier value stays.
     */
    internal fun rememberNetworkState() {
        Logger.i(TAG, "- rememberNetworkState")

        if (wifiUtils.isWifiEnabled) {
            val currentSsid = wifiUtils.connectedSsid
            Config.setOldWifiAp(context, currentSsid)
            if (currentSsid != null) {
                Logger.i(TAG, "WiFi was connected to : $currentSsid")
            } else {
                Logger.i(TAG, "WiFi was enabled but not connected")
            }
        } else {
            Logger.i(TAG, "WiFi was not enabled")
        }
    }

    /**
     * Keeps the persisted session while a different network is joined, so the next onInit sees it
     * and restores first.
     */
    internal fun resetState() {
        val oldSsid = Config.getOldWifiAp(context)
        val currentSsid = wifiUtils.connectedSsid
        if (oldSsid == null || oldSsid == currentSsid) {
            Logger.i(TAG, "Reset WiFi state")
            Config.setWifiWasConnected(context, null)
            Config.setPrinterSsid(context, null)
            WiFiStateService.stopService()
        }
    }

    /**
     * Unlike restoreConnectionInternal, this never disconnects, whatever the saved flag says.
     */
    internal fun restoreApInternal() {
        Logger.i(TAG, "- restoreApInternal")

        Logger.i(TAG, "Not changing WiFi state")
        wifiUtils.disablePrinterAp()
        wifiUtils.connectToOldAp()
    }

    /**
     * When Wi-Fi was off before Start it only disconnects, because Stop switches Wi-Fi off as
     * well; otherwise it rejoins the old network.
     */
    internal fun restoreConnectionInternal() {
        Logger.i(TAG, "- restoreConnectionInternal")

        val wasConnected = Config.isWifiWasConnected(context)
        if (wasConnected != null && wasConnected == false) {
            Logger.i(TAG, "Disconnecting from scanner")
            wifiUtils.disconnect(false)
        } else {
            Logger.i(TAG, "Not changing WiFi state")
            wifiUtils.connectToOldAp()
        }
    }

    /**
     * The first check runs 2 s after scheduling, then every 2 s.
     */
    internal fun startTimer() {
        if (timer != null) return
        timer = Timer()
        timer?.schedule(object : TimerTask() {
            override fun run() {
                recheckState()
            }
        }, STATE_RECHECK_INTERVAL, STATE_RECHECK_INTERVAL)
    }

    /**
     * A cancelled Timer cannot take new tasks, so it is nulled and startTimer builds a new one.
     */
    internal fun stopTimer() {
        timer?.cancel()
        timer?.purge()
        timer = null
    }


/**
 * Processes Ready from any state, Connecting included, which restarts the search.
 */
fun onWiFiEnabled() {
    if (enabled) stateMachine.process(Action.Ready)
}

fun onWiFiDisabled() {

}

fun onWiFiConnected() {

}

}
