/*
 * Drives printer discovery and printing through the printing SDK's device and job classes, and
 * reports progress to the rest of the app as bus events. A print request stores its file and
 * intent and selects a printer: the stored choice when it is listed, else the first one
 * discovered. It then runs the device's prepare step on a worker thread, and configures and
 * submits the job on the main thread. List changes, status queries and job callbacks pass through
 * one Handler on the main looper, which serialises access to the shared printer list, selected
 * device and current job.
 */
package nl.zalretor.printer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import jp.co.fenrovex.android.print.ij.sdk.CanonDiscoveryCallback;
import jp.co.fenrovex.android.print.ij.sdk.CanonPrintCallback;
import jp.co.fenrovex.android.print.ij.sdk.CanonPrintDevice;
import jp.co.fenrovex.android.print.ij.sdk.CanonPrintDeviceBase;
import jp.co.fenrovex.android.print.ij.sdk.CanonPrintJob;
import jp.co.fenrovex.android.print.ij.sdk.CanonPrintParams;
import jp.co.fenrovex.android.print.ij.sdk.CanonPrinterStatus;
import jp.co.fenrovex.android.print.ij.sdk.CanonStatusCallback;

import nl.zalretor.App;
import nl.zalretor.R;
import nl.zalretor.events.CanonPrinterDiscoveredEvent;
import nl.zalretor.events.PrintFinishedEvent;
import nl.zalretor.events.PrintStartedEvent;
import nl.zalretor.events.PrinterAliveEvent;
import nl.zalretor.events.PrinterProgressEvent;
import nl.zalretor.events.PrinterStatusEvent;
import nl.zalretor.log.Logger;
import nl.zalretor.utils.BusHolder;
import nl.zalretor.utils.Config;

public class CanonPrinter {
    private static final String TAG = "CanonPrinter";
    /**
     * Codes for MyHandler; a MSG_GET_STATUS message carries the PrinterItem to query in its obj
     * field.
     */
    private static final int MSG_GET_STATUS = 1;
    private static final int MSG_STOP_DISCOVERY = 2;

    private Context context;

    /**
     * Device every job goes to; null until a stored choice or discovery selects one, and reset by
     * stopDiscovery so the next request rediscovers.
     */
    private CanonPrintDeviceBase selectedPrinter;
    /**
     * Rebuilt on each selection and set to null when a job reports finished, so the next request
     * builds a new one in preparePrinter and late reports of the old job fail the identity check
     * in the print callback.
     */
    private CanonPrintJob printJob;

    /**
     * Arguments of the latest request, kept in fields because startPrinting reads them later from
     * the main thread; a newer request overwrites them.
     */
    private String file;
    private Intent intent;

    /**
     * Bound to the main looper, so everything posted or sent to it runs on the UI thread in the
     * order queued.
     */
    private Handler mHandler;

    /**
     * Printers from the latest discovery in the order found; cleared when discovery starts,
     * changed only on the main thread, and handed out as the live list by getPrinterList.
     */
    private final List<PrinterItem> printerList;

    public CanonPrinter() {
        logMethod("CanonPrinter");
        // The main looper is named explicitly, so the handler targets the UI thread even when this
        // object is built on a worker thread.
        mHandler = new MyHandler(Looper.getMainLooper());

        printerList = new ArrayList<>();

        this.context = App.getApp().getApplicationContext();

        // deviceDelay is declared further down with no initializer, so the values set here stand.
        // The model match ignores case but must be whole: "s30" gets 1536 ms, "S30 Pro" gets 0.
        deviceDelay = 0;
        if(Build.MODEL.equalsIgnoreCase("ATX2")) {
            deviceDelay = 512;
        }
        if(Build.MODEL.equalsIgnoreCase("S30")) {
            deviceDelay = 1536;
        }

        Logger.i(TAG, "Model: %s", Build.MODEL);
    }

    // Per-model pause in milliseconds applied around printer operations
    private long deviceDelay;

    /**
     * Log suffix, non-empty whenever the caller is not on the main looper's thread, including a
     * thread with no looper, where myLooper() gives null.
     */
    private static String currentThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return " from bg thread";
        }
        return "";
    }

    /**
     * Static, so it holds no reference to a CanonPrinter; each message brings what it needs in
     * obj.
     */
    private static class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.i(TAG, "handleMessage" + currentThread());
            switch (msg.what) {

                case MSG_GET_STATUS: {
                    // Both senders, startPrinterDiscovery and requestStatus, put a PrinterItem
                    // here.
                    PrinterItem item = (PrinterItem) msg.obj;
                    item.updateStatus();
                    break;
                }

                case MSG_STOP_DISCOVERY: {
                    CanonPrintDeviceBase.stopDiscovery();
                    break;
                }

            }
        }
    }

    /**
     * Each selection gets a fresh job built with the new device's default configuration, so later
     * settings are applied on top of that device's defaults.
     */
    private void selectPrinter(CanonPrintDeviceBase device) {
        logMethod("selectPrinter");
        selectedPrinter = device;
        printJob = createJob();
    }

    /**
     * Blocks whichever thread calls it: the prepare worker thread, and the main thread before
     * discovery in preparePrinter.
     */
    private void operationDelay() {
        if(deviceDelay > 0) {
            delay(deviceDelay);
        }
    }

    /**
     * With no printer selected the job keeps its constructor defaults.
     */
    private CanonPrintJob createJob() {
        logMethod("createJob");
        CanonPrintJob job = new CanonPrintJob();
        if (selectedPrinter != null) {
            job.setDefaultPrintConfiguration(context, selectedPrinter);
        }
        return job;
    }

    public List<PrinterItem> getPrinterList() {
        logMethod("getPrinterList");
        return printerList;
    }

    /**
     * An interrupt is logged and swallowed, so the pause can end early.
     */
    private static void delay(long delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any running discovery is stopped and the list is cleared first, so the list holds only
     * printers from this run. Each find is moved to the main looper, so additions and the status
     * query for each item run there. onDone runs once per printer found, not once per discovery;
     * preparePrinter's onDone acts only on the first.
     */
    public void startPrinterDiscovery(final Runnable onDone) {
        logMethod("startPrinterDiscovery");
        BusHolder.post(new PrinterAliveEvent());

        CanonPrintDeviceBase.stopDiscovery();

        printerList.clear();
        CanonPrintDeviceBase.startDiscovery(context, new CanonDiscoveryCallback() {
            @Override
            public void onFoundPrinter(final CanonPrintDeviceBase printer) {
                // Whatever thread reports the find, the list change is posted to the main looper
                // so printerList is only touched there.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.i(TAG, "Printer list updated");
                        final PrinterItem item = new PrinterItem(printer);
                        printerList.add(item);
                        // The status query is queued after the add, so the item is already listed
                        // when updateStatus runs.
                        Message msg = mHandler.obtainMessage(MSG_GET_STATUS, item);
                        mHandler.sendMessage(msg);
                        BusHolder.post(new PrinterAliveEvent());
                        BusHolder.post(new CanonPrinterDiscoveredEvent());

                        if (onDone != null) {
                            onDone.run();
                        }
                    }
                });
            }
        });
    }

    /**
     * Besides stopping discovery, cancels the current job and forgets the selected device, so the
     * next printDocument goes through discovery again; the SDK stop itself runs later, when the
     * handler processes the message.
     */
    public void stopDiscovery() {
        logMethod("stopDiscovery");
        cancelJob();
        selectedPrinter = null;
        mHandler.sendEmptyMessage(MSG_STOP_DISCOVERY);
    }

    /**
     * Wraps the selected device in a new PrinterItem rather than the listed one, so the result is
     * seen only through the PrinterStatusEvent it posts and the listed item keeps its old status.
     */
    public void requestStatus() {
        logMethod("requestStatus");
        if (selectedPrinter == null) {
            return;
        }
        PrinterItem item = new PrinterItem(selectedPrinter);
        Message msg = mHandler.obtainMessage(MSG_GET_STATUS, item);
        mHandler.sendMessage(msg);
    }

    /**
     * printJob is left set here; only a finished report clears it.
     */
    public void cancelJob() {
        logMethod("cancelJob");
        if (printJob != null) {
            printJob.cancel();
        }
    }

    /**
     * Returns at once; the outcome arrives later as PrintStartedEvent and PrintFinishedEvent.
     */
    public void printDocument(String file, Intent intent) {
        logMethod("printDocument");
        preparePrinter(file, intent);
    }

    /**
     * With a printer selected, prepare() runs on a new thread with the model pause before and
     * after it, then printing continues on the main thread. Without one, discovery runs, the first
     * listed printer (the chosen one if listed) is selected and this method is entered again with the same arguments. If no
     * printer is ever found, nothing further happens.
     */
    private void preparePrinter(final String path, final Intent intent) {
        logMethod("preparePrinter");
        BusHolder.post(new PrinterAliveEvent());

        // Kept for startPrinting, which runs after prepare() finishes and reads these fields, not
        // the arguments.
        file = path;
        this.intent = intent;

        // The printer chosen on the screen (its stored hash) is the one used, once it is listed.
        CanonPrintDeviceBase chosen = chosenPrinter();
        // Compared by reference; selecting again replaces printJob with a fresh default job.
        if (chosen != null && chosen != selectedPrinter) {
            selectPrinter(chosen);
        }

        if (selectedPrinter != null) {
            // printJob is null after a previous job finished, so a new one is built for this
            // request.
            if(printJob == null) {
                printJob = createJob();
            }

            // prepare() and the pauses block, so they run off the main thread and hand the result
            // back through mHandler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BusHolder.post(new PrinterAliveEvent());
                    operationDelay();

                    if(selectedPrinter.prepare()) {
                        operationDelay();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                startPrinting();
                            }
                        });
                    } else {
                        // Failure still ends the request with PrintFinishedEvent, as the success
                        // path does through the job callbacks.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Logger.e(TAG, "Failed to prepare.");
                                Toast.makeText(context, "Failed to prepare.", Toast.LENGTH_SHORT).show();
                                BusHolder.post(new PrinterAliveEvent());
                                BusHolder.post(new PrintFinishedEvent());
                            }
                        });
                    }
                }

            }).start();

        } else {
            // Discovery is started from the main looper, where its list changes and the onDone
            // callback also run.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    operationDelay();

                    startPrinterDiscovery(new Runnable() {
                        @Override
                        public void run() {
                            // This runs once per printer found; only the first one selects and
                            // prints, so one request prepares and prints once.
                            if (selectedPrinter != null) {
                                return;
                            }
                            final CanonPrintDeviceBase device;
                            // The size check covers an empty list. The chosen printer is taken
                            // when it is listed, else the earliest printer found.
                            if (chosenPrinter() != null) {
                                device = chosenPrinter();
                            } else if (printerList.size() > 0) {
                                device = printerList.get(0).getDevice();
                            } else {
                                device = null;
                            }

                            if (device != null) {
                                selectPrinter(device);
                                // On re-entry selectedPrinter is set; any chosen device found is
                                // the one just selected, so nothing changes there and the prepare
                                // branch runs.
                                preparePrinter(path, intent);
                            }
                        }

                    });

                }
            });
        }
    }

    /**
     * The listed printer whose hash was stored when it was chosen on the screen, or null.
     */
    private CanonPrintDeviceBase chosenPrinter() {
        // A null stored hash matches nothing, since equals(null) is false; the first match in list
        // order wins.
        String hash = Config.getPrinterHash(context);
        for (PrinterItem item : printerList) {
            if (item.getDevice().getDeviceHash().equals(hash)) {
                return item.getDevice();
            }
        }
        return null;
    }

    /**
     * Working job settings; loadCanonSettings resets them before each print, so these initial
     * values only hold until the first print.
     */
    private int canonMediaType = CanonPrintParams.MEDIATYPE_Plain,
            canonColorMode = CanonPrintParams.COLORMODE_Color,
            canonPaperSize = CanonPrintParams.PAPERSIZE_A4,
            canonScaling = CanonPrintParams.SCALING_NONE,
            canonOrientation = CanonPrintParams.PAPERORIENTATION_AUTOMATIC,
            canonBorderless = CanonPrintParams.BORDERTYPE_Bordered;

    /**
     * Maps the preference codes to SDK constants. Example: destSize 0 gives Letter, 2 Legal, 3 A5,
     * 4 Executive, 5 A6, and the preference default 1, like any other code, gives A4; destScaling
     * 1 gives fit, anything else none.
     */
    private void selectPrinterParamsLegacy(int destSize, int destOrient, int destScaling, boolean monochrome, int media, int borderless) {
        logMethod("selectPrinterParamsLegacy");
        switch (destSize) {
            case 0:
                canonPaperSize = CanonPrintParams.PAPERSIZE_LETTER;
                break;

            case 2:
                canonPaperSize = CanonPrintParams.PAPERSIZE_Legal;
                break;

            case 3:
                canonPaperSize = CanonPrintParams.PAPERSIZE_A5;
                break;

            case 4:
                canonPaperSize = CanonPrintParams.PAPERSIZE_Executive;
                break;

            case 5:
                canonPaperSize = CanonPrintParams.PAPERSIZE_A6;
                break;

            default:
                canonPaperSize = CanonPrintParams.PAPERSIZE_A4;
                break;
        }

        switch(destOrient) {
            case 1:
                canonOrientation = CanonPrintParams.PAPERORIENTATION_PORTRAIT;
                break;

            case 2:
                canonOrientation = CanonPrintParams.PAPERORIENTATION_LANDSCAPE;
                break;

            // Codes 2 and 3 both give landscape; any code other than 1, 2 or 3 gives automatic.
            case 3:
                canonOrientation = CanonPrintParams.PAPERORIENTATION_LANDSCAPE;
                break;

            default:
                canonOrientation = CanonPrintParams.PAPERORIENTATION_AUTOMATIC;
        }

        switch (destScaling) {
            case 1:
                canonScaling = CanonPrintParams.SCALING_FIT;
                break;

            default:
                canonScaling = CanonPrintParams.SCALING_NONE;
                break;
        }

        // Monochrome true, the preference default, selects monochrome.
        canonColorMode = monochrome ? CanonPrintParams.COLORMODE_Monochrome : CanonPrintParams.COLORMODE_Color;

        // media and borderless are taken as SDK values as they are, without mapping.
        canonMediaType = media;
        canonBorderless = borderless;
    }

    /**
     * Each setting comes from the intent extra of the same name when present, else from the
     * preference. Example: an intent whose only extra is destSize 0 yields Letter with every other
     * value from preferences. A null intent or one without extras uses preferences alone, and an
     * extra of the wrong type yields the preference value, since the typed getters return the
     * default on a type mismatch.
     */
    private void loadIntentSettings(Intent intent) {
        logMethod("loadIntentSettings");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // These preferences are stored as strings and parsed; an unparsable value becomes 1, which
        // gives A4 for destSize, portrait for destOrient and fit for destScaling.
        int _destSize = parseInt(prefs.getString("destSize", "1"));
        int _destOrient = parseInt(prefs.getString("destOrient", "0"));
        int _destScaling = parseInt(prefs.getString("destScaling", "1"));
        boolean _monochrome = prefs.getBoolean("monochrome", true);
        int _media = parseInt(prefs.getString("media", Integer.toString(1)));
        int _borderless = parseInt(prefs.getString("borderless", Integer.toString(1)));

        int destSize, destOrient, destScaling;
        boolean monochrome;
        int media;
        int borderless;

        if(intent != null && intent.getExtras() != null) {
            Logger.i(TAG, "Intent is set");
            destSize = intent.getIntExtra("destSize", _destSize);
            destOrient = intent.getIntExtra("destOrient", _destOrient);
            destScaling = intent.getIntExtra("destScaling", _destScaling);
            monochrome = intent.getBooleanExtra("monochrome", _monochrome);
            media = intent.getIntExtra("media", _media);
            borderless = intent.getIntExtra("borderless", _borderless);
        } else {
            Logger.i(TAG, "Intent is null");
            destSize = _destSize;
            destOrient = _destOrient;
            destScaling = _destScaling;
            monochrome = _monochrome;
            media = _media;
            borderless = _borderless;
        }

        selectPrinterParamsLegacy(destSize, destOrient, destScaling, monochrome, media, borderless);
    }

    /**
     * Resets all six settings to plain, A4, colour, bordered, no scaling and automatic
     * orientation, then maps the stored preferences over them; startPrinting then has
     * loadIntentSettings map the same preferences again with any intent extras on top.
     */
    private void loadCanonSettings() {
        logMethod("loadCanonSettings");
        canonMediaType = CanonPrintParams.MEDIATYPE_Plain;
        canonPaperSize = CanonPrintParams.PAPERSIZE_A4;
        canonColorMode = CanonPrintParams.COLORMODE_Color;
        canonBorderless = CanonPrintParams.BORDERTYPE_Bordered;

        canonScaling = CanonPrintParams.SCALING_NONE;
        canonOrientation = CanonPrintParams.PAPERORIENTATION_AUTOMATIC;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String destSize = prefs.getString("destSize", "1");
        String destOrient = prefs.getString("destOrient", "0");
        String destScaling = prefs.getString("destScaling", "1");
        boolean monochrome = prefs.getBoolean("monochrome", true);
        String media = prefs.getString("media", Integer.toString(1));
        String borderless = prefs.getString("borderless", Integer.toString(1));

        selectPrinterParamsLegacy(parseInt(destSize), parseInt(destOrient), parseInt(destScaling), monochrome, parseInt(media), parseInt(borderless));
    }

    /**
     * Runs after both loaders and fixes media type, paper size, scaling and border whatever they
     * chose, so only colour mode and orientation come from preferences or extras. Example: an
     * intent with destSize 0 still prints A4, and scaling reaches setPrintFile as fit.
     */
    private void setupConfiguration() {
        logMethod("setupConfiguration");

        canonMediaType = CanonPrintParams.MEDIATYPE_Plain;
        canonPaperSize = CanonPrintParams.PAPERSIZE_A4;
        canonScaling = CanonPrintParams.SCALING_FIT;
        canonBorderless = CanonPrintParams.BORDERTYPE_Bordered;

        Logger.i(TAG,
                String.format("cfg: %d %d %d %d %d %d",
                        canonMediaType,
                        canonPaperSize,
                        canonBorderless,
                        canonColorMode,
                        canonScaling,
                        canonOrientation));

        // Each write goes through setPrinterParam, which logs a rejected value and carries on,
        // leaving that key at the device default from createJob.
        setPrinterParam(canonMediaType, CanonPrintJob.Configuration.MediaType);
        setPrinterParam(canonPaperSize, CanonPrintJob.Configuration.PaperSize);
        setPrinterParam(CanonPrintParams.BORDERTYPE_Bordered, CanonPrintJob.Configuration.Borderless);
        setPrinterParam(canonColorMode, CanonPrintJob.Configuration.ColorMode);
        // One copy per job.
        setPrinterParam(1, CanonPrintJob.Configuration.Copies);
    }

    /**
     * Any value Integer.parseInt rejects, including null, becomes 1.
     */
    private int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Logger.e(TAG, "number format exception in settings");
            return 1;
        }
    }

    /**
     * Runs on the main thread after prepare() succeeded; each early exit posts PrintFinishedEvent
     * so listeners see the request end.
     */
    private void startPrinting() {
        logMethod("startPrinting");
        BusHolder.post(new PrinterAliveEvent());

        if (printJob == null) {
            Logger.e(TAG, "Print job is null");
            BusHolder.post(new PrintFinishedEvent());
            return;
        }

        // The order matters: extras override preferences, then setupConfiguration applies fixed
        // values and writes the result into the job; swapping steps would let an earlier source
        // win.
        loadCanonSettings();
        loadIntentSettings(intent);

        setupConfiguration();

        // The configuration is checked against the selected device before the file is attached.
        if (!selectedPrinter.isPrintableConfiguration(printJob)) {
            Logger.e(TAG, "Invalid print configuration.");
            Toast.makeText(context, "Invalid print configuration.", Toast.LENGTH_SHORT).show();
            BusHolder.post(new PrintFinishedEvent());
            return;
        }

        // Orientation and scaling are not set as job configuration keys; they travel with the
        // file.
        printJob.setPrintFile(new File(file), canonOrientation, canonScaling);

        BusHolder.post(new PrinterAliveEvent());
        BusHolder.post(new PrintStartedEvent());
        // A false return means the job was not submitted, so the request ends at once.
        if (!selectedPrinter.print(printJob, new CanonPrintCallback() {
            @Override
            public void onChangedJobStatus(final CanonPrintJob job) {
                Logger.i(TAG, "Changed job status: " + job.getStatus().name());
                BusHolder.post(new PrinterAliveEvent());
                // Taken now, as reports may queue up: only a report of the finished job ends it,
                // once, and reports that run after that are dropped.
                final boolean finished = job.isFinished();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (job != printJob) return;
                        BusHolder.post(new PrinterAliveEvent());
                        BusHolder.post(new PrinterProgressEvent(job.getJobProgress(), job.getTotalPrintedPage()));
                        if (finished) {
                            Logger.i(TAG, "Printing finished");
                            Message msg = Message.obtain();
                            msg.obj = "EndPrinting";

                            if (mHandler != null) {
                                mHandler.sendMessage(msg);
                            }
                            // Clearing printJob makes later reports of this job fail the identity
                            // check and lets the next request build a new job.
                            printJob = null;
                            BusHolder.post(new PrinterAliveEvent());
                            BusHolder.post(new PrintFinishedEvent());

                        }

                    }
                });
            }

            @Override
            public void onChangedPrinterStatus(final CanonPrintJob job, final CanonPrinterStatus status) {
                Logger.i(TAG, "Printing status: " + status.getStatus().name());
                BusHolder.post(new PrinterAliveEvent());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        BusHolder.post(new PrinterStatusEvent(status.getStatus() == CanonPrintDevice.DeviceStatus.Idle, getStatusText(status.getStatus())));
                    }
                });
            }
        })) {
            Logger.i(TAG, "Printing error");
            BusHolder.post(new PrintFinishedEvent());
        }
    }

    /**
     * Static, so it reads resources through the application context; a status with no case here
     * yields an empty string.
     */
    protected static String getStatusText(final CanonPrintDevice.DeviceStatus status) {
        Context context = App.getApp();
        String statusText = "";
        switch (status) {
            case Busy: {
                statusText = context.getString(R.string.canon_busy);
                break;
            }
            case Canceled: {
                statusText = context.getString(R.string.canon_canceled);
                break;
            }
            case CoverOpened: {
                statusText = context.getString(R.string.canon_cover_opened);
                break;
            }
            case GeneralError: {
                statusText = context.getString(R.string.canon_general_error);
                break;
            }
            case Idle: {
                statusText = context.getString(R.string.canon_idle);
                break;
            }
            case PaperEmpty: {
                statusText = context.getString(R.string.canon_paper_empty);
                break;
            }
            case PaperJammed: {
                statusText = context.getString(R.string.canon_paper_jammed);
                break;
            }
            case Printing: {
                statusText = context.getString(R.string.canon_printing);
                break;
            }
            case Unknown: {
                statusText = context.getString(R.string.canon_unknown);
                break;
            }
        }
        return statusText;
    }

    /**
     * A rejected value is logged with the values the device lists for that key and not rethrown,
     * so the job keeps its previous value for the key. Example: listed values 1, 2 and 4 are
     * logged as "1, 2, 4".
     */
    private void setPrinterParam(int value, CanonPrintJob.Configuration key) {
        try {
            printJob.setPrintConfiguration(key, value);
        } catch (Exception e) {
            Logger.e(TAG, "Unable to set printer value " + value + " for config " + key.name());
            Hashtable<CanonPrintJob.Configuration, ArrayList<Integer>> params = selectedPrinter.getParameterList();
            if (params == null) {
                Logger.e(TAG, "printer params is null");
                return;
            }
            // A key the printer lists no values for (Copies, say) shows an empty list.
            ArrayList<Integer> opts = params.containsKey(key) ? params.get(key) : new ArrayList<Integer>();
            String optname = "";
            for (Integer val : opts) {
                if (optname.length() > 0) {
                    optname += ", ";
                }
                optname += Integer.toString(val);
            }
            Logger.e(TAG, "Options are: " + optname);
        }
    }

    private static void logMethod(String method) {
        Logger.i(TAG, method);
    }

    /**
     * Pairs a discovered device with its last reported status, which stays null until the first
     * status callback.
     */
    public static class PrinterItem {
        private CanonPrintDeviceBase device;
        private CanonPrinterStatus status;

        public PrinterItem(CanonPrintDeviceBase device) {
            this.device = device;
            this.status = null;
        }

        public CanonPrintDeviceBase getDevice() {
            return device;
        }

        public CanonPrinterStatus getStatus() {
            return status;
        }

        @Override
        public String toString() {
            // Until a status arrives only the name shows; afterwards the device hash and ready
            // flag are added.
            if (status == null) {
                return device.getPrinterName();
            } else {
                return device.getPrinterName() + "(" + device.getDeviceHash() + ") - Ready:" + device.isReadyDevice();
            }
        }

        /**
         * Asynchronous: the status is stored and the event posted from the SDK callback itself,
         * not through the main-looper handler.
         */
        public void updateStatus() {
            logMethod("updateStatus");
            device.getStatus(new CanonStatusCallback() {
                @Override
                public void onGotStatus(final CanonPrinterStatus result) {
                    logMethod("onGotStatus");
                    Logger.i("Canon", "onGotStatus(" + result.getStatus().name() + ")");
                    status = result;

                    BusHolder.post(new PrinterStatusEvent(status.getStatus() == CanonPrintDevice.DeviceStatus.Idle, getStatusText(status.getStatus())));
                }
            });
        }
    }
}
