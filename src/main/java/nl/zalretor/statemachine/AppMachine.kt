/*
 * Runs a small state machine that follows the app going to the foreground or background and the
 * WiFi machine's state, and exposes its state as LiveData. Each action leads to the state of the
 * same name. Starting also starts the WiFi and printer machines. Finishing stops them unless
 * Config.isAtx() holds, and schedules a two-second check on the main looper. The init block gets
 * both machines from FlosstickDi and watches the WiFi state.
 */
package nl.zalretor.statemachine

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.Observer
import android.content.Context
import android.os.Handler
import android.os.Looper
import nl.zalretor.App
import nl.zalretor.log.Logger
import nl.zalretor.statemachine.base.BaseAction
import nl.zalretor.statemachine.base.BaseState
import nl.zalretor.statemachine.base.StateMachine
import nl.zalretor.utils.Config
import nl.zalretor.utils.FlosstickDi

// Follows the app's foreground/background lifecycle and starts or stops the WiFi and printer machines.
class AppMachine {

    private val context: Context = App.getApp()
    private var handler: Handler = Handler(Looper.getMainLooper())

    enum class State : BaseState {
        Init, Starting, Ready, Finishing, Stopped
    }

    sealed class Action : BaseAction {
        object Init : Action()
        object Starting : Action()
        object Ready : Action()
        object Finishing : Action()
        object Stopped : Action()
    }

    /**
     * The Starting and Finishing handlers use the lateinit machine fields that init assigns below.
     */
    private val stateMachine: StateMachine<Action, State> = StateMachine.create(initialState = State.Init) {
        onInit { Action.Init }

        on<Action.Init> { State.Init }
        on<Action.Starting> {
            wifiMachine.start()
            printerMachine.start()
            State.Starting
        }
        on<Action.Ready> { State.Ready }
        on<Action.Finishing> {
            // On ATX config both machines keep running in the background, and only the delayed
            // restart check is scheduled.
            if (!Config.isAtx()) {
                wifiMachine.stop()
                printerMachine.stop()
            }
            // Restart after a short delay if the app became active again meanwhile
            handler.postDelayed({
                if (App.getApp().isActive) processAction(Action.Starting)
            }, 2000L)
            State.Finishing
        }
        on<Action.Stopped> { State.Stopped }
    }
    private lateinit var wifiMachine: WiFiMachine
    private lateinit var printerMachine: PrinterMachine

    /**
     * The StateMachine itself is returned as the LiveData, so observers see every state it moves
     * to.
     */
    val state: LiveData<State>
        get() = stateMachine

    companion object {
        private const val TAG = "AppMachine"
    }

    init {
        val baseBinder = FlosstickDi.getRoot()
        wifiMachine = baseBinder.get(WiFiMachine::class.java)
        printerMachine = baseBinder.get(PrinterMachine::class.java)

        // observeForever has no lifecycle owner, so nothing removes this observer automatically.
        wifiMachine.state.observeForever(object : Observer<WiFiMachine.State> {
            override fun onChanged(newState: WiFiMachine.State?) {
                if (newState == null) return

                // A WiFi stop while the app is active restarts both machines.
                if (newState == WiFiMachine.State.Stopped && App.getApp().isActive) {
                    wifiMachine.start()
                    printerMachine.start()
                }

                // Only the first active WiFi state sends Ready. For example, Connecting then
                // Connected during Starting sends Ready once, because Connected arrives when the
                // state is already Ready.
                if (state.value != State.Ready) {
                    when (newState) {
                        WiFiMachine.State.Searching, WiFiMachine.State.Ready,
                        WiFiMachine.State.ApAvailable, WiFiMachine.State.Connected,
                        WiFiMachine.State.Connecting -> {
                            // Without the isActive check, WiFi coming up after the app went to the
                            // background would move the machine out of Finishing.
                            if (App.getApp().isActive) stateMachine.process(Action.Ready)
                        }
                        else -> Unit
                    }
                }
            }
        })
    }

    fun onAppInBackground() {
        Logger.i(TAG, "onAppInBackground")
        stateMachine.process(Action.Finishing)
    }

    fun onAppInForeground() {
        Logger.i(TAG, "onAppInForeground")
        stateMachine.process(Action.Starting)
    }

    fun onBootReceived() {

    }

}
