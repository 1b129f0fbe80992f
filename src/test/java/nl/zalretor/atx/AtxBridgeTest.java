package nl.zalretor.atx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.epson.isv.eprinterdriver.Common.EpsPrinter;
import com.epson.isv.eprinterdriver.Ctrl.EPrintManager;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import nl.zalretor.App;
import nl.zalretor.CoreBrowseTest;
import nl.zalretor.PrintActivity;
import nl.zalretor.bridge.Bridge;
import nl.zalretor.bridge.BridgeBus;
import nl.zalretor.events.*;
import nl.zalretor.statemachine.PrinterMachine;
import nl.zalretor.utils.BusHolder;
import provider.bridge.BridgeObserverRegistry;
import standin.epson.EpsonStandInPrinter;
import timber.log.Timber;

/** Both roles in one process: the model name makes App create the server; the stand-in bridge links the two. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AtxBridgeTest.AtxApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AtxBridgeTest {

    public static class AtxApp extends App {
        @Override
        public void onCreate() {
            ShadowBuild.setModel("ATX2");
            super.onCreate();
        }
    }

    private final List<Object> events = Collections.synchronizedList(new ArrayList<>());
    private final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    private final Timber.Tree tree = new Timber.Tree() {
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            if (message.startsWith("ATX command: ")) commands.add(message.substring(13));
        }
    };
    private final Object subscriber = new Object() {
        @Subscribe
        public void on(Object event) {
            events.add(event);
        }
    };
    private App app;
    private AtxClient client;

    @Before
    public void setUp() {
        app = App.getApp();
        // A new process: the tests share one, so forget the answers of earlier tests.
        ReflectionHelpers.setStaticField(PrinterCallbackProvider.class, "lastAnswer", null);
        client = app.getAtxClient();
        Timber.plant(tree);
        BusHolder.register(subscriber);
    }

    @After
    public void tearDown() {
        client.onDestroy();
        app.getAtxServer().onDestroy();
        BusHolder.unregister(subscriber);
        Timber.uproot(tree);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private long count(Class<?> type) {
        synchronized (events) {
            return events.stream().filter(type::isInstance).count();
        }
    }

    private File sendPicture() throws Exception {
        File doc = new File(app.getCacheDir(), "doc.jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(doc)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        client.sendFile(Uri.fromFile(doc).toString());
        File copy = new File(app.getFilesDir(), "atx/doc.jpg");
        await(() -> copy.length() == doc.length());
        assertArrayEquals(Files.readAllBytes(doc.toPath()), Files.readAllBytes(copy.toPath()));
        return copy;
    }

    @Test
    public void documentChosenOnTheClientIsHeldAsCopy() throws Exception {
        File folder = new File("/sdcard/atx-send");
        folder.mkdirs();
        File doc = new File(folder, "doc.jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(doc)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        try {
            // The server is made; the screen now runs as the client, which is no ATX.
            ShadowBuild.setModel("Tablet");
            PrintActivity print = Robolectric.buildActivity(PrintActivity.class).setup().get();
            print.onBrowse();
            Intent browse = shadowOf(print).getNextStartedActivityForResult().intent;
            shadowOf(print).receiveResult(browse, Activity.RESULT_OK, CoreBrowseTest.choose("atx-send", "doc.jpg"));
            File copy = new File(app.getFilesDir(), "atx/doc.jpg");
            await(() -> copy.length() == doc.length());
            assertArrayEquals(Files.readAllBytes(doc.toPath()), Files.readAllBytes(copy.toPath()));
        } finally {
            CoreBrowseTest.remove(folder);
        }
    }

    @Test
    public void remotePrintRunsOnTheAtxAndItsEventsComeBack() throws Exception {
        try (EpsonStandInPrinter printer = new EpsonStandInPrinter(0, null)) {
            // The ATX's Epson on USB; its pages go to the stand-in printer.
            UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1208, 183, 7, 1, 2, "EPSON", "Printer",
                    "1.0", new UsbConfiguration[0], "X1", false, false, false, false, false).build(new IUsbSerialReader.Default());
            shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(EPrintManager.ADDRESS_SETTING, printer.getAddress()).commit();
            sendPicture();
            client.processSettings(new Intent().putExtra("destSize", 3).putExtra("monochrome", false));
            client.setPrintRange(new ArrayList<>(Collections.singletonList(0)));
            client.print();
            // Each event twice: posted on the ATX, and again by PrinterCallbackProvider.
            await(() -> count(PrintFinishedEvent.class) == 2);
            // The client's timer pings the ATX now and then, between the commands.
            commands.removeAll(Collections.singleton("pingAtx"));
            assertEquals(Arrays.asList("processSettings", "setPrintRange", "print"), commands);
            assertEquals(1, printer.getJobs().get(0).pages.size());
            assertEquals(2, count(PrinterProgressEvent.class));
        }
    }

    @Test
    public void onlineOnlyAfterTheAtxAnswered() throws Exception {
        assertFalse(client.isOnline());
        client.connect(1L);
        await(client::isOnline);
    }

    @Test
    public void observerRegistersAndUnregistersThroughTheBridge() {
        Bridge bridge = new Bridge(app);
        Uri uri = Uri.parse("content://nl.zalretor.atx.FileContentProvider/doc");
        int[] changes = {0};
        ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        };
        bridge.registerContentObserver(uri, false, observer);
        assertTrue(BridgeObserverRegistry.getInstance().isLocallyRegistered(observer));
        app.getContentResolver().notifyChange(uri, null);
        assertEquals(1, changes[0]);
        bridge.unregisterContentObserver(observer);
        assertFalse(BridgeObserverRegistry.getInstance().isLocallyRegistered(observer));
        app.getContentResolver().notifyChange(uri, null);
        assertEquals(1, changes[0]);
    }

    @Test
    public void everyKnownEventCrossesTheBridgeIntact() throws Exception {
        List<Object> sent = Arrays.asList(new RequestPasswordEvent(), new ActivatedEvent(), new TerminateEvent(),
                new WiFiEnabledEvent(), new PrintEnabledEvent(), new PrintStartedEvent(), new PrintFinishedEvent(),
                new UsbPrinterDiscoveredEvent(false), new EpsonPrinterDiscoveredEvent(new EpsPrinter("L805", "USB", "")),
                new CanonPrinterDiscoveredEvent(), new PrinterProgressEvent(0.5f, 2),
                new PrinterStatusEvent(false, "Paper out"), new StateChangedEvent(PrinterMachine.State.Online));
        BridgeBus bus = new BridgeBus();
        for (Object event : sent) {
            bus.post(event);
        }
        Gson gson = new Gson();
        for (Object event : sent) {
            await(() -> new ArrayList<>(events).stream().anyMatch(e -> e != event && e.getClass() == event.getClass()
                    && gson.toJson(e).equals(gson.toJson(event))));
        }
        // A printer on USB also brings UsbPrinterDiscoveredEvent(true).
        assertTrue(new ArrayList<>(events).stream().anyMatch(
                e -> e instanceof UsbPrinterDiscoveredEvent && ((UsbPrinterDiscoveredEvent) e).isOnline()));
    }

    @Test
    public void commandArgumentsParse() {
        Intent intent = AtxServer.toIntent("{\"destSize\":3,\"monochrome\":false,\"name\":\"doc\"}");
        assertEquals(3, intent.getIntExtra("destSize", 0));
        assertFalse(intent.getBooleanExtra("monochrome", true));
        assertEquals("doc", intent.getStringExtra("name"));
        assertEquals(Arrays.asList(0, 2, 5), AtxServer.toRange("[0, 2, 5]"));
        assertEquals(Collections.emptyList(), AtxServer.toRange("[]"));
    }
}
