/*
 * Forwards print commands to the ATX through a content-provider query, with each call's name and
 * string arguments carried in the query's selection fields. After the first connect, a timer pings
 * the ATX every few seconds until onDestroy cancels it. The timer is the only state the calls
 * share, so connect has to come before onDestroy for the timer to start and stop. Files are either
 * copied locally from a content URI or handed to a separate file provider by inserting their file
 * URI as content values.
 */
package nl.zalretor.atx

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import timber.log.Timber
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import kotlin.math.min
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import nl.zalretor.App
import nl.zalretor.PrintActivity
import nl.zalretor.bridge.Bridge
import nl.zalretor.bridge.BridgeQueryHandler
import nl.zalretor.utils.PathUtil
import org.json.JSONException
import org.json.JSONObject

class AtxClient(
    val context: Context
) : PrinterInterface {

    /**
     * Stays null until the first connect, and onDestroy sets it back to null so a later connect
     * starts a new timer.
     */
    private var timer: Timer? = null

    private var printerType = PrintActivity.PrinterType.NONE

    /**
     * setPrinterType leaves this unchanged for any type other than HP, Canon or Epson.
     */
    private var printerName = "None"

    private val queryHandler = BridgeQueryHandler(context.contentResolver)

    private val bridge = Bridge(context)

    /**
     * Returns as soon as the query is queued, so callers get no result and no error back. Any
     * reply is tagged with TOKEN_CALL_PRINTER.
     */
    private fun remoteCall(command: String, vararg arguments: String?) {
        Timber.i("Call ATX: %s", command)
        // The command goes as the selection and its arguments as selection args. Any returned
        // cursor is closed unread.
        queryHandler.startQuery(
            TOKEN_CALL_PRINTER,
            null,
            bridge.getProviderUri(AtxConstants.INSTANCE.getPrinterProviderUri()),
            null,
            command,
            arguments,
            null
        )
    }

    /**
     * The first ping runs at once (delay 0), then one every PING_INTERVAL ms on the timer's own
     * thread, not the caller's.
     */
    private fun startTimer() {
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                pingAtx()
            }
        }, 0, PING_INTERVAL)
        this.timer = timer
    }

    override fun cancel() {
        remoteCall("cancel")
    }

    override fun connect(instance: Long) {
        remoteCall("connect", instance.toString())
        // From then on the client pings, so the ATX keeps answering.
        if (timer == null) {
            startTimer()
        }
    }

    /**
     * Returns true once the whole file is copied, false when it could not be opened, read or
     * written.
     */
    fun copyLocalFile(url: String, outPath: String): Boolean {
        val uri = Uri.parse(url)
        val newFile = File(outPath)
        try {
            val input = App.getApp().contentResolver.openInputStream(uri) ?: return false
            input.use {
                // available() is only an estimate of the readable bytes, so it sizes the buffer
                // but never limits how much is copied.
                val filesize = input.available()
                // available() may report 0, and a zero-length buffer would never reach the end of the stream
                val buffer = ByteArray(min(filesize, 1024 * 1024).coerceAtLeast(DEFAULT_BUFFER_SIZE))
                // Opening the stream truncates any file already at outPath.
                FileOutputStream(newFile).use { os ->
                    var readSize = input.read(buffer)
                    while (readSize != -1) {
                        os.write(buffer, 0, readSize)
                        readSize = input.read(buffer)
                    }
                }
            }
            return true
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Reads a status kept by PrinterCallbackProvider; this client does not track it itself.
     */
    fun isOnline(): Boolean {
        return PrinterCallbackProvider.isAtxOnline()
    }

    override fun onDestroy() {
        val timer = timer

        if (timer != null) {
            // cancel stops all further pings and purge clears the cancelled task from the queue,
            // so a later connect's startTimer builds a fresh timer.
            timer.cancel()
            timer.purge()
            this.timer = null
        }
    }

    fun pingAtx() {
        remoteCall("pingAtx")
    }

    override fun print() {
        remoteCall("print")
    }

    override fun processSettings(intent: Intent) {
        val extras = intent.extras
        val json = JSONObject()
        (extras?.keySet() ?: emptySet<String>()).forEach {
            try {
                // If wrapping one extra throws, only that extra is logged and left out; the rest
                // are still sent.
                json.put(it, JSONObject.wrap(extras?.get(it)))
            } catch (e: JSONException) {
                Timber.e(e)
            }
        }
        remoteCall("processSettings", json.toString())
    }

    override fun selectPrinter(printerName: String) {
        remoteCall("selectPrinter", printerName)
    }

    fun sendFile(sUri: String) {
        // Runs in the background, so sendFile returns before the insert happens, and an insert
        // failure is only logged.
        GlobalScope.launch {
            val uriObj = Uri.parse(sUri)
            val file = File(PathUtil.getPath(App.getApp(), uriObj))
            val localUri = Uri.fromFile(file)
            val cv = ContentValues()
            cv.put("fileUri", localUri.toString())
            Timber.i("Sending file (%s)...", file.name)
            Timber.i("File size (%d)...", file.length())
            try {
                val uri = Uri.parse(AtxConstants.INSTANCE.getFileProviderUri())
                App.getApp().contentResolver.insert(uri, cv)
                Timber.i("Sending file... done")
            } catch (e: Exception) {
                Timber.d(e, "Failed to send file via bridge")
            }
        }

    }

    override fun setPrintRange(range: MutableList<Int>) {
        // The list goes as its toString text, for example "[1, 2, 5]", in a single argument.
        remoteCall("setPrintRange", range.toString())
    }

    override fun setPrinterType(type: PrintActivity.PrinterType) {
        printerType = type
        when (type) {
            PrintActivity.PrinterType.HP -> {
                printerName = "HP"
            }
            PrintActivity.PrinterType.CANON -> {
                printerName = "Canon"
            }
            PrintActivity.PrinterType.EPSON -> {
                printerName = "Epson"
            }
            else -> {}
        }
    }

    override fun selectFile(path: String) {
        // Ignore.
    }

    companion object {

        /**
         * Milliseconds between pings.
         */
        private const val PING_INTERVAL = 5000L

        private const val TOKEN_CALL_PRINTER = 200
    }
}
