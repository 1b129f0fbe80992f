/*
 * Drives printing through the Epson ePrint driver SDK and reports each stage on the BusHolder
 * event bus. printDocument runs on a coroutine: it searches for a printer, configures the
 * EPSetting singleton and calls startPrint. The SDK then calls the IPrintListener methods, and
 * onPageBegin renders PDF pages to JPEG one at a time. The search listener fills printers and
 * clears searching, which printDocument polls. printDocument sets imagePath and range, and the
 * page callbacks read them. init must run before any search or print, and onTerminate releases the
 * library afterwards.
 */
package nl.zalretor.printer

import android.content.Intent
import android.net.Uri
import android.preference.PreferenceManager
import com.epson.isv.eprinterdriver.Common.EpsPrinter
import com.epson.isv.eprinterdriver.Common.EpsStatus
import com.epson.isv.eprinterdriver.Ctrl.EPSetting
import com.epson.isv.eprinterdriver.Ctrl.EPrintManager
import com.epson.isv.eprinterdriver.Ctrl.IPrintListener
import com.epson.isv.eprinterdriver.Ctrl.ISearchPrinterListener
import com.epson.isv.eprinterdriver.Ctrl.PageAttribute
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import nl.zalretor.App
import nl.zalretor.PrintActivity
import nl.zalretor.R
import nl.zalretor.events.EpsonPrinterDiscoveredEvent
import nl.zalretor.events.PrintFinishedEvent
import nl.zalretor.events.PrinterAliveEvent
import nl.zalretor.events.PrinterProgressEvent
import nl.zalretor.events.PrinterStatusEvent
import nl.zalretor.events.UsbPrinterDiscoveredEvent
import nl.zalretor.log.Logger
import nl.zalretor.utils.BusHolder
import nl.zalretor.utils.PdfRenderer
import java.io.File

class EpsonPrinter : IPrintListener {

    private val TAG = "Epson"

    /**
     * Passed to findPrinter, and multiplied by 5 to give the number of one-second polling passes
     * that printDocument waits for a search.
     */
    private val SEARCH_TIMEOUT = 10

    private var epManager: EPrintManager
    private var context: App
    /**
     * Set true just before each findPrinter call and set false only in onSearchFinished;
     * printDocument busy-waits on it.
     */
    private var searching = false
    /**
     * Holds at most one printer: onFindPrinter replaces slot 0 instead of appending, and
     * onSearchBegin empties it.
     */
    private val printers = ArrayList<EpsPrinter>()
    private var imagePath = ""
    /**
     * Zero-based page indices chosen for printing; an empty list means every page is printed in
     * order.
     */
    private var range: List<Int> = emptyList()

    fun onTerminate() {
        Logger.i(TAG, "onTerminate")
        // Releases the library that init set up with initEscprLib.
        this.epManager.releaseEscprLib(context)
    }

    /**
     * Logs the status either way, but reports ready only when a status exists and its
     * printerStatus is 0.
     */
    private fun isPrinterReady(): Boolean {
        val status = this.epManager.status
        var msg = "[Printer Status]\n"
        if (null != status) {
            msg += "Status : ${status.printerStatus}\n"
            msg += "Error  : ${status.errorCode}\n"
            msg += "Warning: ${status.warningCode}\n\n"
        }
        Logger.i(TAG, msg)
        return null != status && status.printerStatus == 0
    }

    /**
     * Each intent extra overrides the matching preference value, and a missing extra falls back to
     * that preference.
     */
    private fun loadIntentSettings(data: Intent?) {
        Logger.i(TAG, "loadIntentSettings")
        val context = this.context
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val vDestSize = preferences.getString("destSize", "1")
        val vDestOrient = preferences.getString("destOrient", "0")
        val vDestScaling = preferences.getString("destScaling", "1")
        val vDestMonochrome = preferences.getBoolean("monochrome", true)
        val vDestMedia = preferences.getString("media", "1")
        val vDestBorderless = preferences.getString("borderless", "1")

        val destSize = parseInt(vDestSize)
        val destOrient = parseInt(vDestOrient)
        val destScaling = parseInt(vDestScaling)
        val destMedia = parseInt(vDestMedia)
        val destBorderless = parseInt(vDestBorderless)

        val epsSettings = EPSetting.instance()
        // An intent with no extras bundle is treated like a null intent, so only the preferences
        // are used.
        if (null != data && null != data.extras) {
            Logger.i(TAG, "Intent is set")
            val destSize = data.getIntExtra("destSize", destSize)
            val destOrient = data.getIntExtra("destOrient", destOrient)
            val destScaling = data.getIntExtra("destScaling", destScaling)
            val destMonochrome = data.getBooleanExtra("monochrome", vDestMonochrome)
            val destMedia = data.getIntExtra("media", destMedia)
            val destBorderless = data.getIntExtra("borderless", destBorderless)
            selectPrinterParamsLegacy(epsSettings, destSize, destOrient, destScaling, destMonochrome, destMedia, destBorderless)
        } else {
            Logger.i(TAG, "Intent is null")
            selectPrinterParamsLegacy(epsSettings, destSize, destOrient, destScaling, vDestMonochrome, destMedia,
                destBorderless)
        }
    }

    /**
     * Text that is not a number gives 1, e.g. "abc" -> 1, so a bad setting falls back to a fixed
     * value instead of failing the job.
     */
    private fun parseInt(s: String?): Int {
        return try {
            Integer.parseInt(s!!);
        } catch (nfe: NumberFormatException) {
            Logger.e(TAG, "number format exception in settings")
            1
        }
    }

    /**
     * Posts the failure status before the finished event, so listeners have the reason when the
     * job ends.
     */
    private fun printError(stringId: Int) {
        val string = context.getString(stringId)
        Logger.w(TAG, string)
        BusHolder.post(PrinterStatusEvent(false, string));
        BusHolder.post(PrintFinishedEvent());
    }

    /**
     * Only the size, monochrome and borderless arguments change EPSetting here; the page
     * attribute's other two values are fixed at 0 and 2.
     */
    private fun selectPrinterParamsLegacy(epsSettings: EPSetting, destSize:Int, destOrient:Int,
                                          destScaling:Int, destMonochrome:Boolean, destMedia:Int, destBorderless:Int) {
        Logger.i(TAG, "selectPrinterParamsLegacy")
        epsSettings.setSelPageAttri(
            PageAttribute(
                when (destSize) {
                    0 -> 1
                    1 -> 0
                    2 -> 2
                    3 -> 3
                    4 -> 6
                    5 -> 4
                    else -> 0
                },
                0,
                2))
        epsSettings.setColorMode(if (destMonochrome) 1 else 0)
        // Only the value 2 turns borderless on, so the default "1" prints with borders.
        epsSettings.setBorderless(destBorderless == 2)
    }

    private fun startPrinterDiscovery() {
        // The flag goes up before the search starts, so the polling loop cannot see false before
        // onSearchFinished has run.
        searching = true
        this.epManager.findPrinter(SEARCH_TIMEOUT)
    }

    /**
     * Runs on GlobalScope with blocking sleeps, posting PrinterAliveEvent between waits as a
     * heartbeat. Every early exit goes through printError, so a PrintFinishedEvent is always
     * posted unless the job reaches startPrint.
     */
    fun printDocument(selectedFile: String, range: List<Int>, data: Intent) {
        GlobalScope.launch {
            Logger.i(TAG, "printDocument")
            this@EpsonPrinter.range = range

            BusHolder.post(PrinterAliveEvent())

            Thread.sleep(5000)
            BusHolder.post(PrinterAliveEvent())

            // search for printers
            startPrinterDiscovery()
            // 50 passes: the 50th decrement reaches 0 and gives up after 49 one-second sleeps.
            var searchSecondsLeft = SEARCH_TIMEOUT * 5
            while (searching) {
                searchSecondsLeft--
                if (searchSecondsLeft == 0) {
                    printError(R.string.printerIsNotSelected)
                    return@launch
                }
                Thread.sleep(1000)
                BusHolder.post(PrinterAliveEvent());
            }

            BusHolder.post(PrinterAliveEvent());
            // The first search may finish empty, so a single retry follows after a five-second
            // pause.
            var printer = printers.firstOrNull()
            if (null == printer) {
                // search again
                Thread.sleep(5000)
                BusHolder.post(PrinterAliveEvent())
                startPrinterDiscovery()
                searchSecondsLeft = SEARCH_TIMEOUT * 5
                while (searching) {
                    searchSecondsLeft--
                    if (searchSecondsLeft == 0) {
                        printError(R.string.printerIsNotSelected)
                        return@launch
                    }
                    Thread.sleep(1000)
                    BusHolder.post(PrinterAliveEvent())
                }
            }

            Thread.sleep(1000)
            BusHolder.post(PrinterAliveEvent())

            // save first found printer
            printer = printers.firstOrNull();

            if (null == printer) {
                printError(R.string.errorPrinterNotFound)
                return@launch
            }

            // The SDK prints to the printer stored in the EPSetting singleton, so it must be set
            // before startPrint.
            EPSetting.instance().setSelEpsPrinter(printer)

            // load document
            val uri = Uri.parse(selectedFile);
            if (null == uri) {
                printError(R.string.errorOpeningDocument)
                return@launch
            }

            // onPageBegin reads imagePath later. Its extension decides the mode, e.g. ".../a.pdf"
            // counts PDF pages while ".../photo.jpg" is one page.
            imagePath = uri.path ?: ""
            var pageCount = if (File(imagePath).extension == "pdf")
                PdfRenderer.pageCount(context, uri)
            else
                1
            // A PDF whose page count comes back as 0 is treated as unreadable.
            if (pageCount == 0) {
                printError(R.string.errorOpeningDocument)
                return@launch
            }

            if (!isPrinterReady()) {
                printError(R.string.errorPrinterNotReady)
                return@launch
            }

            // A range overrides the document length, e.g. range [2, 5] makes 2 pages however long
            // the PDF is.
            pageCount = if (range.isNotEmpty()) range.size else pageCount;

            Thread.sleep(1000)
            BusHolder.post(PrinterAliveEvent())

            // Order matters. processSettings resets every setting, then loadIntentSettings
            // overwrites size, colour mode and borderless from the intent. Direction, paper
            // source, duplex, total pages and the temp path stay as processSettings set them.
            processSettings(pageCount);

            // load settings from intent and preferences
            loadIntentSettings(data);

            // print!
            this@EpsonPrinter.epManager.startPrint();
        }
    }

    /**
     * Resets EPSetting to fixed values, then applies the preference-based size, colour and
     * borderless settings on top.
     */
    fun processSettings(pageCount: Int) {
        val epsSettings = EPSetting.instance();

        epsSettings.setSelPageAttri(PageAttribute(0, 0, 2));

        epsSettings.setPrintDirection(1);
        epsSettings.setColorMode(0);
        epsSettings.setPaperSource(128);
        epsSettings.setBorderless(false);
        epsSettings.setDuplexPrint(false);
        // onPageBegin and onPageFinished read totalPages back for progress and for the continue
        // decision.
        epsSettings.setTotalPages(pageCount);
        epsSettings.setTemporaryImageFilePath(App.getApp().cacheDir.absolutePath + "/temp.jpg");

        val context = this.context;
        val defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        var vDestSize = defaultSharedPref.getString("destSize", "1")
        var vDestOrient = defaultSharedPref.getString("destOrient", "0")
        var vDestScaling = defaultSharedPref.getString("destScaling", "1")
        var vDestMonochrome = defaultSharedPref.getBoolean("monochrome", true)

        var vDestMedia = defaultSharedPref.getString("media", 0.toString())
        var vDestBorderless = defaultSharedPref.getString("borderless", "1")

        var destSize = parseInt(vDestSize)
        var destOrient = parseInt(vDestOrient)
        var destScaling = parseInt(vDestScaling)
        var destMedia = parseInt(vDestMedia)
        var destBorderless = parseInt(vDestBorderless)

        selectPrinterParamsLegacy(epsSettings, destSize, destOrient, destScaling, vDestMonochrome, destMedia, destBorderless)
    }

    fun getString(stringId: Int): String {
        return context.getString(stringId)
    }

    /**
     * Only keeps the heartbeat going while the printer cleans.
     */
    override fun onCleaningTime(seconds: Int) {
        val msg = "onCleaningTimeInformation = " + seconds + " seconds"
        Logger.i(TAG, msg)
        BusHolder.post(PrinterAliveEvent())
    }

    /**
     * The SDK asks for each page's image path with a 1-based page number. For a PDF the page is
     * rendered to "page.jpg". With range [2, 5], page 2 gives zeroBased 1, so PDF page 5 is
     * rendered. If rendering returns null, the PDF path itself is returned.
     */
    override fun onPageBegin(currentPage: Int): String {
        Logger.i(TAG, "onPageBegin : $currentPage : imagePath = $imagePath")
        BusHolder.post(PrinterAliveEvent())

        System.gc();
        val extension = File(imagePath).extension
        var pagePath = imagePath
        if (extension == "pdf") {
            val uriPath = Uri.parse(imagePath)

            val zeroBased = currentPage - 1; // epson sdk is 1 based, we are 0 based

            val index = if (range.isNotEmpty()) range[zeroBased] else zeroBased
            val path = PdfRenderer.renderPage(context, uriPath, index, "page.jpg")
            if (null != path) pagePath = path
            System.gc(); // encourage GC wherever possible
        }

        val epsSettings = EPSetting.instance()
        val totalPages = epsSettings.totalPages
        // Progress fraction and zero-based page, e.g. page 1 of 4 posts 0.25 and 0.
        BusHolder.post(PrinterProgressEvent(currentPage.toFloat() / totalPages, currentPage - 1));

        return pagePath
    }

    override fun onPageFinished(currentPage: Int): Boolean {
        Logger.i(TAG, "onPageFinished : $currentPage")
        BusHolder.post(PrinterAliveEvent())

        val epsSettings = EPSetting.instance()
        // Returns true while the finished page is within totalPages.
        return currentPage <= epsSettings.totalPages
    }

    override fun onPrintAutoContinue() {
        Logger.i(TAG, "onPrintResume")
    }

    override fun onPrintBegin() {
        Logger.i(TAG, "onPrintBegin")
        BusHolder.post(PrinterAliveEvent())
        System.gc();
    }

    override fun onPrintFinished(jobResult: Int) {
        Logger.i(TAG, "onPrintFinished : $jobResult")
        System.gc();
        // Any result code not listed here shows the generic printer-error message.
        val stringId = when (jobResult) {
            131073 -> R.string.print_status_msg_pntret_success
            131075 -> R.string.print_status_msg_pntret_usercancel
            131076 -> R.string.print_status_msg_pntret_stopbutton
            else -> R.string.print_status_msg_pntret_printererror
        }
        // A job that did not succeed also posts its failed status, as printError does.
        if (jobResult != 131073) printError(stringId) else BusHolder.post(PrintFinishedEvent());
        Logger.i(TAG, getString(stringId))
    }

    override fun onPrintPause(curNum: Int, pauseFactor: Int, pauseStatus: EpsStatus) {
        Logger.i(
            TAG, "onPrintPause : $curNum pauseFactor : $pauseFactor isJobContinue : ${pauseStatus.isJobContinue}")
    }

    override fun onPrintResume() {
        Logger.i(TAG, "onPrintResume")
    }

    /**
     * Runs only when idle and a printer is already known. It starts a short search that clears and
     * refills the single slot.
     */
    fun recheckUsb() {
        if (!searching && printers.size != 0) {
            this.searching = true
            this.epManager.findPrinter(1)
        }
    }

    /**
     * Does nothing while a search runs. A known printer is announced again without searching.
     */
    fun searchForUsb() {
        if (searching) return;

        if (printers.size == 0) {
            searching = true
            this.epManager.findPrinter(1)
        } else BusHolder.post(EpsonPrinterDiscoveredEvent(printers.get(0)));
    }

    /**
     * The library is initialised before the listeners are registered. The search listener is the
     * only writer of printers and the only place that clears searching.
     */
    init {
        Logger.i(TAG, "onCreate")

        context = App.getApp()
        epManager = EPrintManager.instance()

        this.epManager.initEscprLib(App.getApp())

        this.epManager.addPrintListener(this)

        this.epManager.addSearchListener(object : ISearchPrinterListener {
            override fun onFindPrinter(epsPrinter: EpsPrinter?) {
                if (null != epsPrinter) {
                    Logger.d(TAG, "onFindPrinter")
                    // Keeps the list at one entry even if more printers report.
                    if (printers.size == 0) printers.add(epsPrinter) else printers[0] = epsPrinter
                    BusHolder.post(EpsonPrinterDiscoveredEvent(epsPrinter));
                    // Stops the search at the first printer found, so later printers are never
                    // collected.
                    cancelSearch()

                    if (epsPrinter.location == "USB") {
                        // Reports USB only when the printer sits on USB and the app's chosen
                        // printer type is EPSON.
                        BusHolder.post(UsbPrinterDiscoveredEvent(App.getApp().printerType == PrintActivity.PrinterType.EPSON))
                    } else BusHolder.post(UsbPrinterDiscoveredEvent(false));
                }
            }

            override fun onSearchBegin() {
                Logger.d(TAG, "onSearchBegin")
                // Clears any earlier result at the start, so a search that finds nothing leaves
                // the list empty.
                BusHolder.post(UsbPrinterDiscoveredEvent(false))
                printers.clear()
            }

            override fun onSearchFinished(errCode: Int) {
                Logger.d(TAG, "onSearchFinished")
                searching = false
            }
        })

        Logger.d(TAG, "initEscprLib()")
    }

    fun cancelSearch() {
        this.epManager.cancelFindPrinter()
    }
}
