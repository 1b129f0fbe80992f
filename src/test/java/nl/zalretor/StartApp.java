package nl.zalretor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.epson.isv.eprinterdriver.Ctrl.EPrintManager;

import jp.co.fenrovex.bsd.ad.sdk.core.error.NetworkUtils;
import nl.elrerex.license.TransparentActivity;
import nl.elrerex.license.server.LicenseServer;
import nl.zalretor.utils.Config;
import standin.canon.CanonStandInPrinter;
import standin.epson.EpsonStandInPrinter;

/**
 * The app's start command, not a test: Robolectric hosts the app as Android would. It starts the
 * stand-ins that the printer type needs on this machine, opens PrintActivity with the document,
 * prints what the screen shows, writes a PNG of it to target/, and with -Dprint=true presses Print
 * and says where the output went. The normal test run leaves it out; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final String HP_DESTINATION = "/dev/bus/usb/001/005";
    private static final String CANON_PLUGIN = "jp.co.fenrovex.android.printservice.plugin";

    @Test
    public void start() throws Exception {
        String document = System.getProperty("doc");
        String printerType = System.getProperty("printer", "hp");
        boolean print = Boolean.parseBoolean(System.getProperty("print", "false"));
        File out = new File("target/start");
        out.mkdirs();
        // Android's runtime always has a crash handler for the app's handler to pass on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("printerType", printerType).commit();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        shadowOf(wifi).setScanResults(new ArrayList<>());

        LicenseServer licenceServer = LicenseServer.start(0);
        System.setProperty("license.server", licenceServer.baseUrl());
        say("licence server stand-in at " + licenceServer.baseUrl());

        CanonStandInPrinter canon = null;
        EpsonStandInPrinter epson = null;
        if (!printerType.equals("hp")) {
            // The device is on the printer's Wi-Fi, whose password the app has stored.
            String ssid = printerType.equals("canon") ? "ip110series-standin" : "DIRECT-standin";
            CoreTestSupport.joinPrinterWifi(app, ssid);
        }
        if (printerType.equals("canon")) {
            PackageInfo plugin = new PackageInfo();
            plugin.packageName = CANON_PLUGIN;
            shadowOf(app.getPackageManager()).installPackage(plugin);
            canon = new CanonStandInPrinter(InetAddress.getLoopbackAddress().getHostAddress(),
                    NetworkUtils.getBroadcastAddress(app), "Stand-in series", new byte[]{0, 0x1e, (byte) 0x8f, 1, 2, 3},
                    new File(out, "canon"));
            canon.start();
            say("Canon stand-in printer at " + canon.address);
        } else if (printerType.equals("epson")) {
            epson = new EpsonStandInPrinter(0, new File(out, "epson"));
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(EPrintManager.ADDRESS_SETTING, epson.getAddress()).commit();
            say("Epson stand-in printer at " + epson.getAddress());
        } else {
            File destination = new File(HP_DESTINATION);
            destination.getParentFile().mkdirs();
            if (!destination.exists()) destination.createNewFile();
            say("HP destination " + destination);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(document).getAbsoluteFile();
        intent.setDataAndType(Uri.fromFile(file), file.getName().toLowerCase().endsWith(".pdf") ? "application/pdf" : "image/*");
        Activity screen = Robolectric.buildActivity(PrintActivity.class, intent).setup().get();
        Activity shown = settle(screen, app, 8000);
        report(screen, shown, new File(out, "screen-" + printerType + ".png"));

        if (print) {
            screen.findViewById(R.id.button_print_all).performClick();
            settle(screen, app, Long.getLong("printWait", 90000));
            report(screen, shown, new File(out, "printed-" + printerType + ".png"));
            if (canon != null) say("Canon stand-in holds " + canon.jobs.size() + " job(s); their pages are under " + new File(out, "canon"));
            else if (epson != null) for (EpsonStandInPrinter.Job job : epson.getJobs()) say("Epson stand-in holds a job of " + job.pages.size() + " page(s)");
            else say("HP destination " + HP_DESTINATION + " holds " + new File(HP_DESTINATION).length() + " bytes");
        }
        if (canon != null) canon.stop();
        if (epson != null) epson.close();
        licenceServer.stop();
    }

    /** Runs the main looper for the given time; opens the screen that the app starts (the activation dialog). */
    private static Activity settle(Activity screen, Application app, long millis) throws InterruptedException {
        Activity shown = screen;
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getComponent() != null
                    && started.getComponent().getClassName().equals(TransparentActivity.class.getName())) {
                shown = Robolectric.buildActivity(TransparentActivity.class, started).setup().get();
            }
            Thread.sleep(100);
        }
        return shown;
    }

    private static void report(Activity screen, Activity shown, File png) throws Exception {
        say("status line: " + text(screen, R.id.textView_Status));
        say("page label: " + text(screen, R.id.label_PageNumber));
        say("machines: " + text(screen, R.id.smStatus));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            StringBuilder texts = new StringBuilder();
            collect(dialog.getWindow().getDecorView(), texts);
            say("dialog: " + texts.toString().trim());
        }
        View root = screen.getWindow().getDecorView();
        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        if (dialog != null && dialog.isShowing()) dialog.getWindow().getDecorView().draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        say("window: " + png.getAbsolutePath() + " (" + shown.getClass().getSimpleName() + " on top)");
    }

    private static String text(Activity screen, int id) {
        View view = screen.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : "(none)";
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }
}
