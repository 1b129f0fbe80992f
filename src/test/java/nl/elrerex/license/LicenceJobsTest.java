/*
 * Runs the licence check, the activation dialog, the recheck alarm and the HTTP client setup
 * against a LicenseServer on a port picked by the system. The server is started once for the class
 * and shared through a static field. Each test points the "license.server" system property at it
 * (one test points it at a closed port instead) and builds a new host Activity; the property is
 * cleared afterwards. A check started from the host launches TransparentActivity with extra_type
 * 0. The test builds that activity from the captured intent and drives the dialog it shows through
 * its fields and buttons. Replies arrive asynchronously and are awaited by polling that also runs
 * the main looper.
 */
package nl.elrerex.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import javax.net.ssl.SSLSocket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import nl.elrerex.license.server.LicenseServer;
import nl.elrerex.license.tls.HttpClientFactory;
import okhttp3.OkHttpClient;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** The licence jobs against the stand-in server, which refuses every request. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LicenceJobsTest {
    private static LicenseServer server;
    private Activity host;
    private TransparentActivity screen;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; baseUrl gives the URL built on it.
        server = LicenseServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Set before every test; the unreachable-server test overrides it, and tearDown clears it
        // so no value leaks into other test classes.
        System.setProperty("license.server", server.baseUrl());
        host = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        System.clearProperty("license.server");
    }

    /**
     * Polls every 20 ms for up to 20 s, idling the main looper each time so posted work runs, and
     * fails with "timed out".
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the check as the print screen's resume does and opens the screen it starts. */
    private AlertDialog checkAndOpenDialog() throws InterruptedException {
        // The check starts the screen asynchronously. setup() runs the activity through create,
        // start and resume so its dialog shows, and the extra idle runs posted work before the
        // latest dialog is taken.
        LicenseChecker.getInstance(host).check();
        screen = Robolectric.buildActivity(TransparentActivity.class, awaitActivationScreen()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private Intent awaitActivationScreen() throws InterruptedException {
        // peek waits without consuming; get then consumes the intent, so a later call waits for a
        // new start. Extra type 0 is the activation screen, while 1 is used for the plain alert
        // screen further down.
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(TransparentActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra("extra_type", -1));
        return started;
    }

    private static void type(AlertDialog dialog, String userId, String code) {
        ((EditText) dialog.findViewById(R.id.emailEdit)).setText(userId);
        ((EditText) dialog.findViewById(R.id.codeEdit)).setText(code);
    }

    /**
     * Waits until a dialog newer than previous is the latest one, i.e. the alert shown over the
     * activation dialog.
     */
    private static AlertDialog awaitAlert(AlertDialog previous) throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void notActivatedCheckShowsActivationDialogWithActivateGatedByInput() throws Exception {
        AlertDialog dialog = checkAndOpenDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Activation required", shadowOf(dialog).getTitle().toString());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // With these inputs, a 3-character id or a 7-character code keeps Activate disabled.
        // Surrounding spaces are not counted, since " abcd " with " 12345678 " enables it.
        type(dialog, "abc", "12345678");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        type(dialog, " abcd ", "1234567");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        type(dialog, " abcd ", " 12345678 ");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void activateIsRefusedByTheServerAndTheAppStaysNotActivated() throws Exception {
        AlertDialog dialog = checkAndOpenDialog();
        type(dialog, "user@example.org", "ABCD1234");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog alert = awaitAlert(dialog);
        assertEquals("Activation error", shadowOf(alert).getTitle().toString());
        assertEquals("No activation available", shadowOf(alert).getMessage().toString());
        // The server's last log entry must be the refused activation for this user.
        assertTrue(server.log().get(server.log().size() - 1)
                .startsWith("refused activate for Userid=user@example.org Appname=Print Panther"));
        // After a refusal the dialog stays open with Activate enabled for a retry, and nothing is
        // stored: no user id and expiration 0.
        assertTrue(dialog.isShowing());
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        LicenseStore store = new LicenseStore(host);
        assertFalse(store.isActivated());
        assertEquals(null, store.getUserId());
        assertEquals(0L, store.getExpiration());
    }

    @Test
    public void activateWithoutNetworkShowsNetworkRequiredAlert() throws Exception {
        AlertDialog dialog = checkAndOpenDialog();
        type(dialog, "user@example.org", "ABCD1234");
        // With no active network, the error alert is already the latest dialog straight after the
        // click with no wait, and the unchanged log size shows no request reached the server.
        shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int requests = server.log().size();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(alert).getTitle().toString());
        assertEquals("A network connection is required", shadowOf(alert).getMessage().toString());
        assertEquals(requests, server.log().size());
    }

    @Test
    public void activateWithUnreachableServerShowsNetworkUnavailable() throws Exception {
        int closedPort;
        // Binds and immediately closes a socket to get a port on which nothing listens, so the
        // activation's connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("license.server", "http://127.0.0.1:" + closedPort + "/");
        AlertDialog dialog = checkAndOpenDialog();
        type(dialog, "user@example.org", "ABCD1234");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog alert = awaitAlert(dialog);
        assertEquals("Network unavailable", shadowOf(alert).getMessage().toString());
        assertFalse(new LicenseStore(host).isActivated());
    }

    @Test
    public void declineClosesAndBroadcastsActivatorExit() throws Exception {
        AtomicBoolean exited = new AtomicBoolean();
        // Registered before the dialog opens so the broadcast sent on decline is caught.
        LocalBroadcastManager.getInstance(host).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                exited.set(true);
            }
        }, new IntentFilter("activator-exit"));
        AlertDialog dialog = checkAndOpenDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling delivers what the decline posted before the broadcast and finishing are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(exited.get());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void demoButtonOpensTheDemoPage() throws Exception {
        AlertDialog dialog = checkAndOpenDialog();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The neutral button opens the demo page with ACTION_VIEW started from the screen, and the
        // dialog stays open.
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://resources.activator-demo.example/demo/"), view.getData());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void recheckAlarmRunsTheCheck() throws Exception {
        // The checker instance is created with host before the alarm is scheduled and fired.
        LicenseChecker.getInstance(host);
        AlarmReceiver.Companion.scheduleAlarm(host);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The alarm is due one hour (3,600,000 ms) from now, with 60 s allowed for time already
        // elapsed.
        assertEquals(System.currentTimeMillis() + 3600000L, alarm.getTriggerAtMs(), 60000);
        // The receiver is called directly with the intent saved in the alarm's PendingIntent
        // instead of advancing the clock; its check must launch the activation screen again.
        new AlarmReceiver().onReceive(host, shadowOf(alarm.operation).getSavedIntent());
        awaitActivationScreen();
        assertFalse(new LicenseStore(host).isActivated());
    }

    @Test
    public void httpClientWithoutCaPemOffersOnlyTls11And12() throws Exception {
        OkHttpClient client = HttpClientFactory.create(host);
        SSLSocket socket = (SSLSocket) client.sslSocketFactory().createSocket();
        List<String> enabled = Arrays.asList(socket.getEnabledProtocols());
        assertFalse(enabled.isEmpty());
        // The enabled protocols must be non-empty and contain nothing outside TLSv1.1 and TLSv1.2.
        assertTrue(enabled.toString(), Arrays.asList("TLSv1.1", "TLSv1.2").containsAll(enabled));
    }

    @Test
    public void alertScreenShowsTheMessageAndClosesOnOk() {
        // Extra type 1 with a message opens the alert screen directly, with no check involved.
        Intent intent = new Intent(host, TransparentActivity.class)
                .putExtra("extra_type", 1).putExtra("extra_message", "Activation expired");
        screen = Robolectric.buildActivity(TransparentActivity.class, intent).setup().get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Activation expired", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
