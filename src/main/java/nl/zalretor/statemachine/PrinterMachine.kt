/*
 * Tracks printer connectivity and print jobs as a state machine whose current State is exposed as
 * LiveData. Bus events and the public print, start and stop calls feed Actions into the machine,
 * and each handler returns the next State. A one-second Timer calls recheckState: if no printer
 * activity has been recorded within PRINT_TIMEOUT, it forces Offline and asks WiFiMachine to
 * restore the connection; otherwise it polls for a USB printer while Offline. Every printer event
 * refreshes lastAccess, which acts as the shared freshness stamp.
 */
package nl.zalretor.statemachine

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import com.squareup.otto.Subscribe
import timber.log.Timber
import nl.zalretor.App
import nl.zalretor.PrintActivity
import nl.zalretor.events.EpsonPrinterDiscoveredEvent
import nl.zalretor.events.PrintFinishedEvent
import nl.zalretor.events.PrinterAliveEvent
import nl.zalretor.events.PrinterStatusEvent
import nl.zalretor.events.UsbPrinterDiscoveredEvent
import nl.zalretor.statemachine.base.BaseAction
import nl.zalretor.statemachine.base.BaseState
import nl.zalretor.statemachine.base.StateMachine
import nl.zalretor.utils.BusHolder
import nl.zalretor.utils.Config
import nl.zalretor.utils.FlosstickDi
import java.util.Timer
import java.util.TimerTask

class PrinterMachine {

  private val handler = Handler(Looper.getMainLooper())
  private val wifiMachine = FlosstickDi.getRoot().get(WiFiMachine::class.java)

  val errorMessage = MutableLiveData<String>()

  private var selectedFile = ""
  private var selectedRange = listOf<Int>()
  private var selectedIntent = Intent()
  /**
   * Wall-clock milliseconds of the last printer activity; 0 disables the timeout check in
   * recheckState.
   */
  private var lastAccess: Long = 0

  /**
   * Set only outside ATX mode by onUsbPrinterDiscovered, and gates the ATX client route in the
   * Print handler.
   */
  private var onUSB: Boolean = false

  private var wifiState: WiFiMachine.State = WiFiMachine.State.Init

  private val stateMachine = StateMachine.create<Action, State>(initialState = State.Init) {
    onInit {
      Action.Init
    }

    on<Action.Init> {
      // Outside ATX mode, the timer starts with the first Offline, Online or Print action instead.
      if (Config.isAtx()) {
        startTimer()
      }
      State.Offline
    }

    on<Action.Offline> {
      startTimer()
      State.Offline
    }

    on<Action.Online> {
      startTimer()
      // An Online action during a job keeps Printing, so discovery events do not end it; only
      // PrintFinished, Stop or Offline leave it.
      if (state == State.Printing) state else State.Online
    }

    on<Action.Print> {
      startTimer()
      // Stamping here gives the job PRINT_TIMEOUT of printer silence before recheckState forces
      // Offline.
      lastAccess = System.currentTimeMillis()
      val document = selectedFile
      val attributes = selectedIntent
      val printRange = selectedRange

      with(App.getApp().atxClient) {
        // The ATX client is used only when it is online, USB is reported online and the type is
        // EPSON; return@on skips the direct-driver branch below.
        if (isOnline() && onUSB && App.getApp().printerType == PrintActivity.PrinterType.EPSON) {
          processSettings(attributes)
          setPrintRange(printRange.toMutableList())
          setPrinterType(App.getApp().printerType)
          print()
          return@on State.Printing
        }
      }
      when (App.getApp().printerType) {
        PrintActivity.PrinterType.CANON -> {
          App.getApp().canonPrinter.printDocument(document, attributes)
        }
        PrintActivity.PrinterType.EPSON -> {
          App.getApp().epsonPrinter.printDocument(document, printRange, attributes)
        }
        else -> {
        }
      }
      State.Printing
    }

    on<Action.PrintFinished> {
      lastAccess = System.currentTimeMillis()
      State.Online
    }

    on<Action.Stop> {
      stopTimer()
      State.Stop
    }
  }

  private fun checkForUsbPrinter() {
    // Polling happens only while Offline, so scanning stops once a printer is found and Online is
    // reached.
    if (state.value != State.Offline) {
      return
    }
    val usbManager = App.getApp().getSystemService(Context.USB_SERVICE) as UsbManager?
    if (usbManager != null) {
      // A matching device refreshes lastAccess and triggers searchForUsb; if none matches after
      // the loop, recheckUsb is called instead.
      var found = false
      for ((_, device) in usbManager.deviceList) {
        Timber.d(device.toString())
        // Epson USB printer (vendor 0x04B8)
        if (device.vendorId == 1208 && device.productId == 183) {
          found = true
          lastAccess = System.currentTimeMillis()
          App.getApp().epsonPrinter.searchForUsb()
        }
      }
      if (!found) {
        App.getApp().epsonPrinter.recheckUsb()
      }
    }

  }

  private fun recheckState() {
    // For example, lastAccess = 10000 and now = 42001 gives 32001 > 32000, so it times out; at
    // exactly 32000 it does not. Resetting to 0 makes this fire only once per activity stamp.
    if (lastAccess != 0L && System.currentTimeMillis() - lastAccess > PRINT_TIMEOUT) {
      lastAccess = 0
      stateMachine.process(Action.Offline)
      wifiMachine.restoreConnection()
    } else {
      checkForUsbPrinter()
    }
  }

  private var timer: Timer? = null

  init {
    // observeForever has no lifecycle owner, so wifiState stays current for this object's whole
    // life.
    wifiMachine.state.observeForever {
      if (it != null) {
        wifiState = it
      }
    }
    BusHolder.register(this)
  }

  val state: LiveData<State>
    get() = stateMachine

  fun isPrinterOnline(): Boolean {
    return state.value == State.Online
  }


  private fun startTimer() {
    // The guard keeps one timer no matter how many actions call this; it runs at once and then
    // every second on the Timer's own thread.
    if (timer != null) {
      return
    }

    timer = Timer()
    timer?.schedule(object : TimerTask() {
      override fun run() {
        recheckState()
      }
    }, 0, STATE_RECHECK_INTERVAL)
  }

  private fun stopTimer() {
    // A cancelled java.util.Timer cannot be rescheduled, so nulling it lets a later startTimer
    // create a new one.
    timer?.cancel()
    timer?.purge()
    timer = null
  }


  @Subscribe
  fun onEpsonPrinterDiscovered(event: EpsonPrinterDiscoveredEvent) {
    lastAccess = System.currentTimeMillis()
    stateMachine.process(Action.Online)
  }

  @Subscribe
  fun onFinishPrint(event: PrintFinishedEvent) {
    lastAccess = System.currentTimeMillis()
    stateMachine.process(Action.PrintFinished)
  }

  fun onPrintFailed() {
    lastAccess = System.currentTimeMillis()
    stateMachine.process(Action.PrintFinished)
  }

  @Subscribe
  fun onPrinterStatusEvent(event: PrinterStatusEvent) {
    // Status and alive events only postpone the timeout; they never change state.
    lastAccess = System.currentTimeMillis()
  }

  @Subscribe
  fun onPrinterUpdateEvent(event: PrinterAliveEvent) {
    lastAccess = System.currentTimeMillis()
  }

  @Subscribe
  fun onUsbPrinterDiscovered(event: UsbPrinterDiscoveredEvent) {
    if (Config.isAtx()) {
      return
    }
    onUSB = event.isOnline
  }

  /**
   * The fields must be set before processing, because the Print handler reads them.
   */
  fun print(selectedFile: String, selectedRange: List<Int>, selectedIntent: Intent) {
    this.selectedFile = selectedFile
    this.selectedRange = selectedRange
    this.selectedIntent = selectedIntent
    stateMachine.process(Action.Print)
  }

  fun start() {
    stateMachine.process(Action.Offline)
  }

  fun stop() {
    stateMachine.process(Action.Stop)
  }

  sealed class Action : BaseAction {
    object Init : Action()
    object Print : Action()
    object PrintFinished : Action()
    object Online : Action()
    object Offline : Action()
    object Stop : Action()
  }

  enum class State : BaseState {
    Init,
    Offline,
    Online,
    Printing,
    Stop
  }

  companion object {
    /**
     * Both values are in milliseconds.
     */
    private const val PRINT_TIMEOUT = 32000L
    private const val STATE_RECHECK_INTERVAL = 1000L
  }
}
