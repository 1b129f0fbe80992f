/*
 * Drives one print request through three states: Ready, Connecting and Printing. A print is sent
 * at once when the printer is online. Otherwise, if a WiFi access point is available, the code
 * joins the stored printer network or opens the password screen, then waits in Connecting. The
 * last file, range and intent are kept in fields, so the WiFi observer and onWiFiPasswordEntered
 * can replay the same request. A PrintFinishedEvent from the bus, stop or WiFi restoring brings
 * the machine back to Ready.
 */
package nl.zalretor.statemachine

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.Observer
import android.content.Intent
import android.os.Handler
import com.squareup.otto.Subscribe
import nl.zalretor.App
import nl.zalretor.activity.PasswordActivity
import nl.zalretor.events.PrintFinishedEvent
import nl.zalretor.statemachine.base.BaseAction
import nl.zalretor.statemachine.base.BaseState
import nl.zalretor.statemachine.base.StateMachine
import nl.zalretor.statemachine.base.StateMachine.Transition
import nl.zalretor.utils.BusHolder
import nl.zalretor.utils.Config
import nl.zalretor.utils.FlosstickDi

class MetaMachine {

    private sealed class Action: BaseAction {
        object Ready: Action()
        class Print(val selectedFile: String, val selectedRange : List<Int>, val selectedIntent: Intent): Action()
        object Printing: Action()
    }

    enum class State: BaseState {
        Ready, Connecting, Printing
    }

    val state : LiveData<State>
        get() = stateMachine

    /**
     * Handler() binds to the Looper of the thread that builds this object, so that thread must
     * have one.
     */
    private var handler = Handler()

    /**
     * These hold the last requested print so it can be replayed later; they stay empty until the
     * first Print action.
     */
    private var selectedFile = ""
    private var selectedRange : List<Int> = emptyList()
    private var selectedIntent: Intent = Intent()

    private var wifiMachine = FlosstickDi.getRoot().get(WiFiMachine::class.java)
    private var printerMachine = FlosstickDi.getRoot().get(PrinterMachine::class.java)

    /**
     * Each handler returns the next state, and returning this.state leaves the state unchanged.
     */
    private val stateMachine = StateMachine.create<Action, State>(initialState = State.Ready) {

                    onInit { Action.Ready }

                    // While WiFi is restoring, the ready action is retried after a second.
                    // Otherwise we go back to the ready state.
                    on<Action.Ready> {
                        if(wifiMachine.state.value == WiFiMachine.State.Restoring ) {
                            // While WiFi keeps restoring, Ready is posted again every 1000 ms. The
                            // current state holds until a retry sees a different WiFi state.
                            handler.postDelayed({this.processAction(Action.Ready)}, 1000)
                            return@on this.state
                        } else {
                            return@on State.Ready
                        }
                    }

                    on<Action.Print> {

                            // The fields are overwritten before the state check, so a Print that
                            // is refused still becomes the request that later replays use.
                            selectedFile = this.action.selectedFile
                            selectedIntent = this.action.selectedIntent
                            selectedRange = this.action.selectedRange

                            // A Print that arrives while in Printing is ignored.
                            if(this.state != State.Ready && this.state != State.Connecting) {
                                return@on this.state
                            }

                            val context = App.getApp()

                            if(printerMachine.isPrinterOnline()) {
                                printerMachine.print(selectedFile, selectedRange, selectedIntent)
                                return@on State.Printing
                            } else if(wifiMachine.state.value == WiFiMachine.State.ApAvailable) {
                                val ssid = Config.getPrinterSsid(context)
                                val password = Config.getPrinterPassword(context, ssid)
                                if(ssid == null) {
                                    // No printer network known, go back to the ready state.
                                    this.processAction(Action.Ready)
                                } else if(password == null) {
                                    // With a known network but no saved password, the password
                                    // screen gets the network name. NEW_TASK is needed because
                                    // App.getApp() is not an activity context.
                                    val intent = Intent(context, PasswordActivity::class.java)
                                    intent.putExtra("extra.name", ssid)
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                    context.startActivity(intent)
                                } else {
                                    wifiMachine.connect(ssid, password)
                                }

                                // All three branches report Connecting. The WiFi observer replays
                                // Print once WiFi reaches Connected.
                                return@on State.Connecting
                            } else if(wifiMachine.state.value == WiFiMachine.State.Connected) {
                                printerMachine.print(selectedFile, selectedRange, selectedIntent)
                                return@on State.Printing
                            }
                            // If the printer is offline and WiFi is neither ApAvailable nor
                            // Connected, the request is dropped and the state stays the same.
                            return@on this.state
                    }

                    on<Action.Printing> {
                        State.Printing
                    }
            }

    init {
        BusHolder.register(this)

        // observeForever is not tied to any lifecycle, so this observer stays active for as long
        // as it remains registered.
        wifiMachine.state.observeForever(object: Observer<WiFiMachine.State> {
            override fun onChanged(state: WiFiMachine.State?) {
                // The replayed Print arrives in Connecting, so it passes the state check. It then
                // prints through the online branch or the Connected branch.
                if(state == WiFiMachine.State.Connected && stateMachine.value == State.Connecting) {
                    stateMachine.process(Action.Print(selectedFile, selectedRange, selectedIntent))
                }
                // Leaving Connecting or Printing for Ready starts the one-second polling in the
                // Ready handler.
                if(state == WiFiMachine.State.Restoring && stateMachine.value != State.Ready) {
                    stateMachine.process(Action.Ready)
                }
            }
        })
    }

    /**
     * This is an Otto subscriber, and it only receives events because init registers it with
     * BusHolder.
     */
    @Subscribe
    fun onPrintFinished(event: PrintFinishedEvent) {
        stateMachine.process(Action.Ready)
    }

    fun onWiFiPasswordEntered() {
        stateMachine.process(Action.Print(selectedFile, selectedRange, selectedIntent))
    }

    fun print(selectedFile: String, selectedRange: List<Int>, selectedIntent: Intent) {
        stateMachine.process(Action.Print(selectedFile, selectedRange, selectedIntent))
    }

    /**
     * The printer and WiFi machines are stopped before the state returns to Ready.
     */
    fun stop() {
        printerMachine.stop()
        wifiMachine.stop()
        stateMachine.process(Action.Ready)
    }
}
