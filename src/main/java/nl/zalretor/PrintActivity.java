/*
 * Runs the print screen, with the printer path taken from the App's PrinterType. It binds a
 * printer spinner, a status line and two print buttons, and for the CANON type it makes sure the
 * driver package is installed. Readiness comes from three state machines held in the root
 * FlosstickDi: their LiveData states feed updateSmStatus, which shows them and gates the buttons
 * through enablePrint. Bus events, received between onStart and onStop, report document selection,
 * printer discovery, progress and status. Outside the HP type, PrintDoc turns the selected Uri
 * into a file path and passes it, with the page list, to MetaMachine.print.
 */
package nl.zalretor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.arch.lifecycle.LifecycleOwner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenrovex.android.print.ij.sdk.CanonPrintDeviceBase;

import nl.zalretor.activity.BasePrintActivity;
import nl.zalretor.events.ActivatedEvent;
import nl.zalretor.events.CanonPrinterDiscoveredEvent;
import nl.zalretor.events.DocumentSelectedEvent;
import nl.zalretor.events.PrintEnabledEvent;
import nl.zalretor.events.PrintFinishedEvent;
import nl.zalretor.events.PrintStartedEvent;
import nl.zalretor.events.PrinterProgressEvent;
import nl.zalretor.events.PrinterStatusEvent;
import nl.zalretor.events.StateChangedEvent;
import nl.zalretor.events.TerminateEvent;
import nl.zalretor.log.Logger;
import nl.zalretor.printer.CanonPrinter;
import nl.zalretor.statemachine.MetaMachine;
import nl.zalretor.statemachine.PrinterMachine;
import nl.zalretor.statemachine.WiFiMachine;
import nl.zalretor.utils.BusHolder;
import nl.zalretor.utils.Config;
import nl.zalretor.utils.FlosstickDi;
import nl.elrerex.license.LicenseChecker;

/**
 * Acts as the LifecycleOwner for the observers in listenSmStatus, so they are tied to this
 * screen's lifecycle.
 */
public class PrintActivity extends BasePrintActivity implements LifecycleOwner {
    private static final String TAG = "ZalreTor";

    /**
     * checkAndInstallDriver and onActivityResult check this package name to decide whether the
     * driver is present.
     */
    public static final String CANON_PACKAGE_NAME = "jp.co.fenrovex.android.printservice.plugin";
    /**
     * Name of the bundled driver asset; it is also the file name of its temporary copies in the
     * external and internal files directories.
     */
    public static final String CANON_DRIVER_APK   = "canon_service.apk";

    private static final int RC_PERMISSION = 52;
    /**
     * onActivityResult matches this code to react when the installer screen closes.
     */
    private static final int RC_INSTALL_DRIVER = 1;

    /**
     * The value is read from App in onCreate, and onResume restarts the screen if App's value has
     * changed since then.
     */
    public enum PrinterType {NONE, HP ,CANON, EPSON}

    @BindView(R.id.spinner_printer)
    protected Spinner spinner_printer;

    @BindView(R.id.textView_Status)
    protected TextView textView_Status;

    @BindView(R.id.button_print)
    protected View printButton;

    @BindView(R.id.button_print_all)
    protected View printButtonAll;

    /**
     * Holds the state last requested through enablePrint, before it is narrowed by document and
     * machine state, so onDocumentSelected can restore the buttons.
     */
    private boolean isPrintEnabled = false;

    /**
     * Fixed for the life of this instance, because a change forces a restart in onResume;
     * isCanonSDK, isEpsonSDK, enablePrint and PrintDoc all branch on it.
     */
    private PrinterType printerType = PrinterType.NONE;

    /**
     * Closes this screen when a local broadcast with action "activator-exit" arrives; it is
     * registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver broadcastReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    finish();
                }
            };

    /**
     * Returns false only when the package is already installed. Otherwise it copies the APK asset
     * to the external files directory and starts the system installer. If starting the installer
     * throws, it falls back to installCanonDriver. Every not-installed case returns true,
     * including a failed copy, so the result means that installation was attempted; onCreate
     * ignores it.
     */
    private boolean checkAndInstallDriver() {
        if (!Config.isPackageInstalled(this, CANON_PACKAGE_NAME)) {
            AssetManager assetManager = getAssets();

            try {
                InputStream in = assetManager.open(CANON_DRIVER_APK);
                OutputStream out = new FileOutputStream(new File(getExternalFilesDir(null), CANON_DRIVER_APK));

                // Copies in 1 KB chunks until read returns -1 at the end of the asset.
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();

                out.flush();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.error_copying_driver, Toast.LENGTH_LONG).show();
                return true;
            }

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // A file Uri with the package-archive MIME type sends the copied APK to the
                // platform installer.
                intent.setDataAndType(Uri.fromFile(new File(getExternalFilesDir(null), CANON_DRIVER_APK)), "application/vnd.android.package-archive");
                // Asks the installer to return a result, so onActivityResult runs when it closes.
                intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                startActivityForResult(intent, RC_INSTALL_DRIVER);
            } catch (Exception e) {
                e.printStackTrace();
                installCanonDriver();
            }
            return true;
        }
        Logger.i(TAG, "Driver is installed");
        return false;
    }

    private void checkLocation() {
        // When Config.isAtx() is true the location-provider prompt is skipped entirely.
        if (Config.isAtx()) return;
        checkLocationWithAndroid();
    }

    private void checkLocationWithAndroid() {
        LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            // isProviderEnabled can throw; a throw leaves the flag false, so the provider counts
            // as disabled.
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ignored) {}

        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ignored) {}

        // The prompt appears only when neither provider is known to be enabled; its positive
        // button opens the system location settings.
        if(!gps_enabled && !network_enabled){
            // notify user
            new AlertDialog.Builder(this)
                    .setMessage(R.string.gps_network_not_enabled)
                    .setPositiveButton(R.string.open_location_settings, (paramDialogInterface, paramInt) -> {
                        paramDialogInterface.dismiss();
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    })
                    .setNegativeButton(R.string.cancel,null)
                    .show();
        }
    }

    private void cleanupInstallCanonDriver() {
        // Removes the external copy written by checkAndInstallDriver; installCanonDriver calls
        // this once it has finished.
        File canonDriver = new File(getExternalFilesDir(null), CANON_DRIVER_APK);
        if (canonDriver.exists()) {
            canonDriver.delete();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case RC_INSTALL_DRIVER :
                // The package check, not resultCode, decides the outcome: if the driver is still
                // missing after the installer closes, the screen finishes.
                if (!Config.isPackageInstalled(this, CANON_PACKAGE_NAME)) finish();
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Copies to end of stream in 4 KB chunks and returns the total bytes; it does not close either
     * stream, so callers must.
     */
    private long copy(InputStream from, OutputStream to) throws IOException {
        byte[] buf = new byte[0x1000]; // 4K
        long total = 0;
        while (true) {
            int r = from.read(buf);
            if (r == -1) {
                break;
            }
            to.write(buf, 0, r);
            total += r;
        }
        return total;
    }

    /**
     * Copies a Uri's content into the fixed file "print.file" ("print.pdf" for a PDF) so a plain path can be passed on.
     * Each call overwrites the previous copy; returns null on any I/O failure.
     */
    private String copyToFile(Uri uri) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getContentResolver().openInputStream(uri);
            // A PDF keeps its ".pdf" suffix, which is how the Canon renderer tells it from a JPEG.
            File file = new File(getExternalFilesDir(null), "application/pdf".equals(getContentResolver().getType(uri)) ? "print.pdf" : "print.file");
            out = new FileOutputStream(file);
            copy(in,out);
            return file.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an I/O error has been caught and printed.
        return null;
    }

    /**
     * Looks up the debug button of the layout
     */
    private void debugOptions() {
        Button button = findViewById(R.id.button_debug);
        if(button != null) {
        }
    }

    /**
     * Fill spinner with initial list of printers
     * and set last selected printer
     */
    private void fillPrinterSpinner(Spinner spinner) {
        // Each entry shows the printer name followed by the device hash in parentheses; entry
        // positions match printerList indexes, which lets the listener map a position back to a
        // device.
        List<String> name_list = new ArrayList<>();
        String printerHash = Config.getPrinterHash(this);
        List<CanonPrinter.PrinterItem> printerList = App.getApp().getCanonPrinter().getPrinterList();

        // Stays -1 when no device matches the saved hash; if several devices match, the last match
        // wins.
        int selectedItem = -1;
        // Add all printers to array

        int i = 0;
        for (CanonPrinter.PrinterItem item : printerList) {
            if (item.getDevice().getDeviceHash().equals(printerHash)) {
                selectedItem = i;
            }
            name_list.add(item.getDevice().getPrinterName() + "(" + item.getDevice().getDeviceHash() + ")");
            i++;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, name_list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a position outside printerList, because the list and the adapter
                // are separate objects.
                if (position >= 0 && position < printerList.size()) {
                    CanonPrintDeviceBase selectedDevice = printerList.get(position).getDevice();
                    if (selectedDevice != null) {
                        Logger.i(TAG, "Selected printer: " + selectedDevice.getPrinterName());
                        // Saving the hash lets the next call to this method, after each discovery
                        // event, preselect the same device.
                        Config.setPrinterHash(PrintActivity.this, selectedDevice.getDeviceHash());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });
        // Example: with three printers and the saved hash on the third, the selection is index 2;
        // with no match it is 0; an empty list selects nothing.
        if (selectedItem >= 0) {
            spinner.setSelection(selectedItem);
        } else if (adapter.getCount() > 0){
            spinner.setSelection(0);
        }
    }

    /**
     * Fallback installer. It copies the APK asset into the internal files directory and runs pm
     * install on it through su, keeping the command's standard output only for the debug log.
     * IOException and InterruptedException are printed and swallowed, and the finally block
     * deletes both the internal copy and the external copy.
     */
    private void installCanonDriver() {
        File driver = new File(getFilesDir(), CANON_DRIVER_APK);
        try {
            Logger.d(TAG, "==> Executing pm");
            InputStream in = getAssets().open(CANON_DRIVER_APK);
            try {
                OutputStream out = new FileOutputStream(driver);
                try {
                    copy(in, out);
                    out.flush();
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // Makes the file readable by all users, so the pm process, which runs under another
            // user, can open it.
            driver.setReadable(true, false);
            String command = "pm install " + driver.getAbsolutePath();

            Process process = Runtime.getRuntime().exec(new String[] { "su", "-c", command });
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            int read;
            char[] buffer = new char[4096];
            StringBuffer output = new StringBuffer();
            // Reads all command output before waitFor; leaving the pipe undrained can block the
            // child process once the buffer fills.
            while ((read = reader.read(buffer)) > 0) {
                output.append(buffer, 0, read);
            }
            reader.close();

            process.waitFor();
            Logger.d(TAG, "Output: " + output.toString());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (driver.exists()) {
                driver.delete();
            }
            cleanupInstallCanonDriver();
        }
    }

    private boolean isDocumentSelected() {
        return appstate.docToPrint != null;
    }

    private void onDebugButtonClicked(View view) {
        // Test or debug function
        LicenseChecker.getInstance(this).debugRecheckFailure();
    }

    private void listenSmStatus() {
        FlosstickDi floss = FlosstickDi.getRootFloss();
        // Each of the three machines reruns updateSmStatus on every state change, so the status
        // line and the buttons follow whichever one changed.
        floss.get(MetaMachine.class).getState().observe(this, state -> this.updateSmStatus());
        floss.get(PrinterMachine.class).getState().observe(this, state -> this.updateSmStatus());
        floss.get(WiFiMachine.class).getState().observe(this, state -> this.updateSmStatus());
    }

    private void requestPermissions() {
        // The same five permissions that checkPermissions tests.
        String permissions[] = new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.READ_PHONE_STATE,
        };

        ActivityCompat.requestPermissions(this, permissions, RC_PERMISSION);
    }

    @SuppressLint("SetTextI18n")
    private void updateSmStatus() {
        // Builds "cloud / network / printer" from the three machine states, with a null state as
        // empty text, e.g. "Ready /  / Online" when the WiFi state is not set.
        TextView textView = findViewById(R.id.smStatus);
        FlosstickDi floss = FlosstickDi.getRootFloss();
        MetaMachine.State smCloud = floss.get(MetaMachine.class).getState().getValue();
        PrinterMachine.State smPrinter = floss.get(PrinterMachine.class).getState().getValue();
        WiFiMachine.State smNetwork = floss.get(WiFiMachine.class).getState().getValue();
        String newText = "" + (smCloud != null ? smCloud.name() : "");
        newText += " / ";
        newText += (smNetwork != null ? smNetwork.name() : "");
        newText += " / ";
        newText += (smPrinter != null ? smPrinter.name() : "");

        textView.setText(newText);
        // Only a MetaMachine in Ready asks for printing; enablePrint then adds the document check.
        enablePrint(smCloud == MetaMachine.State.Ready);
    }
    // Override

    @Override
    protected void EnablePrint(final boolean enable) {
        // For CANON and EPSON the base class's requests are dropped, so only enablePrint in this
        // class drives their buttons.
        if(isCanonSDK() || isEpsonSDK()) return;
        super.EnablePrint(enable);
    }

    @Override
    protected void PrintDoc(List<Integer> printPages) {
        Logger.i(TAG, "PrintDoc");
        // HP jobs go entirely through the base class.
        if (printerType == PrinterType.HP) {
            super.PrintDoc(printPages);
            return;
        }
        if (!isDocumentSelected()) {
            Logger.i(TAG, "Document is not set");
            return;
        }
        // A null page list means every page, zero-based: docTotalPages 3 gives [0, 1, 2].
        if (printPages == null) {
            printPages = new ArrayList<>();
            for (int i = 0; i < appstate.docTotalPages; i++) {
                printPages.add(i);
            }
        }

        String fileName;
        // A file Uri already has a usable path; any other scheme is copied to a local file first,
        // and that copy may return null.
        if (appstate.docToPrint.getScheme().equals("file")) {
            fileName = appstate.docToPrint.getPath();
        } else {
            fileName = copyToFile(appstate.docToPrint);
        }
        if (fileName == null) {
            Logger.e(TAG, "File is not selected.");
            Toast.makeText(this, "File is not selected.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The buttons stay disabled after the hand-off until a PrintEnabledEvent, a printer status
        // event or an Online state change enables them again.
        enablePrint(false);

        FlosstickDi.getRootFloss().get(MetaMachine.class).print(fileName, printPages, getIntent());
    }

    protected boolean checkPermissions() {
        // All five permissions must be granted. Only then are the location providers checked and
        // true returned. Otherwise the whole set is requested again and false returned; onResume
        // ignores the result.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.CHANGE_WIFI_STATE
        ) == PackageManager.PERMISSION_GRANTED) {
            checkLocation();
            return true;
        }
        requestPermissions();

        return false;
    }


    /**
     * The requested flag is stored before narrowing, so onDocumentSelected can re-enable later.
     * The buttons are actually enabled only with a document selected and the MetaMachine Ready,
     * and for HP only while the destination is online.
     */
    protected void enablePrint(boolean enable) {
        // Example: with enable true, a document selected and MetaMachine in any state other than
        // Ready, the flag stays true but the buttons are disabled.
        isPrintEnabled = enable;

        // Without a selected document printing is always off, whatever was requested.
        enable = isDocumentSelected() && enable;

        FlosstickDi floss = FlosstickDi.getRootFloss();
        MetaMachine.State smCloud = floss.get(MetaMachine.class).getState().getValue();
        WiFiMachine.State smNetwork = floss.get(WiFiMachine.class).getState().getValue();

        // A null MetaMachine state also counts as not Ready, so the buttons stay disabled.
        if (smCloud != MetaMachine.State.Ready) enable = false;
        // HP buttons also follow the destination's status, which the base class tracks.
        if (printerType == PrinterType.HP) {
            // For HP the narrowed value goes to the base class, which applies the destination
            // status it tracks.
            super.EnablePrint(enable);
            return;
        }

        // Logs only when the value actually changes, not on every call.
        if(printButton != null && printButton.isEnabled() != enable) {
            Logger.d(TAG,"Set printing " + (enable ? "enabled" : "disabled"));
        }

        if(printButton != null) printButton.setEnabled(enable);
        if(printButtonAll != null) printButtonAll.setEnabled(enable);
    }

    @Override
    public void finish() {
        // Stop State-Machine if finished
        FlosstickDi.getRootFloss().get(MetaMachine.class).stop();
        super.finish();
    }

    @Override
    protected boolean isCanonSDK() {
        return printerType == PrinterType.CANON;
    }

    @Override
    protected boolean isEpsonSDK() {
        return printerType == PrinterType.EPSON;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so that isCanonSDK and isEpsonSDK already answer correctly if
        // they are called during it.
        printerType = App.getApp().getPrinterType();

        super.onCreate(savedInstanceState);

        // Binding must come before enablePrint, which reads the button fields.
        ButterKnife.bind(this,this);

        // The buttons start disabled until a document and a Ready MetaMachine are present.
        enablePrint(false);

        // Only the CANON type uses the printer spinner and the driver check; the other types hide
        // the spinner and show the print button.
        if (isCanonSDK()) {
            // Install driver if need
            checkAndInstallDriver();
        } else {
            Logger.i(TAG,"Not selected CanonSDK");
            spinner_printer.setVisibility(View.GONE);
            printButton.setVisibility(View.VISIBLE);
        }

        // Registered for the life of this instance and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("activator-exit"));

        debugOptions();
    }
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Subscribe
    public void onDocumentSelected(DocumentSelectedEvent event) {
        // Stores the document through the base class overload first, so the isDocumentSelected
        // check inside enablePrint sees it.
        onDocumentSelected(event.getPath());
        // The buttons are restored only if printing was requested before the document arrived.
        if (isPrintEnabled) {
            enablePrint(true);
        }
    }
    @Override
    protected void onPause() {
        App.getApp().setIsActive(false);
        super.onPause();
    }

    @Subscribe
    public void onPrintEnabled(PrintEnabledEvent event) {
        enablePrint(true);
    }

    @Subscribe
    public void onPrintFinished(PrintFinishedEvent event) {
        // Clears the progress text and drops the keep-screen-on flag set by onPrintStarted.
        textView_Status.setText("");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Subscribe
    public void onPrintStarted(PrintStartedEvent event) {
        // Keeps the display awake while the job runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Subscribe
    public void onPrinterDiscovered(CanonPrinterDiscoveredEvent event) {
        fillPrinterSpinner(spinner_printer);
    }

    @Subscribe
    public void onPrinterProgress(PrinterProgressEvent event) {
        // The format arguments are the progress as a whole percent and the total pages plus one:
        // progress 0.42 with getTotalPages() 4 gives 42 and 5.
        String msg = getResources()
                .getString(R.string.printingNpageOfpageN,
                        (int)(100*event.getProgress()),
                        event.getTotalPages()+1);
        textView_Status.setText(msg);
    }


    @Subscribe
    public void onPrinterStatus(PrinterStatusEvent event) {
        PrinterMachine sm = FlosstickDi.getRootFloss().get(PrinterMachine.class);
        // The status text is shown only while the printer is offline, and the buttons follow the
        // online state; this also overwrites isPrintEnabled.
        if(!sm.isPrinterOnline()) {
            textView_Status.setText(event.getStatusText());
        }
        enablePrint(sm.isPrinterOnline());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A printer type changed elsewhere needs a fresh instance, so the screen restarts with its
        // original intent and skips the rest of onResume.
        if(printerType != App.getApp().getPrinterType()) {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
            return;
        } else {
            Logger.i(TAG,(BuildConfig.VERSION_NAME) + (App.getApp().isActivated() ? 'a' : 'n'));
            App.getApp().setIsActive(true);

            if(isCanonSDK() || isEpsonSDK()) {
                // With the license bypassed, the app is marked activated on every resume.
                if(Config.isLicenseBypassed()){
                    App.getApp().setActivated();
                }
                enablePrint(isDocumentSelected());
            }
        }

        // Runs on every resume with the current time in milliseconds, including the restart branch
        // above.
        App.getApp().getAtxClient().connect(System.currentTimeMillis());

        listenSmStatus();

        // Asks again for any missing permission on each resume.
        checkPermissions();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bus events reach this screen only between onStart and onStop.
        BusHolder.register(this);
    }

    @Subscribe
    public void onStateChanged(StateChangedEvent event) {
        // Reaching Online re-enables printing if a document is selected; any other state leaves
        // the buttons as they are.
        if(event.getState() == PrinterMachine.State.Online) {
            enablePrint(isDocumentSelected());
        }
        // Shows the PrinterMachine's current state name, whichever event triggered this call.
        textView_Status.setText(FlosstickDi.getRootFloss().get(PrinterMachine.class).getState().getValue().toString());
    }

    @Override
    public void onStop() {
        BusHolder.unregister(this);
        super.onStop();
    }

    @Subscribe
    public void onTerminate(TerminateEvent event) {
        // Calls the base finish directly, so MetaMachine is not stopped on this path.
        super.finish();
    }
    @Subscribe
    public void onActivated(ActivatedEvent event) {
    }
}
