/*
 * Previews a PDF or image and prints it to a network socket, a writable device file or a Bluetooth
 * device, using the HP APDK print service. A document arrives from the launching intent or from
 * SelectDocumentActivity, is stored in appstate, and updateViewFlipper renders preview PNGs into
 * app-private files. PDF pages are rendered by DrawPDFPreviewTask runs posted to handler, which
 * report back with UpdatePDFPreview messages that load the images into the two swapping
 * ImageViewTouch views. Printing goes through PrintDoc: pictures are sent as one APDK job, while
 * PDFs go page by page through NextPageTask. The print service reports StartJob, Progress,
 * EndPrinting and failure messages to the same handler. A PrinterStatusThread polls the
 * destination while the activity is resumed and no job exists (appstate.ps is null), and appstate
 * is carried across configuration changes.
 */
package nl.zalretor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.hp.apdk.PAPER_SIZE;
import com.hp.apdkprintservice.APDKPrintService;
import com.hp.apdkprintservice.OverlayBitmap;
import com.hp.apdkprintservice.OverlayInfo;
import com.hp.apdkprintservice.PDFWrapper;
import com.hp.apdkprintservice.PageOrientation;
import com.hp.apdkprintservice.PageScaling;

import cx.hell.android.lib.pdf.PDF;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import nl.zalretor.App;
import nl.zalretor.BuildConfig;
import nl.zalretor.R;
import nl.zalretor.log.Logger;
import nl.zalretor.utils.AppState;
import nl.zalretor.utils.Config;
import nl.zalretor.utils.OverrideViewFlipper;
import nl.elrerex.license.LicenseChecker;

/**
 * Subclasses can override isCanonSDK and isEpsonSDK; when either returns true, no status thread is
 * started and updatePrinterStatus leaves the status text and buttons alone.
 */
public class BasePrintActivity extends AppCompatActivity {

    /**
     * Fling limits used by FlingListener, in pixels and pixels per second: more than 120 px
     * sideways, at most 250 px of vertical drift, and more than 200 px/s horizontal speed.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * Default destination, used with type "File". connect checks it with File.canWrite and
     * PrintDoc opens a FileOutputStream on it.
     */
    private static final String USB_PRINTER = "/dev/bus/usb/001/005";

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int SELECT_PRINTER = 10;
    private static final int SELECT_DOCUMENT = 20;

    // normal and draft print modes
    private static final int[] supportedPrintModes = new int[] { 1, 8 };

    /**
     * Positions in this array are what prefs key "destSize" and the intent extra of the same name
     * store, so reordering it changes the meaning of saved values; the default position 1 is A4.
     */
    private static final PAPER_SIZE[] supportedSizes = { PAPER_SIZE.LETTER, PAPER_SIZE.A4,
            PAPER_SIZE.LEGAL, PAPER_SIZE.A5, PAPER_SIZE.EXECUTIVE, PAPER_SIZE.A6 };

    /**
     * Indexed by prefs and intent key "destOrient"; the default position 0 is AUTOMATIC.
     */
    private static final PageOrientation[] supportedOrientation = { PageOrientation.AUTOMATIC,
            PageOrientation.PORTRAIT, PageOrientation.LANDSCAPE_CC90, PageOrientation.LANDSCAPE_CC270 };

    /**
     * Indexed by prefs and intent key "destScaling"; the default position 0 is NOSCALING.
     */
    private static final PageScaling[] supportedScaling = { PageScaling.NOSCALING,
            PageScaling.FITPAGE, PageScaling.FULLPAGECROP };

    /**
     * Lets anonymous dialog listeners, where this is the listener, build new dialogs on the
     * activity.
     */
    private Activity thisActivity = this;

    /**
     * Replaced in onCreate by the instance returned from onRetainCustomNonConfigurationInstance
     * when the activity is recreated, so every field here survives rotation.
     */
    protected AppState appstate = new AppState();

    /**
     * onOptionsItemSelected matches these by identity. clearPwMenuItem is only created when
     * isCanonSDK returns true and otherwise stays null.
     */
    private MenuItem selectPrinterMenuItem = null;
    private MenuItem browseMenuItem = null;
    private MenuItem settingsMenuItem = null;
    private MenuItem clearPwMenuItem;

    private GestureDetector gestureDetector = null;

    /**
     * Each display array is built in onCreate at the same positions as its supported array, so the
     * row index a dialog passes back can index the supported array directly.
     */
    private String[] supportedColorModesDisplay;

    private String[] supportedPrintModesDisplay;

    private String[] supportedSizesDisplay;

    private String[] supportedOrientationDisplay;

    private String[] supportedScalingDisplay;

    /**
     * Created in onCreate on the UI thread and bound to its looper. Every message carries a
     * command string in obj, and some also carry page numbers in arg1 and arg2.
     */
    protected Handler handler = null;

    private OverrideViewFlipper flipper;

    /**
     * Two views take turns in the flipper; updateViewFlipper swaps the references on each page
     * move, so currentImgView always names the view showing appstate.docCurrentPage.
     */
    private ImageViewTouch imgview1, imgview2, currentImgView, nextImgView;

    /**
     * Only the two incoming animations get Scroll listeners, so the page index changes once per
     * flip, when the incoming view starts to slide.
     */
    private Animation slideLeftIn, slideLeftOut, slideRightIn, slideRightOut;

    private TextView tvVersion;

    private ImageView ivLogo;

    private ArrayList<AlertDialog> dialogs = new ArrayList<AlertDialog>();

    private boolean docSelectDialogActive = false;
    /**
     * Opened in onCreate; holds the keys printmode, destSize, destOrient, destScaling, monochrome
     * and printer.
     */
    protected SharedPreferences prefs;

    /**
     * Background poller that probes the current destination and pushes online or offline changes
     * to the UI thread. A new instance is made on each resume, because a finished Thread cannot be
     * restarted.
     */
    class PrinterStatusThread extends Thread {
        /**
         * Delay between probes: 5000 ms while offline, doubled to 10000 ms while online.
         */
        protected static final int CHECK_PERIOD = 5000;
        /**
         * Stays null until the first probe, so the first result always differs and always updates
         * the status text.
         */
        Boolean isConnected = null;
        /**
         * Turned off by PrintDoc before a Bluetooth print so the probe does not open a second
         * connection, and back on in resetState.
         */
        volatile boolean isEnabled = true;
        /**
         * Needed because Thread.sleep clears the thread's interrupt flag when it throws, so
         * isInterrupted() alone would miss an interrupt that arrives during throttle.
         */
        boolean isInterrupted = false;
        /**
         * Guards connect, isConnected() and setEnabled; since connect holds it through a blocking
         * Bluetooth connect, a UI-thread call to isConnected() waits for that probe to end.
         */
        Object mutex = new Object();

        /**
         * Returns true only for a writable "File" destination or a Bluetooth device that accepts a
         * connection; any other destType, including "Network", reports false.
         */
        private boolean connect() {
            synchronized (mutex) {
                boolean status = false;

                if (appstate.destType.equals("File")) {
                    // USB printer
                    File file = new File(appstate.destName);
                    status = file.canWrite();
                } else if (appstate.destType.equals("Bluetooth")) {
                    try {
                        // A missing adapter or a bad address throws inside this try, and the outer
                        // catch logs it and leaves status false.
                        BluetoothDevice btDevice = BluetoothAdapter.getDefaultAdapter()
                                .getRemoteDevice(appstate.destName);
                        // A fixed RFCOMM service UUID; PrintDoc uses the same value to open the
                        // print connection.
                        UUID serviceId = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                        BluetoothSocket bs;
                        try {
                            bs = btDevice
                                    .createRfcommSocketToServiceRecord(serviceId);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return status;
                        }
                        // The socket is connected only to prove the device answers and is closed
                        // at once; the print path opens its own socket.
                        bs.connect();
                        bs.close();
                        status = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return status;
            }
        }

        /**
         * An interrupt during the sleep ends the poll loop through isInterrupted rather than
         * throwing out of run.
         */
        private void throttle(int duration) {

            try {
                Thread.sleep(duration);
            } catch (InterruptedException e) {
                isInterrupted = true;
            }
        }

        /**
         * A null result, meaning no probe has finished yet, counts as not connected.
         */
        public boolean isConnected() {
            synchronized (mutex) {
                return isConnected != null && isConnected == true;
            }
        }

        @Override
        public void run() {
            // stopStatusThread calls interrupt(); the loop ends on the next check, either from the
            // thread's own flag or from the field set in throttle.
            while (!isInterrupted && !isInterrupted()) {
                // No probing while disabled or while a job exists (appstate.ps non-null); it
                // checks again every 500 ms until both clear.
                if (!isEnabled || appstate.ps != null) {
                    throttle(500);
                    continue;
                }

                boolean conn = connect();
                // The UI is only touched when the result changes, so a steady printer posts
                // nothing after the first report.
                if (isConnected == null || conn != isConnected) {
                    isConnected = conn;

                    Runnable updateGuiStatus = new Runnable() {

                        @Override
                        public void run() {
                            // Reads the field when this runs on the UI thread, which may be later
                            // than the probe that posted it.
                            updatePrinterStatus(isConnected);
                        }
                    };
                    runOnUiThread(updateGuiStatus);
                }

                // Example: after a successful probe it sleeps 2 × 5000 = 10000 ms; after a failed
                // one, 5000 ms.
                throttle((isConnected.booleanValue() ? 2 : 1) * CHECK_PERIOD);
            }
        }

        public void setEnabled(boolean isEnabled) {
            synchronized (mutex) {
                this.isEnabled = isEnabled;
            }
        }
    }

    /**
     * Null whenever the activity is paused or stopped; EnablePrint then treats the printer as
     * offline.
     */
    private PrinterStatusThread statusThread;

    /**
     * Set in onPause and cleared in onResume; the delayed license check in onPostResume skips its
     * run while it is true.
     */
    private boolean isPaused = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.start(this);

        // prefs must be open before loadPrinterSettings, which reads every setting from it.
        prefs = getSharedPreferences("com.printgaroo", MODE_PRIVATE);

        // Fills the fresh appstate; if a retained state replaces it further down, these values are
        // dropped in favour of the retained ones.
        loadPrinterSettings();

        PDF.setApplicationContext(this.getApplicationContext());

        setContentView(R.layout.main);

        final TextView tvPrinterStatus = findViewById(R.id.textView_Status);
        tvPrinterStatus.setText("");

        tvVersion = findViewById(R.id.tvVersion);
        tvVersion.setText("v" + BuildConfig.VERSION_NAME);

        licenseChecker = LicenseChecker.getInstance(this);

        // The handler is created before the retained print service is attached and before
        // handleIntentData, since both deliver messages to it.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                String infoMessage = (String) msg.obj;
                // StartJob disables the finish button and keeps the screen on until resetState
                // runs for EndPrinting, Failure or NoConnection.
                if (infoMessage.compareTo("StartJob") == 0) {
                    findViewById(R.id.button_finish).setEnabled(false);
                    TextView t = findViewById(R.id.textView_Status);
                    t.setText(R.string.preparingPrintJob);
                    wakeLock(true);
                } else if (infoMessage.compareTo("Progress") == 0) {
                    TextView t = findViewById(R.id.textView_Status);
                    // For Progress, arg2 is the current page and arg1 the total, the reverse of
                    // UpdatePDFPreview, which puts the page in arg1 and the total in arg2.
                    int curpage = msg.arg2;
                    int totpage = msg.arg1;
                    t.setText(getResources().getString(R.string.printingNpageOfpageN, curpage, totpage));
                } else if (infoMessage.compareTo("EndJob") == 0) {

                } else if (infoMessage.compareTo("EndPrinting") == 0) {
                    // EndJob, just above, has no action; only EndPrinting closes the run.
                    // resetState clears appstate.ps so polling resumes and the print buttons can
                    // be enabled again.
                    TextView t = findViewById(R.id.textView_Status);
                    t.setText(R.string.printJobComplete);
                    resetState();
                    findViewById(R.id.button_finish).setEnabled(true);
                } else if (infoMessage.compareTo("Failure") == 0) {
                    // Failure and NoConnection show their text and reset state, but unlike
                    // EndPrinting they leave the finish button as StartJob set it.
                    TextView t = findViewById(R.id.textView_Status);
                    t.setText(R.string.printTaskFailed);
                    resetState();
                } else if (infoMessage.compareTo("NoConnection") == 0) {
                    TextView t = findViewById(R.id.textView_Status);
                    t.setText(R.string.unableToConnectToPrinter);
                    resetState();
                } else if (infoMessage.startsWith("UpdatePDFPreview")) {
                    // Sent by DrawPDFPreviewTask with the rendered page in arg1, the document's
                    // page count in arg2, and "UpdatePDFPreview\n" followed by the PNG file name
                    // in obj.
                    appstate.docTotalPages = msg.arg2;
                    updatePageSpinner();
                    updatePageCount();
                    int page = msg.arg1;
                    String[] parts = infoMessage.split("\n");
                    if (parts.length > 1 && parts[1].length() > 0) {
                        String fileName = parts[1];
                        // A file name no longer among the assigned page images belongs to an
                        // earlier document or reset and is deleted at once instead of being shown.
                        if (appstate.pageImages.containsValue(fileName)) {
                            // The first render is the first point where the page count is known,
                            // so file names are handed out here for every page still without one.
                            if (appstate.pageImages.size() < appstate.docTotalPages) {
                                ArrayList<Integer> pages = new ArrayList<Integer>();
                                for (int i = 0; i < appstate.docTotalPages; i++) {
                                    if (!appstate.pageImages.containsKey(i)) {
                                        appstate.assignNewImage(i);
                                        pages.add(i);
                                    }
                                }
                                // Example: a five-page document with only page 0 assigned adds
                                // pages 1 to 4, four entries, so page 1 is rendered ahead 500 ms
                                // later; a two-page document adds only page 1, so nothing is
                                // rendered ahead.
                                if (pages.size() > 1) {
                                    // Marking the page before posting keeps other paths from
                                    // posting a second render of the same page.
                                    appstate.renderedImages.put(1, true);
                                    handler.postDelayed(new DrawPDFPreviewTask(1,
                                            appstate.pageImages.get(1)), 500);
                                }
                            }

                            // page == currentPage
                            if (page == appstate.docCurrentPage) {
                                // Posts a render only if none has been recorded for the current
                                // page.
                                if (!appstate.renderedImages.containsKey(page)) {
                                    handler.post(new DrawPDFPreviewTask(page, appstate.pageImages
                                            .get(page)));
                                }
                                // Only the current page is loaded into the view; renders of other
                                // pages just leave their PNG file for LoadView to pick up when the
                                // user reaches them.
                                LoadView(currentImgView, fileName);
                            }
                        } else {
                            deleteFile(fileName);
                        }
                    }
                } else if (infoMessage.compareTo("OpenFailed") == 0) {
                    // Sent when the PDF reports no pages; the document is dropped and the screen
                    // returns to the logo and version.
                    appstate.docToPrint = null;
                    EnablePrint(false);
                    currentImgView.setImageDrawable(null);
                    ivLogo.setVisibility(View.VISIBLE);
                    tvVersion.setVisibility(View.VISIBLE);
                    TextView t = findViewById(R.id.textView_Status);
                    t.setText(R.string.errorOpeningDocument);
                }
            }
        };

        imgview1 = findViewById(R.id.imageView1);
        imgview2 = findViewById(R.id.imageView2);
        tvVersion = findViewById(R.id.tvVersion);
        ivLogo = findViewById(R.id.ivLogo);
        // Both views scale each page to fit the screen, so a newly loaded page starts fully
        // visible.
        imgview1.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        imgview2.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

        // The starting roles are arbitrary; they swap on each page move in updateViewFlipper.
        currentImgView = imgview1;
        nextImgView = imgview2;

        flipper = findViewById(R.id.flipper_Preview);

        this.slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        // Scroll(-1) goes with slideLeftIn, which FlingListener pairs with showPrevious;
        // Scroll(+1) goes with slideRightIn, which is paired with showNext.
        this.slideLeftIn.setAnimationListener(new Scroll(-1));

        this.slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
        this.slideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        this.slideRightIn.setAnimationListener(new Scroll(+1));
        this.slideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);

        // Fed from onTouchEvent; FlingListener turns horizontal flings into page flips.
        gestureDetector = new GestureDetector(new FlingListener());

        supportedColorModesDisplay = getResources().getStringArray(R.array.app_color_modes);

        // Built position by position so that each display array matches its supported array index
        // for index.
        supportedPrintModesDisplay = new String[supportedPrintModes.length];
        for (int i = 0; i < supportedPrintModes.length; i++) {
            supportedPrintModesDisplay[i] = LookupPrintModeString(supportedPrintModes[i]);
        }

        supportedSizesDisplay = new String[supportedSizes.length];
        for (int i = 0; i < supportedSizes.length; i++) {
            supportedSizesDisplay[i] = LookupPaperSizeString(supportedSizes[i]);
        }

        supportedOrientationDisplay = new String[supportedOrientation.length];
        for (int i = 0; i < supportedOrientation.length; i++) {
            supportedOrientationDisplay[i] = LookupOrientationString(supportedOrientation[i]);
        }

        supportedScalingDisplay = new String[supportedScaling.length];
        for (int i = 0; i < supportedScaling.length; i++) {
            supportedScalingDisplay[i] = LookupScalingString(supportedScaling[i]);
        }

        // Non-null only when the activity is recreated after a configuration change and
        // onRetainCustomNonConfigurationInstance returned the old appstate.
        AppState state = (AppState) getLastCustomNonConfigurationInstance();
        if (state != null) {
            appstate = state;
            if (state.docToPrint != null) {
                // Rebuilds the preview for the retained document, since the new views start empty.
                updateViewFlipper(0);
                EnablePrint(true);
            }
            if (appstate.ps != null) {
                // A job still running from the old instance is pointed at this instance's handler,
                // so its progress and end messages reach the new UI.
                appstate.ps.attach(handler);
            }
        }

        findViewById(R.id.button_print_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrintAll();
            }
        });

        findViewById(R.id.button_print).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrintCurrentPage();
            }
        });

        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel and Finish both go through onBackPressed, so the confirmation shown
                // during a job applies to them too.
                onBackPressed();
            }
        });

        findViewById(R.id.button_finish).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.button_settings).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onSettings();
            }
        });

        // The zoom buttons may be absent from a layout, so each gets listeners only when found.
        View zoomIn = findViewById(R.id.button_zoom_in);
        View zoomOut = findViewById(R.id.button_zoom_out);

        if (zoomIn != null) {
            zoomIn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (null == currentImgView)
                        return;
                    // One step per tap, clamped to the maximum. Example: scale 2.5 with max 3
                    // gives 3.5, clamped to 3.
                    float currentScale = currentImgView.getScale();
                    float maxScale = currentImgView.getMaxScale();
                    float targetScale = currentScale;
                    if (currentScale < maxScale) {
                        targetScale = currentScale + 1;
                    }
                    targetScale = Math.min(targetScale, maxScale);
                    currentImgView.zoomTo(targetScale, 200);
                }
            });
            zoomIn.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    if (null == currentImgView)
                        return false;
                    // A long press takes a smaller step of 0.2 with a shorter 100 ms animation.
                    float currentScale = currentImgView.getScale();
                    float maxScale = currentImgView.getMaxScale();
                    float targetScale = currentScale;
                    if (currentScale < maxScale) {
                        targetScale = currentScale + 0.2f;
                    }
                    targetScale = Math.min(targetScale, maxScale);
                    currentImgView.zoomTo(targetScale, 100);
                    return true;
                }
            });
        }

        if (zoomOut != null) {
            zoomOut.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (null == currentImgView)
                        return;
                    // Example: scale 1.5 with min 1 gives 0.5, raised to 1 by Math.max.
                    float currentScale = currentImgView.getScale();
                    float minScale = currentImgView.getMinScale();
                    float targetScale = currentScale;
                    if (currentScale > minScale) {
                        targetScale = currentScale - 1;
                    }
                    targetScale = Math.max(targetScale, minScale);
                    currentImgView.zoomTo(targetScale, 200);
                }
            });
            zoomOut.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    if (null == currentImgView)
                        return false;
                    // The long-press zoom-out mirrors zoom-in with a 0.2 step, clamped at the
                    // minimum scale.
                    float currentScale = currentImgView.getScale();
                    float minScale = currentImgView.getMinScale();
                    float targetScale = currentScale;
                    if (currentScale > minScale) {
                        targetScale = currentScale - 0.2f;
                    }
                    targetScale = Math.max(targetScale, minScale);
                    currentImgView.zoomTo(targetScale, 100);
                    return true;
                }
            });
        }

        findViewById(R.id.button_browse).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBrowse();
            }
        });

        // Order matters: the intent's document is loaded first, so checkDocAndPrinter only asks
        // for a printer when there is a document.
        handleIntentData();

        checkDocAndPrinter();

        // Shows offline and disables the print buttons until the status thread's first probe
        // reports.
        updatePrinterStatus(false);
    }

    private LicenseChecker licenseChecker;

    /**
     * Returns false here; a true result from a subclass also adds the reset-password menu item.
     */
    protected boolean isCanonSDK() {
        return false;
    }

    protected boolean isEpsonSDK() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The items are stored so onOptionsItemSelected can tell them apart by reference.
        selectPrinterMenuItem = menu.add(R.string.selectPrinter);
        browseMenuItem = menu.add(R.string.browse);
        settingsMenuItem = menu.add(R.string.settings);

        if (isCanonSDK()) {
            clearPwMenuItem = menu.add(R.string.pref_title_reset_password);
        }

        // Without a document the print buttons stay disabled, whatever the printer's state.
        if (appstate.docToPrint == null) {
            EnablePrint(false);
        }

        return true;
    }

    /**
     * The buttons are enabled only when the caller asks for it and the status thread has reported
     * a connection. With no thread, as after onPause or in Canon and Epson subclasses, they stay
     * disabled; the non-short-circuit & also queries the thread when enable is false.
     */
    protected void EnablePrint(boolean enable) {
        boolean can_print;
        if (statusThread != null) {
            can_print = enable & statusThread.isConnected();
        } else {
            can_print = false;
        }

        Logger.d("Base", "Set printing " + (can_print ? "enabled" : "disabled"));

        View printAll = findViewById(R.id.button_print_all);
        View printLast = findViewById(R.id.button_print);
        if (printAll != null) {
            printAll.setEnabled(can_print);
        }
        if (printLast != null) {
            printLast.setEnabled(can_print);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismiss any dialogs that are still showing.
        for (AlertDialog d : dialogs) {
            if (d.isShowing()) {
                d.dismiss();
            }
        }

        // Hands the preview image bookkeeping to appstate before the activity goes away.
        appstate.ResetImages(this);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, including ones this switch does not match.
        if (item == selectPrinterMenuItem) {
            onSelectPrinter();
        } else if (item == browseMenuItem) {
            onBrowse();
        } else if (item == settingsMenuItem) {
            onSettings();
        } else if (item == clearPwMenuItem) {
            // Clears the saved password for the printer whose SSID Config has stored; with no SSID
            // stored, nothing changes.
            String currentPrinter = Config.getPrinterSsid(this);
            if (currentPrinter != null) {
                Config.setPrinterPassword(this, currentPrinter, null);
            }
        }
        return true;
    }

    public void onSelectPrinter() {
        Intent i = new Intent(this, SelectPrinterActivity.class);
        startActivityForResult(i, SELECT_PRINTER);
    }

    /**
     * Only RESULT_OK is handled, and in that case data must be non-null because getExtras is
     * called on it before any check.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (resultCode) {
        case RESULT_OK:
            Bundle extras = data.getExtras();
            switch (requestCode) {
            case SELECT_PRINTER:
                if (extras != null) {
                    // Only the printer name is written to prefs here; the type is kept in
                    // appstate.
                    appstate.destName = extras.getString("Selected");
                    appstate.destType = extras.getString("Type");
                    prefs.edit().putString("printer", appstate.destName).commit();
                    // Shows offline until the status thread probes the new destination and
                    // reports.
                    updatePrinterStatus(false);
                }
                break;
            case SELECT_DOCUMENT:
                if (extras != null) {
                    String file = extras.getString("Selected");
                    onDocumentSelected(file);
                    // When App.isATX() is false, the chosen file path is also passed to sendFile
                    // on the client from App.getAtxClient.
                    if (!App.isATX() && file != null) {
                        App.getApp().getAtxClient().sendFile(file);
                    }
                }

                break;
            }
            break;
        }

    }

    /**
     * Opens a summary dialog of the five current settings; choosing a row opens a list of values,
     * and picking one changes appstate only and reopens this dialog so the summary shows the new
     * value.
     */
    public void onPrint() {
        if (appstate.docToPrint == null)
            return;

        Resources res = getResources();

        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity)
                .setItems(
                        new String[] {
                                String.format(res.getString(R.string.colormode_current),
                                        LookupColorModeString(appstate.isMonochrome)),
                                String.format(res.getString(R.string.printmode_current),
                                        LookupPrintModeString(appstate.printmode)),
                                String.format(res.getString(R.string.papersize_current),
                                        LookupPaperSizeString(appstate.destSize)),
                                String.format(res.getString(R.string.orientation_current),
                                        LookupOrientationString(appstate.destOrient)),
                                String.format(res.getString(R.string.scaling_current),
                                        LookupScalingString(appstate.destScaling)), },
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case 0:
                                    new AlertDialog.Builder(thisActivity).setItems(
                                            supportedColorModesDisplay,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                        int which) {
                                                    // Position 1 of app_color_modes selects monochrome;
                                                    // any other position selects colour.
                                                    appstate.isMonochrome = which == 1;
                                                    onPrint();
                                                }

                                            }).show();
                                    break;
                                case 1:
                                    new AlertDialog.Builder(thisActivity).setItems(
                                            supportedPrintModesDisplay,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                        int which) {
                                                    // which indexes supportedPrintModes directly because
                                                    // supportedPrintModesDisplay was built in the same
                                                    // order.
                                                    appstate.printmode = supportedPrintModes[which];
                                                    onPrint();
                                                }

                                            }).show();
                                    break;
                                case 2:
                                    new AlertDialog.Builder(thisActivity).setItems(
                                            supportedSizesDisplay,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                        int which) {
                                                    appstate.destSize = supportedSizes[which];
                                                    onPrint();
                                                }

                                            }).show();
                                    break;
                                case 3:
                                    new AlertDialog.Builder(thisActivity).setItems(
                                            supportedOrientationDisplay,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                        int which) {
                                                    appstate.destOrient = supportedOrientation[which];
                                                    onPrint();
                                                }
                                            }).show();
                                    break;
                                case 4:
                                    new AlertDialog.Builder(thisActivity).setItems(
                                            supportedScalingDisplay,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                        int which) {
                                                    appstate.destScaling = supportedScaling[which];
                                                    onPrint();
                                                }

                                            }).show();
                                    break;
                                }
                            }

                        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.setPositiveButton(res.getString(R.string.printcurrent),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Pages in a range are zero-based, so this prints exactly the page on
                        // screen.
                        List<Integer> range = new ArrayList<Integer>();
                        range.add(appstate.docCurrentPage);
                        PrintDoc(range);
                    }
                });

        // Print All is offered only for documents with more than one page.
        if (appstate.docTotalPages > 1) {
            builder.setNeutralButton(res.getString(R.string.printall),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PrintDoc(null);
                        }
                    });
        }

        builder.show();
    }

    protected void onSettings() {
        Intent i = new Intent(this, SettingsActivity.class);
        startActivity(i);
    }

    /**
     * Settings are reloaded from prefs and then from intent extras before printing, so values
     * picked in the onPrint dialog are overwritten.
     */
    protected void onPrintAll() {
        loadPrinterSettings();
        loadIntentSettings();
        PrintDoc(null);
    }

    protected void onPrintCurrentPage() {
        loadPrinterSettings();
        loadIntentSettings();

        List<Integer> range = new ArrayList<Integer>();
        range.add(appstate.docCurrentPage);
        PrintDoc(range);
    }

    /**
     * Prefs give the base values and intent extras override them. Example: prefs destSize 1 (A4)
     * with an intent extra destSize 0 yields LETTER. Every index is used as an array position, so
     * printmode must lie in 0..1, destSize in 0..5, destOrient in 0..3 and destScaling in 0..2.
     */
    private void loadIntentSettings() {
        int printmode = prefs.getInt("printmode", 0);
        int destSize = prefs.getInt("destSize", 1);
        int destOrient = prefs.getInt("destOrient", 0);
        int destScaling = prefs.getInt("destScaling", 0);
        boolean isMonochrome = prefs.getBoolean("monochrome", false);

        Intent intent = getIntent();
        printmode = intent.getIntExtra("printmode", printmode);
        destSize = intent.getIntExtra("destSize", destSize);
        destOrient = intent.getIntExtra("destOrient", destOrient);
        destScaling = intent.getIntExtra("destScaling", destScaling);
        isMonochrome = intent.getBooleanExtra("monochrome", isMonochrome);

        appstate.printmode = supportedPrintModes[printmode];
        appstate.destSize = supportedSizes[destSize];
        appstate.destOrient = supportedOrientation[destOrient];
        appstate.destScaling = supportedScaling[destScaling];
        appstate.isMonochrome = isMonochrome;
    }

    /**
     * Reads the same prefs indexes as loadIntentSettings without intent overrides; the same index
     * ranges apply.
     */
    private void loadPrinterSettings() {
        int printmode = prefs.getInt("printmode", 0);
        int destSize = prefs.getInt("destSize", 1);
        int destOrient = prefs.getInt("destOrient", 0);
        int destScaling = prefs.getInt("destScaling", 0);
        boolean isMonochrome = prefs.getBoolean("monochrome", false);
        String printer = prefs.getString("printer", "");

        appstate.printmode = supportedPrintModes[printmode];
        appstate.destSize = supportedSizes[destSize];
        appstate.destOrient = supportedOrientation[destOrient];
        appstate.destScaling = supportedScaling[destScaling];
        appstate.isMonochrome = isMonochrome;
        // Until a printer is chosen (SELECT_PRINTER), the destination is USB_PRINTER as a "File" type.
        if (appstate.destName == null) {
            appstate.destName = USB_PRINTER;
            appstate.destType = "File";
        }
    }

    /**
     * Works like onPrint but writes each choice to prefs as its array index, the form
     * loadPrinterSettings reads back, and then opens SettingsActivity instead of reopening this
     * dialog.
     */
    private void oldSettings() {
        Resources res = getResources();

        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity)
                .setItems(
                        new String[] {
                                String.format(res.getString(R.string.colormode_current),
                                        LookupColorModeString(appstate.isMonochrome)),
                                String.format(res.getString(R.string.printmode_current),
                                        LookupPrintModeString(appstate.printmode)),
                                String.format(res.getString(R.string.papersize_current),
                                        LookupPaperSizeString(appstate.destSize)),
                                String.format(res.getString(R.string.orientation_current),
                                        LookupOrientationString(appstate.destOrient)),
                                String.format(res.getString(R.string.scaling_current),
                                        LookupScalingString(appstate.destScaling)), },
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case 0:
                                    new AlertDialog.Builder(thisActivity).setItems(
                                            supportedColorModesDisplay,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                        int which) {
                                                    appstate.isMonochrome = which == 1;
                                                    // commit writes synchronously, so the value is
                                                    // stored before SettingsActivity starts.
                                                    prefs.edit()
                                                            .putBoolean("monochrome", which == 1)
                                                            .commit();
                                                    onSettings();
                                                }

                                            }).show();
                                    break;
                                case 1:
                                    new AlertDialog.Builder(thisActivity).setItems(
                                            supportedPrintModesDisplay,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                        int which) {
                                                    appstate.printmode = supportedPrintModes[which];
                                                    prefs.edit().putInt("printmode", which)
                                                            .commit();
                                                    onSettings();
                                                }

                                            }).show();
                                    break;
                                case 2:
                                    new AlertDialog.Builder(thisActivity).setItems(
                                            supportedSizesDisplay,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                        int which) {
                                                    appstate.destSize = supportedSizes[which];
                                                    prefs.edit().putInt("destSize", which)
                                                            .commit();
                                                    onSettings();
                                                }

                                            }).show();
                                    break;
                                case 3:
                                    new AlertDialog.Builder(thisActivity).setItems(
                                            supportedOrientationDisplay,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                        int which) {
                                                    appstate.destOrient = supportedOrientation[which];
                                                    prefs.edit().putInt("destOrient", which)
                                                            .commit();
                                                    onSettings();
                                                }
                                            }).show();
                                    break;
                                case 4:
                                    new AlertDialog.Builder(thisActivity).setItems(
                                            supportedScalingDisplay,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                        int which) {
                                                    appstate.destScaling = supportedScaling[which];
                                                    prefs.edit().putInt("destScaling", which)
                                                            .commit();
                                                    onSettings();
                                                }

                                            }).show();
                                    break;
                                }
                            }

                        });

        builder.setPositiveButton(res.getString(R.string.close),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.show();
    }

    public void onBrowse() {
        Intent i = new Intent(this, SelectDocumentActivity.class);
        startActivityForResult(i, SELECT_DOCUMENT);
    }

    /**
     * While a job exists, leaving needs confirmation; without one, polling is stopped before the
     * normal back handling.
     */
    @Override
    public void onBackPressed() {
        if (appstate.ps != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.printInProgressExit).setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Yes finishes straight away; the status thread is stopped by onPause
                            // and onStop on the way out.
                            finish();
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            stopStatusThread();
            super.onBackPressed();
        }
    }

    /**
     * The returned appstate is what getLastCustomNonConfigurationInstance gives the next instance
     * in onCreate.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return appstate;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set before stopping the thread so that a pending license check in onPostResume skips its
        // run.
        isPaused = true;
        stopStatusThread();
    }

    @Override
    protected void onStop() {
        // stopStatusThread ignores a null thread, so this has no further effect after onPause has
        // already stopped it.
        stopStatusThread();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        // Canon and Epson subclasses get no polling, so their print buttons are governed only by
        // EnablePrint's missing-thread rule.
        if (!isCanonSDK() && !isEpsonSDK()) {
            startStatusThread();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Runs the license check 250 ms after resume, but only if the activity has not been paused
        // in the meantime.
        new Handler().postDelayed(() -> {
            if (!isPaused) {
                licenseChecker.check();
            }
        }, 250L);
    }

    private void startStatusThread() {
        statusThread = new PrinterStatusThread();
        // With a null or empty destName the thread starts disabled and only idles in 500 ms steps
        // until setEnabled(true).
        statusThread.setEnabled(!TextUtils.isEmpty(appstate.destName));
        statusThread.start();
    }

    private void stopStatusThread() {
        if (statusThread != null) {
            // The thread reference is dropped right away, so EnablePrint treats the printer as
            // offline from here on.
            statusThread.interrupt();
            statusThread = null;
        }
    }

    private void updatePrinterStatus(boolean online) {
        if (!isCanonSDK() && !isEpsonSDK()) {
            TextView tv = findViewById(R.id.textView_Status);
            // Also clears the print buttons when offline or when there is no document; turning
            // them on still needs EnablePrint to see a connected thread.
            tv.setText(online ? R.string.printer_is_online : R.string.printer_is_offline);
            EnablePrint(online && appstate.docToPrint != null);
        }
    }

    /**
     * Looks up the _data column of a content URI; any failure, such as a null cursor or a missing
     * column, returns null, and callers then fall back to Uri.getPath().
     */
    public String getRealPathFromURI(Uri contentUri) {
        try {
            String[] proj = { "_data" };
            Cursor cursor = managedQuery(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow("_data");
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * range holds zero-based page numbers; null means every page. Pictures are sent as one job
     * through the stream opened here; PDFs only use the stream to decide whether to go on and then
     * print page by page through NextPageTask.
     */
    protected void PrintDoc(List<Integer> range) {

        if (!docIsSet())
            return;

        if (!printerIsSet())
            return;

        OutputStream os = null;
        if (appstate.destType.compareTo("Network") == 0) {
            try {
                // A raw TCP connection on port 9100 to the host in destName. A failure is only
                // logged and leaves os null, so nothing is printed and no message goes to the
                // handler.
                Socket socket = new Socket(appstate.destName, 9100);
                os = socket.getOutputStream();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (appstate.destType.compareTo("File") == 0) {
            File file;
            try {
                file = new File(appstate.destName);
                os = new BufferedOutputStream(new FileOutputStream(file));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else if (appstate.destType.compareTo("Bluetooth") == 0) {
            // Polling is paused first so its probe does not compete with this connection;
            // resetState turns it back on.
            if (statusThread != null)
                statusThread.setEnabled(false);
            try {
                BluetoothDevice btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
                        appstate.destName);
                UUID serviceId = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                BluetoothSocket bs;
                try {
                    bs = btDevice.createRfcommSocketToServiceRecord(serviceId);
                } catch (Exception e) {
                    e.printStackTrace();
                    // NoConnection reaches the handler, which shows the connection error and calls
                    // resetState.
                    sendFailure(handler, "NoConnection");
                    return;
                }
                bs.connect();
                os = bs.getOutputStream();
            } catch (UnknownHostException e) {
                sendFailure(handler, "NoConnection");
                e.printStackTrace();
            } catch (IOException e) {
                sendFailure(handler, "NoConnection");
                e.printStackTrace();
            }
        }

        if (os != null) {
            // The print buttons stay disabled until resetState runs at the end of the job or on
            // failure.
            EnablePrint(false);

            if (appstate.docType == AppState.DocType.ePicture) {
                // appstate.ps being non-null is what pauses polling and makes onBackPressed ask
                // for confirmation.
                appstate.ps = new APDKPrintService(os, handler);
                appstate.ps.StartJob(appstate.printmode, appstate.destSize.getValue(),
                        appstate.destOrient, appstate.destScaling, appstate.isMonochrome);

                List<OverlayInfo> overlays = new ArrayList<OverlayInfo>();
                String filename = getRealPathFromURI(appstate.docToPrint);
                if (filename == null)
                    filename = appstate.docToPrint.getPath();

                Bitmap bitmap = null;

                // TIFF files are decoded through a wrapper class loaded by name; if it or one of
                // its methods is absent, the exception is logged and bitmap stays null.
                if (filename.toLowerCase().endsWith(".tif")) {
                    try {
                        Class<?> tiffDecoderWrapperClass = Class
                                .forName("com.hp.androidPrint.TiffDecoderWrapper");
                        Object tiffDecoderWrapper = tiffDecoderWrapperClass.newInstance();
                        Method open = tiffDecoderWrapperClass.getMethod("Open",
                                Class.forName("java.lang.String"));
                        Method getBytes = tiffDecoderWrapperClass.getMethod("GetBytes");
                        Method getWidth = tiffDecoderWrapperClass.getMethod("GetWidth");
                        Method getHeight = tiffDecoderWrapperClass.getMethod("GetHeight");
                        Method close = tiffDecoderWrapperClass.getMethod("Close");
                        open.invoke(tiffDecoderWrapper, filename);
                        bitmap = Bitmap.createBitmap((int[])getBytes.invoke(tiffDecoderWrapper),
                                (Integer)getWidth.invoke(tiffDecoderWrapper),
                                (Integer)getHeight.invoke(tiffDecoderWrapper),
                                Bitmap.Config.ARGB_8888);
                        close.invoke(tiffDecoderWrapper);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inScaled false keeps the decoded size free of density scaling, so the
                    // printed bitmap keeps the file's full pixel size, unlike the downsampled
                    // preview.
                    options.inScaled = false;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    bitmap = BitmapFactory.decodeFile(filename, options);
                }

                Rect overlaySize = new Rect(75, 75, 0, 0);
                OverlayBitmap overlay = new OverlayBitmap(overlaySize, null, bitmap);
                overlays.add(overlay);
                // A picture is one page, so the job is started, given its single page, and ended
                // here without NextPageTask.
                appstate.ps.AddPage(overlays.toArray(new OverlayInfo[overlays.size()]), false);
                appstate.ps.EndJob();
                appstate.ps.EndPrinting();
            } else if (appstate.docType == AppState.DocType.ePDF) {
                try {
                    // The PDF path sends no data on this stream; each page goes to the printer
                    // through SendData, which takes destName and destType itself.
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Example: a three-page document gives the range [0, 1, 2].
                if (range == null) {
                    range = new ArrayList<Integer>();
                    for (int i = 0; i < appstate.docTotalPages; i++) {
                        range.add(i);
                    }
                }

                // setPageRange resets the task's index to 0; the first page runs on the UI thread
                // when the handler gets to the posted task.
                printNextPage.setPageRange(range);
                handler.post(printNextPage);
            }
        }
    }

    /**
     * Returns false as soon as the dialog is shown, without waiting for the answer. Select opens
     * the printer chooser, while Cancel finishes the activity.
     */
    protected boolean printerIsSet() {
        if (TextUtils.isEmpty(appstate.destName)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.printerIsNotSelected).setCancelable(false)
                    .setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            onSelectPrinter();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return false;
        }
        return true;
    }

    /**
     * Returns true only when a document is set; every path with no document returns false.
     */
    protected boolean docIsSet() {
        if (appstate.docToPrint == null) {
            if (!App.getApp().isActivated()) {
                return false;
            }
            if (docSelectDialogActive)
                return false;

            return false;
        }
        return true;
    }

    /**
     * Applies delta to the page index when the incoming animation starts, which is when
     * updateViewFlipper swaps the views.
     */
    class Scroll implements Animation.AnimationListener {
        private int delta;

        public Scroll(int delta) {
            this.delta = delta;
        }

        public void onAnimationStart(Animation animation) {
            updateViewFlipper(delta);
        }

        public void onAnimationEnd(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Example: a fling from x 500 to x 300 moves 200 px, more than 120; at a speed of 800 px/s it
     * shows the next page, unless the current page is the last.
     */
    class FlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if ((e1 == null) || (e2 == null)) {
                return false;
            }
            // A fling drifting more than 250 px vertically counts as a vertical gesture and is
            // ignored.
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                return false;
            }
            try {
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) { // right to left
                    if (!canFlipRight())
                        return false;
                    flipper.setInAnimation(slideRightIn);
                    flipper.setOutAnimation(slideLeftOut);
                    flipper.showNext();
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) { // left to right
                    if (!canFlipLeft())
                        return false;
                    flipper.setInAnimation(slideLeftIn);
                    flipper.setOutAnimation(slideRightOut);
                    flipper.showPrevious();
                }
            } catch (Exception e) {
                // nothing
            }
            return true;
        }

    }

    /**
     * Example: with 3 pages the index can rise to 2 at most, since 2 < 3 - 1 is false.
     */
    private boolean canFlipRight() {
        return appstate.docCurrentPage < appstate.docTotalPages - 1;
    }

    private boolean canFlipLeft() {
        return appstate.docCurrentPage > 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches the views do not consume reach the gesture detector, and its result is returned
        // as is.
        if (gestureDetector.onTouchEvent(event))
            return true;
        else
            return false;
    }

    /**
     * direction 0 rebuilds the preview of the current document from scratch; +1 or -1 moves one
     * page, swapping views and rendering pages as needed.
     */
    protected void updateViewFlipper(int direction) {
        if (appstate.docToPrint == null) {
            return;
        }
        if (direction == 0) // reload the current document
        {
            // Image bookkeeping is reset before a reload, so UpdatePDFPreview messages still
            // queued for the old file names find no match and their files are deleted.
            appstate.ResetImages(this);
            if (appstate.docType == AppState.DocType.ePDF) {
                // The current page is marked before its render is posted so the handler's checks
                // do not post it a second time.
                appstate.renderedImages.put(appstate.docCurrentPage, true);
                handler.post(new DrawPDFPreviewTask(appstate.docCurrentPage, appstate
                        .assignNewImageForCurrentPage()));
            } else if (appstate.docType == AppState.DocType.ePicture) {
                boolean show_image = false;
                try {
                    // A picture is always shown as a single page, index 0.
                    appstate.docTotalPages = 1;
                    appstate.docCurrentPage = 0;

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    String filename = getRealPathFromURI(appstate.docToPrint);
                    if (filename == null)
                        filename = appstate.docToPrint.getPath();

                    // A picture whose path ends in .pdf is switched to PDF and reloaded; the
                    // second call takes the ePDF branch, so the recursion goes only one level
                    // deep.
                    if (filename.toLowerCase().endsWith(".pdf")) {
                        appstate.docType = AppState.DocType.ePDF;

                        updateViewFlipper(0); // restart processing this as a
                                              // pdf document
                        return; // exit from here
                    } else {

                        Bitmap bitmap = null;

                        if (filename.toLowerCase().endsWith(".tif")) {
                            try {
                                Class<?> tiffDecoderWrapperClass = Class
                                        .forName("com.hp.androidPrint.TiffDecoderWrapper");
                                Object tiffDecoderWrapper = tiffDecoderWrapperClass.newInstance();
                                Method open = tiffDecoderWrapperClass.getMethod("Open",
                                        Class.forName("java.lang.String"));
                                Method getBytes = tiffDecoderWrapperClass.getMethod("GetBytes");
                                Method getWidth = tiffDecoderWrapperClass.getMethod("GetWidth");
                                Method getHeight = tiffDecoderWrapperClass.getMethod("GetHeight");
                                Method close = tiffDecoderWrapperClass.getMethod("Close");
                                open.invoke(tiffDecoderWrapper, filename);
                                bitmap = Bitmap.createBitmap((int[])getBytes
                                        .invoke(tiffDecoderWrapper), (Integer)getWidth
                                        .invoke(tiffDecoderWrapper), (Integer)getHeight
                                        .invoke(tiffDecoderWrapper), Bitmap.Config.ARGB_8888);
                                close.invoke(tiffDecoderWrapper);
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (InstantiationException e) {
                                e.printStackTrace();
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            } catch (NoSuchMethodException e) {
                                e.printStackTrace();
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Decode image size
                            options.inJustDecodeBounds = true;
                            bitmap = BitmapFactory.decodeFile(filename, options);
                            int scale = 1;
                            int width_tmp = options.outWidth, height_tmp = options.outHeight;
                            // Halves both sides while each half stays at least 300 px. Example:
                            // 2400×1800 goes to 1200×900 (scale 2), then 600×450 (scale 4);
                            // 300×225 would fail, so the image is decoded at one quarter size.
                            while (width_tmp / 2 >= 300 && height_tmp / 2 >= 300) {
                                width_tmp /= 2;
                                height_tmp /= 2;
                                scale *= 2;
                            }

                            BitmapFactory.Options opt = new BitmapFactory.Options();
                            opt.inSampleSize = scale;

                            bitmap = BitmapFactory.decodeFile(filename, opt);
                        }

                        if (null != bitmap) {
                            OutputStream ofile;
                            // The preview is saved as a PNG under the current page's assigned name
                            // so LoadView can load it again later.
                            ofile = openFileOutput(appstate.assignNewImageForCurrentPage(),
                                    MODE_PRIVATE);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, ofile);
                            ofile.flush();
                            ofile.close();
                            currentImgView.setImageBitmap(bitmap);
                            TextView t = findViewById(R.id.textView_Status);
                            t.setText("");
                            show_image = true;
                        } else {
                            TextView t = findViewById(R.id.textView_Status);
                            t.setText(R.string.imageFormatNotSupported);
                        }
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    TextView t = findViewById(R.id.textView_Status);
                    t.setText(R.string.outOfMemory);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // If nothing could be shown, the document is dropped so that print cannot be used
                // on it.
                if (show_image)
                    ivLogo.setVisibility(View.GONE);
                else {
                    appstate.docToPrint = null;
                    EnablePrint(false);
                    currentImgView.setImageDrawable(null);
                    ivLogo.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // The flipper is already animating the other view in, so that view becomes the current
            // one before the new page is loaded into it.
            ImageViewTouch temp = currentImgView;
            currentImgView = nextImgView;
            nextImgView = temp;

            appstate.docCurrentPage += direction;

            if (appstate.docType == AppState.DocType.ePDF) {
                if (!appstate.renderedImages.containsKey(appstate.docCurrentPage)) {
                    appstate.renderedImages.put(appstate.docCurrentPage, true);
                    handler.post(new DrawPDFPreviewTask(appstate.docCurrentPage,
                            appstate.pageImages.get(appstate.docCurrentPage)));
                }

                // Renders ahead one more page in the same direction, 500 ms later. Example: moving
                // forward to page 2 of 5 renders page 3 ahead.
                int preload_page_num = appstate.docCurrentPage + direction;
                if (preload_page_num >= 0 && preload_page_num < appstate.docTotalPages) {
                    if (!appstate.renderedImages.containsKey(preload_page_num)) {
                        appstate.renderedImages.put(preload_page_num, true);
                        handler.postDelayed(new DrawPDFPreviewTask(preload_page_num,
                                appstate.pageImages.get(preload_page_num)), 500);
                    }
                }
            } // nothing interesting needs to happen now for pictures
            // If the page's PNG has not been written yet, LoadView shows the logo; the
            // UpdatePDFPreview message for that page loads it once it is written.
            LoadView(currentImgView, appstate.pageImages.get(appstate.docCurrentPage));
        }

        updatePageCount();
    }

    /**
     * Any failure to open or read the file leaves the view empty with the logo visible.
     */
    private void LoadView(ImageView view, String filename) {
        Logger.d("PDF", "Loading page #" + appstate.docCurrentPage + ", " + filename);

        InputStream ifile;
        Bitmap bitmap;
        try {
            // Asks for a collection before decoding, so that memory from the previous page's
            // bitmap can be reclaimed.
            System.gc();
            ifile = openFileInput(filename);
            bitmap = BitmapFactory.decodeStream(ifile);
            ifile.close();
            view.setImageBitmap(bitmap);
            ivLogo.setVisibility(View.GONE);
        } catch (FileNotFoundException e) {
            view.setImageDrawable(null);
            ivLogo.setVisibility(View.VISIBLE);
        } catch (IOException e) {
            view.setImageDrawable(null);
            ivLogo.setVisibility(View.VISIBLE);
        }
    }

    private void handleIntentData() {
        Intent intent = getIntent();
        Uri docToPrint = intent.getData();
        String type = intent.getType();
        // A document passed by the intent hides the browse button, so this instance stays on that
        // one document.
        if (docToPrint != null) {
            // a document was passed in with the intent
            findViewById(R.id.button_browse).setVisibility(View.GONE);
            selectDoc(docToPrint, type);
        }
    }

    /**
     * A content URI is copied to attachment.pdf (attachment.jpg for an image type) in the external
     * cache, so each new content document overwrites the previous copy. If copying fails, the
     * content URI itself is kept.
     */
    private void selectDoc(Uri docToPrint, String type) {
        // Content URIs are copied to a file so that later steps, such as getPath() in
        // NextPageTask, have a file path to work with.
        if (docToPrint.getScheme().equals("content")) {
            try {
                String filename = getExternalCacheDir() + (type != null && type.startsWith("image/")
                        ? "/attachment.jpg" : "/attachment.pdf");
                InputStream attachment = getContentResolver().openInputStream(docToPrint);
                if (attachment == null) {
                    Logger.e("onCreate", "cannot access mail attachment");
                } else {
                    FileOutputStream tmp = new FileOutputStream(filename);
                    byte[] buffer = new byte[1024];
                    int read;
                    // Copies in 1 KiB blocks until read returns -1 at the end of the stream.
                    while ((read = attachment.read(buffer)) > 0) {
                        tmp.write(buffer, 0, read);
                    }
                    tmp.close();
                    attachment.close();
                    docToPrint = Uri.fromFile(new File(filename));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        appstate.docToPrint = docToPrint;
        // A PDF is detected either by a MIME type containing "pdf" or by a path ending in .pdf;
        // anything else is handled as a picture.
        if ((type != null && type.toLowerCase().contains("pdf"))
                || docToPrint.toString().toLowerCase().endsWith(".pdf"))
            appstate.docType = AppState.DocType.ePDF;
        else
            appstate.docType = AppState.DocType.ePicture;
        appstate.docCurrentPage = 0;
        EnablePrint(true);
        updateViewFlipper(0);
    }

    /**
     * No printer prompt appears when there is no document, since docIsSet then returns false.
     */
    private void checkDocAndPrinter() {
        if (docIsSet()) {
            printerIsSet();
        }
    }

    protected void onDocumentSelected(String file) {
        // A plain path has no URI scheme, so DrawPDFPreviewTask opens it through its no-scheme
        // branch using the string itself.
        appstate.docToPrint = Uri.parse(file);
        if (file.toLowerCase().endsWith(".pdf"))
            appstate.docType = AppState.DocType.ePDF;
        else
            appstate.docType = AppState.DocType.ePicture;
        appstate.docCurrentPage = 0;
        EnablePrint(true);
        updateViewFlipper(0);
        // Asks for a printer right after loading if none is chosen; Cancel in that prompt finishes
        // the activity.
        printerIsSet();
    }

    private void updatePageCount() {
        TextView pagenum = findViewById(R.id.label_PageNumber);
        // Shows one-based numbers. Example: index 0 of a 4-page document passes 1 and 4 to the
        // format string.
        pagenum.setText(appstate.docToPrint == null ? "" : getResources().getString(
                R.string.pageNN, appstate.docCurrentPage + 1, appstate.docTotalPages));
        Spinner spinner = findViewById(R.id.spinner_page);
        // The spinner may not have been rebuilt for a new page count yet, so selecting an index
        // beyond its items is skipped.
        if (appstate.docCurrentPage < spinner.getCount()) {
            spinner.setSelection(appstate.docCurrentPage);
        }
    }

    protected void updatePageSpinner() {
        Spinner spinner = findViewById(R.id.spinner_page);
        // The adapter is rebuilt only when the page count changes, so repeated preview messages do
        // not reset the list.
        if (spinner.getCount() != appstate.docTotalPages) {
            List<String> pagesData = new ArrayList<String>();
            for (int i = 1; i <= appstate.docTotalPages; i++) {
                pagesData.add(getResources().getString(R.string.page_n, i));
            }
            ArrayAdapter<String> pagesSpinnerAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, pagesData);
            pagesSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(pagesSpinnerAdapter);
            spinner.setSelection(appstate.docCurrentPage);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                    // setSelection from updatePageCount triggers this with the page already
                    // current, and the early return stops it from loading that page again.
                    if (appstate.docCurrentPage == pos)
                        return;
                    int page = appstate.docCurrentPage = pos;
                    if (appstate.renderedImages.containsKey(page)) {
                        LoadView(currentImgView, appstate.pageImages.get(appstate.docCurrentPage));
                        updatePageCount();
                    } else {
                        // An unrendered page is loaded by the handler when its UpdatePDFPreview
                        // message arrives, since the message's page then matches the current page.
                        appstate.renderedImages.put(page, true);
                        handler.post(new DrawPDFPreviewTask(page, appstate.pageImages.get(page)));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }

            });
        }
    }

    /**
     * Sets or clears the window's keep-screen-on flag; StartJob turns it on and resetState turns
     * it off.
     */
    protected void wakeLock(boolean keepAwake) {
        if (keepAwake) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * One shared instance (printNextPage) prints the range one page per run and passes itself to
     * SendData; a run after the last page calls EndPrinting on the current service.
     */
    private class NextPageTask implements Runnable {

        int currentIndex = 0;
        List<Integer> range;

        public void setPageRange(List<Integer> range) {
            this.range = range;
            this.currentIndex = 0;
        }

        @Override
        public void run() {
            // At the end of the range, appstate.ps must already hold the service from the last
            // page printed.
            if (currentIndex >= range.size()) {
                appstate.ps.EndPrinting();
            } else {
                int page = range.get(currentIndex++);
                OutputStream os = null;

                // Every page reuses the same cache file; deleting it first keeps the previous
                // page's data out of the new file.
                final String tmpName = getCacheDir().getAbsolutePath() + "/tmp.prn";

                try {
                    File file = new File(tmpName);
                    file.delete();
                    os = new BufferedOutputStream(new FileOutputStream(file));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return;
                }
                ArrayList<Integer> currentPage = new ArrayList<Integer>();
                currentPage.add(page);
                // Each page gets its own APDK job: the page is rendered into the temp file, the
                // job is ended, and SendData delivers the file to the destination.
                appstate.ps = new APDKPrintService(os, handler);
                appstate.ps.StartJob(appstate.printmode, appstate.destSize.getValue(),
                        appstate.destOrient, appstate.destScaling, appstate.isMonochrome);
                appstate.ps.RenderPDF(appstate.docToPrint.getPath(), currentPage);
                appstate.ps.EndJob();
                appstate.ps.SendData(tmpName, appstate.destName, appstate.destType, this);
            }
        }
    }

    NextPageTask printNextPage = new NextPageTask();

    /**
     * Renders one PDF page to an app-private PNG file named destFileName and reports it with an
     * UpdatePDFPreview message. It runs on the thread of the handler it is posted to, here the UI
     * thread. A document without pages sends OpenFailed, a page beyond the count sends nothing,
     * and exceptions are only logged.
     */
    class DrawPDFPreviewTask implements Runnable {

        /**
         * requestedpage is zero-based; destFileName is the app-private file name assigned to that
         * page in appstate.pageImages.
         */
        private int requestedpage;
        private String destFileName;

        public DrawPDFPreviewTask(int pageToPrint, String filename) {
            requestedpage = pageToPrint;
            destFileName = filename;
            Logger.d("PDF", "Rendering page #" + requestedpage + ", " + destFileName);
        }

        @Override
        public void run() {
            String errorcode = String.format("OpenFailed");
            Message msg = new Message();
            try {
                PDFWrapper pdf = new PDFWrapper();
                String scheme = appstate.docToPrint.getScheme();
                // The opening depends on the URI: content URIs open through a file descriptor,
                // scheme-less strings such as onDocumentSelected paths are used as given, file
                // URIs by their path, and any other URI is passed on unchanged.
                if (scheme != null && scheme.equals("content"))
                    pdf.InitObjectFD(getContentResolver().openFileDescriptor(appstate.docToPrint,
                            "r"), 2);
                else if (scheme == null)
                    pdf.InitObject(appstate.docToPrint.toString(), 2);
                else if (scheme.equals("file"))
                    pdf.InitObject(appstate.docToPrint.getPath(), 2);
                else
                    pdf.InitObject(appstate.docToPrint, 2);
                int totPages = pdf.GetPageCount();
                // The page count comes from the document, not from appstate, so this message is
                // also what first tells the handler how many pages there are.
                if (requestedpage < totPages) {
                    int pageHeight = pdf.GetPageHeight(requestedpage);
                    int pageWidth = pdf.GetPageWidth(requestedpage);

                    // The page is rendered at its reported width and height into ARGB pixels,
                    // which become a bitmap saved as a lossless PNG.
                    int[] cbuffer = pdf.renderPage(requestedpage, 1000, 0, 0, pageWidth,
                            pageHeight);
                    OutputStream ofile;
                    ofile = openFileOutput(destFileName, MODE_PRIVATE);
                    Bitmap page = Bitmap.createBitmap(cbuffer, pageWidth, pageHeight,
                            Bitmap.Config.ARGB_8888);
                    page.compress(Bitmap.CompressFormat.PNG, 100, ofile);
                    ofile.flush();
                    ofile.close();
                    // The file name follows a newline so the handler can split it from the command
                    // word.
                    String msgStr = String.format("UpdatePDFPreview\n" + destFileName);
                    msg.arg1 = requestedpage;
                    msg.arg2 = totPages;
                    msg.obj = msgStr;
                    handler.sendMessage(msg);
                } else if (totPages == 0) {
                    // Only a document without pages sends OpenFailed; a page number past the end
                    // of a document with pages sends no message.
                    msg.obj = errorcode;
                    handler.sendMessage(msg);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the job so polling resumes; the print buttons come back only if the status thread
     * reports a connection.
     */
    protected void resetState() {
        if (statusThread != null)
            statusThread.setEnabled(true);
        appstate.ps = null;
        EnablePrint(true);
        wakeLock(false);
    }

    /**
     * Sends errorMessage as a bare command string with no arguments, and does nothing when handler
     * is null.
     */
    private void sendFailure(Handler handler, String errorMessage) {
        Message msg = new Message();
        msg.obj = errorMessage;
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    private String LookupColorModeString(boolean monochrome) {
        Resources res = getResources();
        return monochrome ? res.getString(R.string.bw) : res.getString(R.string.color);
    }

    /**
     * Mode 1 shows as normal; 8 and any other value show as draft.
     */
    private String LookupPrintModeString(int pm) {
        Resources res = getResources();
        String result;
        switch (pm) {
        case 1:
            result = res.getString(R.string.printmode_normal);
            break;
        case 8:
            result = res.getString(R.string.printmode_draft);
            break;
        default:
            result = res.getString(R.string.printmode_draft);
            break;
        }
        return result;
    }

    /**
     * LETTER and any size not listed here show as letter.
     */
    private String LookupPaperSizeString(PAPER_SIZE ps) {
        Resources res = getResources();
        String result;
        if (ps == PAPER_SIZE.A4)
            result = res.getString(R.string.papersize_a4);
        else if (ps == PAPER_SIZE.LEGAL)
            result = res.getString(R.string.papersize_legal);
        else if (ps == PAPER_SIZE.A5)
            result = res.getString(R.string.papersize_a5);
        else if (ps == PAPER_SIZE.EXECUTIVE)
            result = res.getString(R.string.papersize_executive);
        else if (ps == PAPER_SIZE.A6)
            result = res.getString(R.string.papersize_a6);
        else
            result = res.getString(R.string.papersize_letter);

        return result;
    }

    /**
     * PORTRAIT and any orientation not listed show as portrait.
     */
    private String LookupOrientationString(PageOrientation orient) {
        Resources res = getResources();
        String result;
        if (orient == PageOrientation.AUTOMATIC)
            result = res.getString(R.string.orientation_auto);
        else if (orient == PageOrientation.LANDSCAPE_CC90)
            result = res.getString(R.string.orientation_landscape);
        else if (orient == PageOrientation.LANDSCAPE_CC270)
            result = res.getString(R.string.orientation_rlandscape);
        else
            result = res.getString(R.string.orientation_portrait);

        return result;
    }

    /**
     * FULLPAGECROP and any other value not listed show as crop.
     */
    private String LookupScalingString(PageScaling scaling) {
        Resources res = getResources();
        String result;
        if (scaling == PageScaling.NOSCALING)
            result = res.getString(R.string.scaling_noscale);
        else if (scaling == PageScaling.FITPAGE)
            result = res.getString(R.string.scaling_scaletofit);
        else
            result = res.getString(R.string.scaling_crop);

        return result;
    }

}
