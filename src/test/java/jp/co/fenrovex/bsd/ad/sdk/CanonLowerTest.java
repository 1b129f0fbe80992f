/*
 * Tests the lower network layer against printer objects bound to successive loopback addresses:
 * discovery through MultiSearch, SyncSearch and BjnpSearch, capability parsing and lookup, status
 * and power-off commands, and print sessions that send JPEG pages. Before each test the shadow
 * Wi-Fi reports the loopback address, so the broadcast address given to each printer is derived on
 * the loopback network. Each printer started through start is kept in printers; after each test a
 * probe session first waits until the previous session has let go of the printer, and only then
 * are the printers stopped. The last two tests check capability XML parsing, device-ID parsing and
 * reading a BJNP reply without any printer.
 */
package jp.co.fenrovex.bsd.ad.sdk;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.fenrovex.bsd.ad.sdk.core.cache.DeviceInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.cache.PrinterCapabilities;
import jp.co.fenrovex.bsd.ad.sdk.core.cache.PrinterCommands;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSXml;
import jp.co.fenrovex.bsd.ad.sdk.core.error.NetworkUtils;
import jp.co.fenrovex.bsd.ad.sdk.core.network.BjnpClient;
import jp.co.fenrovex.bsd.ad.sdk.core.network.Transport;
import jp.co.fenrovex.bsd.ad.sdk.core.search.BjnpSearch;
import jp.co.fenrovex.bsd.ad.sdk.core.search.MultiSearch;
import jp.co.fenrovex.bsd.ad.sdk.core.search.SearchCore;
import jp.co.fenrovex.bsd.ad.sdk.core.search.SearchResult;
import jp.co.fenrovex.bsd.ad.sdk.core.search.Searcher;
import jp.co.fenrovex.bsd.ad.sdk.core.search.SyncSearch;
import jp.co.fenrovex.bsd.ad.sdk.print.PageItem;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintJobListener;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintJobParams;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintSession;
import standin.canon.CanonStandInPrinter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The printer SDK's network layer against stand-in printers on the loopback network, which the
 * device's Wi-Fi (Robolectric's shadow) says it is on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CanonLowerTest {
    /**
     * Collects every printer from start so stopPrinters can stop each one.
     */
    private final List<CanonStandInPrinter> printers = new ArrayList<>();
    private Context context;

    /** The n-th address after this machine's loopback address. */
    private static String loopback(int n) throws Exception {
        byte[] address = InetAddress.getLoopbackAddress().getAddress();
        address[3] += n;
        return InetAddress.getByAddress(address).getHostAddress();
    }

    private CanonStandInPrinter start(int n, String model) throws Exception {
        // The MAC's last byte is n, which lets discovery results be checked against the printer
        // they came from.
        CanonStandInPrinter printer = new CanonStandInPrinter(loopback(n),
                NetworkUtils.getBroadcastAddress(context), model, new byte[]{0, 0x1e, (byte) 0x8f, 1, 2, (byte) n}, null);
        printer.start();
        printers.add(printer);
        return printer;
    }

    @Before
    public void joinLoopbackNetwork() throws Exception {
        // The shadow Wi-Fi info is set here, before any test calls start, which derives the
        // printers' broadcast address from this context.
        context = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    @After
    public void stopPrinters() throws Exception {
        // a session frees the printer once it has closed its connection, which needs the printer
        PrintSession probe = new PrintSession(context);
        // Cancelled before it starts, the probe ends as cancelled (5) without printing anything.
        probe.cancel();
        // start returns non-zero while another session still holds the printer, so this retries
        // for up to 5 s; the loops time out without failing the test.
        for (int i = 0; i < 50 && probe.start(null) != 0; i++) {
            Thread.sleep(100);
        }
        for (int i = 0; i < 50 && probe.getStatus() != 5; i++) {
            Thread.sleep(100);
        }
        for (CanonStandInPrinter printer : printers) {
            printer.stop();
        }
    }

    @Test
    public void discoveryFindsEachPrinterOnTheDeviceNetwork() throws Exception {
        start(1, "Stand-in 100 series");
        start(2, "Stand-in 200 series");
        final List<SearchResult> found = new ArrayList<>();
        // -1 marks that onSearchFinished has not run yet.
        final int[] status = {-1};
        final CountDownLatch done = new CountDownLatch(1);
        new MultiSearch(context).startSearch(new Searcher.SearchCallback() {
            @Override
            public void onSearchResult(SearchResult result) {
                // Results may arrive while other results are being added, so adds are serialized;
                // the latch await orders them before the reads below.
                synchronized (found) {
                    found.add(result);
                }
            }

            @Override
            public void onSearchFinished(int result) {
                status[0] = result;
                done.countDown();
            }
        });
        // 15 s bounds the whole search; 0 is the finished result every search test expects.
        assertTrue(done.await(15, TimeUnit.SECONDS));
        assertEquals(0, status[0]);
        assertEquals(2, found.size());
        for (SearchResult result : found) {
            PrinterCapabilities printer = (PrinterCapabilities) result;
            // Results arrive in no fixed order, so each is matched to its printer by model name.
            int n = printer.modelName.equals("Stand-in 100 series") ? 1 : 2;
            assertEquals(loopback(n), printer.ipAddress);
            // The MAC comes back upper-case and colon-separated, with the last byte being n as
            // given in start.
            assertEquals(String.format(Locale.ENGLISH, "00:1E:8F:01:02:%02X", n), printer.macAddress);
            assertEquals(0, printer.transportMode);
        }
    }

    @Test
    public void syncSearchFindsAKnownModelAgain() throws Exception {
        start(3, "Stand-in 300 series");
        SyncSearch search = new SyncSearch();
        search.targetModels.add("stand-in 300 series");
        // A BjnpSearch aimed straight at loopback(3) is added under a fresh id; the post-increment
        // keeps later entries' ids distinct.
        search.core.searchers.add(new SearchCore.Entry(search.nextSearcherId++, new BjnpSearch(loopback(3))));
        PrinterCapabilities found = search.search();
        assertNotNull(found);
        assertEquals(loopback(3), found.ipAddress);
        // a second search of the same SyncSearch finds it as well
        assertNotNull(search.search());
    }

    /** Silence and a stray datagram don't end a search before its 3 s have run out. */
    @Test
    public void searchRunsItsTimeThroughSilenceAndStrayDatagrams() throws Exception {
        // No printer runs at loopback(8); this socket on the printer port answers the first probe
        // with 16 zero bytes, a reply that is not a printer's.
        final DatagramSocket stray = new DatagramSocket(new InetSocketAddress(loopback(8), CanonStandInPrinter.PORT));
        new Thread(() -> {
            try {
                // receive blocks until the search's probe arrives, and the reply goes back to the
                // probe's sender. Exceptions are ignored so that closing the socket ends the
                // thread.
                DatagramPacket probe = new DatagramPacket(new byte[64], 64);
                stray.receive(probe);
                stray.send(new DatagramPacket(new byte[16], 16, probe.getSocketAddress()));
            } catch (Exception ignored) {
            }
        }).start();
        final int[] status = {-1};
        final CountDownLatch done = new CountDownLatch(1);
        new BjnpSearch(loopback(8)).startSearch(new Searcher.SearchCallback() {
            @Override
            public void onSearchResult(SearchResult result) {
            }

            @Override
            public void onSearchFinished(int result) {
                status[0] = result;
                done.countDown();
            }
        });
        // 10 s covers the search's time. Status 0 shows it finished normally despite getting no
        // valid reply.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        stray.close();
        assertEquals(0, status[0]);
    }

    @Test
    public void capabilitiesAreReadAndLookedUp() throws Exception {
        CanonStandInPrinter standIn = start(4, "Stand-in 400 series");
        PrinterCapabilities printer = new PrinterCapabilities();
        printer.ipAddress = standIn.address;
        printer.transportMode = 0;
        // refresh reads the capabilities from the printer at ipAddress and returns 0 on success;
        // buildAllSettings then derives the settings checked at the end.
        assertEquals(0, printer.refresh());
        assertEquals(0, printer.buildAllSettings());
        // The printer lists paper sizes 1 and 4 and duplex modes 1 and 2.
        assertEquals(Arrays.asList(1, 4), printer.getPaperSizes());
        assertEquals(Arrays.asList(1, 2), printer.getDuplexModes());
        // A4 plain prints with border only, photo also borderless; legal (2) is not listed
        assertTrue(printer.isBorderSupported(4, 1, 1));
        assertFalse(printer.isBorderSupported(4, 1, 2));
        assertTrue(printer.isBorderSupported(4, 2, 2));
        assertFalse(printer.isBorderSupported(2, 1, 1));
        assertTrue(printer.isColorModeSupported(1, 2));
        assertFalse(printer.isColorModeSupported(2, 2));
        assertTrue(printer.isDuplexSupported(4, 1, 2));
        assertEquals(2400, printer.printCapability.sizeinfo[0].borderprintWidth);
        // the printer's own configuration asks borderless on plain paper, which it can't: border
        assertEquals(4, printer.printSettings.papersize);
        assertEquals(1, printer.printSettings.borderlessPrint);
    }

    /**
     * Each call opens its own transport, requires openWithTimeout to return 0, reads one status
     * and closes it, so every query sees the error set just before it.
     */
    private DeviceInfo status(CanonStandInPrinter standIn) {
        PrinterCommands commands = new PrinterCommands(standIn.address, 0);
        Transport transport = commands.createTransport();
        assertEquals(0, PrinterCommands.openWithTimeout(transport, commands.ipAddress));
        DeviceInfo info = PrinterCommands.getStatus(transport);
        transport.close();
        return info;
    }

    @Test
    public void statusFollowsThePrinterAndPowerOffReachesIt() throws Exception {
        CanonStandInPrinter standIn = start(5, "Stand-in 500 series");
        // With no error set, the device type is 1.
        assertEquals(1, status(standIn).deviceType);
        standIn.setError(4, 4, "1003");   // paper out
        DeviceInfo info = status(standIn);
        assertEquals(4, info.deviceType);
        assertEquals(2, info.deviceStatus);
        // The code string given to setError comes back in deviceName.
        assertEquals("1003", info.deviceName);
        standIn.setError(3, 3, "1300");   // cover open
        assertEquals(4, status(standIn).deviceStatus);
        standIn.setError(4, 2, "1301");   // stopped or jammed
        // (4, 2) gives device type 5, where (4, 4) gave 4.
        assertEquals(5, status(standIn).deviceType);

        // Power-off uses its own connection, opened the same way as in status, and must return 0.
        PrinterCommands commands = new PrinterCommands(standIn.address, 0);
        Transport transport = commands.createTransport();
        assertEquals(0, PrinterCommands.openWithTimeout(transport, commands.ipAddress));
        assertEquals(0, PrinterCommands.powerOff(transport));
        transport.close();
        assertTrue(standIn.poweredOff);
    }

    private File jpeg(int rgb) throws Exception {
        // 60 x 80 pixels, with the top 40 rows in the given colour and the rest white, so pages
        // made with different colours have different bytes.
        BufferedImage image = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 60; x++) {
                image.setRGB(x, y, y < 40 ? rgb : 0xffffff);
            }
        }
        // Written to the app's cache directory so that Uri.fromFile in job can point at it.
        File file = File.createTempFile("page", ".jpg", context.getCacheDir());
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /**
     * Paper size 4, colour mode 2 and duplex 1; each file becomes a page through its file URI.
     */
    private PrintJobParams job(CanonStandInPrinter standIn, File... pages) {
        PrintJobParams params = new PrintJobParams(context, 1);
        params.ipAddress = standIn.address;
        params.modelName = standIn.modelName;
        params.settings.papersize = 4;
        params.settings.colorMode = 2;
        params.settings.duplexPrint = 1;
        for (File page : pages) {
            params.pages.add(new PageItem(Uri.fromFile(page).toString()));
        }
        return params;
    }

    /** Starts the job and gives its states up to the last, once it has ended. */
    private List<Integer> run(PrintJobParams params, Runnable afterStart) throws Exception {
        // States are recorded in order. 3, 5 and 7 are taken as end states; the tests see 3 after
        // a success and 5 after a cancel.
        final List<Integer> states = new ArrayList<>();
        final CountDownLatch finished = new CountDownLatch(1);
        PrintJobListener listener = new PrintJobListener() {
            @Override
            public void onStatusChanged(int status) {
                states.add(status);
                if (status == 3 || status == 5 || status == 7) {
                    finished.countDown();
                }
            }

            @Override
            public void onPageSpooled(int pageSpooled) {
            }
        };
        // a session frees the printer just after it reports its end
        long deadline = System.currentTimeMillis() + 5000;
        // Retries every 100 ms while the printer is still held by the previous session, and fails
        // once 5 s have passed.
        while (params.start(listener) != 0) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
        // Runs on the test thread after the job was accepted, so it can cancel the job or release
        // pages while the job runs.
        afterStart.run();
        assertTrue(finished.await(60, TimeUnit.SECONDS));
        return states;
    }

    @Test
    public void printSendsEachPageAsAJobOverBjnp() throws Exception {
        CanonStandInPrinter standIn = start(6, "Stand-in 600 series");
        File first = jpeg(0xff0000);
        File second = jpeg(0x0000ff);
        List<Integer> states = run(job(standIn, first, second), () -> { });
        assertEquals(Integer.valueOf(3), states.get(states.size() - 1));
        // a setup job, then one job per page from the last page to the first
        assertEquals(3, standIn.jobs.size());
        assertTrue(standIn.jobs.get(0).pages.isEmpty());
        // Pages arrive as the exact bytes of the JPEG files, not re-encoded.
        assertArrayEquals(Files.readAllBytes(second.toPath()), standIn.jobs.get(1).pages.get(0));
        assertArrayEquals(Files.readAllBytes(first.toPath()), standIn.jobs.get(2).pages.get(0));
        // Commands are joined so that the search also finds text split across fragments; colormode
        // 2 is the colour mode set in job.
        String commands = String.join("", standIn.jobs.get(2).commands);
        assertTrue(commands, commands.contains("<colormode>2</colormode>"));
        assertTrue(standIn.jobs.get(2).ended);
        // The printer reports status 1 again once the job has ended.
        assertEquals(1, standIn.status());
    }

    /**
     * A two-sided job: the first page sent comes from a content stream that doesn't know its size
     * ahead, and the second becomes ready (its file written) only after the first was sent.
     */
    @Test
    public void twoSidedJobSendsWholePagesOnceReady() throws Exception {
        final CanonStandInPrinter standIn = start(9, "Stand-in 900 series");
        // Both pages are read into memory. The streamed one is served through the content resolver
        // as two joined streams split at byte 100, so its first read ends early.
        byte[] streamed = Files.readAllBytes(jpeg(0x00ffff).toPath());
        final byte[] written = Files.readAllBytes(jpeg(0xff00ff).toPath());
        Uri stream = Uri.parse("content://pages/streamed.jpg");
        shadowOf(context.getContentResolver()).registerInputStream(stream, new SequenceInputStream(
                new ByteArrayInputStream(streamed, 0, 100), new ByteArrayInputStream(streamed, 100, streamed.length - 100)));
        final File late = new File(context.getCacheDir(), "written.jpg");
        // Deleted first so the late page's file does not exist when the job starts.
        late.delete();
        final PrintJobParams params = job(standIn);
        params.settings.duplexPrint = 2;
        final PageItem latePage = new PageItem(Uri.fromFile(late).toString());
        // ready set to false holds this page back until the helper thread sets it true.
        latePage.ready.set(false);
        params.pages.add(latePage);
        // The late page is added before the streamed one, yet the asserts below expect the
        // streamed page first, in line with pages being sent from the last to the first.
        params.pages.add(new PageItem(stream.toString()));
        List<Integer> states = run(params, () -> new Thread(() -> {
            // Waits up to 30 s for a second job that already holds a page, i.e. until the streamed
            // page has been sent; it then waits 2 s more before writing the file and releasing the
            // page.
            for (int i = 0; i < 300 && (standIn.jobs.size() < 2 || standIn.jobs.get(1).pages.isEmpty()); i++) {
                NetworkUtils.sleepQuietly(100);
            }
            NetworkUtils.sleepQuietly(2000);
            try {
                Files.write(late.toPath(), written);
            } catch (Exception ignored) {
            }
            latePage.ready.set(true);
        }).start());
        assertEquals(Integer.valueOf(3), states.get(states.size() - 1));
        // With duplex 2, both pages go into one job instead of one job per page.
        assertEquals(2, standIn.jobs.get(1).pages.size());
        assertArrayEquals(streamed, standIn.jobs.get(1).pages.get(0));
        assertArrayEquals(written, standIn.jobs.get(1).pages.get(1));
    }

    @Test
    public void aCancelledJobEndsAndThePrinterTakesTheNext() throws Exception {
        final CanonStandInPrinter standIn = start(7, "Stand-in 700 series");
        File page = jpeg(0x00ff00);
        final PrintJobParams params = job(standIn, page, page);
        // cancelled once the printer holds the job
        List<Integer> states = run(params, () -> {
            // Waits up to 10 s until the printer holds the setup job and a page job, then cancels
            // through the job's task.
            for (int i = 0; i < 100 && standIn.jobs.size() < 2; i++) {
                NetworkUtils.sleepQuietly(100);
            }
            params.task.cancel();
        });
        // A cancelled job ends in state 5.
        assertEquals(Integer.valueOf(5), states.get(states.size() - 1));
        // the job left open is dropped when its session closes
        for (int i = 0; i < 50 && standIn.status() != 1; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, standIn.status());
        // The last job the printer received is marked ended.
        assertTrue(standIn.jobs.get(standIn.jobs.size() - 1).ended);
        // A new job on the same printer succeeds, so the cancelled session did let go of it.
        states = run(job(standIn, page), () -> { });
        assertEquals(Integer.valueOf(3), states.get(states.size() - 1));
    }

    @Test
    public void duplexModesSkipAMediaWithoutAList() throws Exception {
        PrinterCapabilities printer = new PrinterCapabilities();
        // One paper size and two media: media 1 has no duplexID and media 2 lists "1,2". The modes
        // come from media 2, and the media without a list is skipped rather than failing.
        printer.printCapability = new CLSSCapabilityResponsePrint(CLSSXml.document(
                CLSSXml.entry(CLSSXml.PAPER_SIZE, CLSSXml.element("papersizeID", 4)),
                CLSSXml.entry(CLSSXml.MEDIA, CLSSXml.element("papertypeID", 1)),
                CLSSXml.entry(CLSSXml.MEDIA, CLSSXml.element("papertypeID", 2), CLSSXml.element("duplexID", "1,2"))));
        assertEquals(Arrays.asList(1, 2), printer.getDuplexModes());
    }

    @Test
    public void deviceIdAndBjnpHeaderRules() throws Exception {
        String id = "MFG:Canon;CMD:BJL,BJRaster3,IVEC;MDL:Stand-in;";
        // List values match whole comma-separated items and case-sensitively: IVEC is found, BJ is
        // not even though BJL starts with it, and lower-case ivec does not match.
        assertTrue(NetworkUtils.containsListValue(id, "CMD", "IVEC"));
        assertFalse(NetworkUtils.containsListValue(id, "CMD", "BJ"));
        assertFalse(NetworkUtils.containsListValue("MFG:Canon;CMD:ivec;", "CMD", "IVEC"));
        // The value runs up to the next ';'; a missing key gives null.
        assertEquals("Stand-in", NetworkUtils.getParamValue(id, "MDL"));
        assertNull(NetworkUtils.getParamValue(id, "PDR"));
        byte[] header = {'B', 'J', 'N', 'P', (byte) 0x81, 1};
        // a header after a false start is found, one cut off at the end is not
        byte[] found = NetworkUtils.findPatternSuffix(header, new byte[]{'B', 'B', 'J', 'N', 'P', (byte) 0x81, 1, 9}, 6);
        assertArrayEquals(new byte[]{'B', 'J', 'N', 'P', (byte) 0x81, 1, 9}, found);
        // Only four bytes of the header fit before the end, so nothing is found.
        assertNull(NetworkUtils.findPatternSuffix(header, new byte[]{0, 0, 'B', 'J', 'N', 'P'}, 6));
        // a reply after stray bytes whose header arrives in two reads is read whole
        byte[] reply = {'B', 'J', 'N', 'P', (byte) 0x81, 0x20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 7, 9};
        byte[] first = new byte[16];
        System.arraycopy(reply, 0, first, 6, 10);
        // readResponse is private and static, so it is reached by reflection and invoked with a
        // null receiver.
        Method readResponse = BjnpClient.class.getDeclaredMethod("readResponse", DataInputStream.class);
        readResponse.setAccessible(true);
        assertArrayEquals(reply, (byte[]) readResponse.invoke(null, new DataInputStream(new SequenceInputStream(
                new ByteArrayInputStream(first), new ByteArrayInputStream(Arrays.copyOfRange(reply, 10, 18))))));
    }
}
