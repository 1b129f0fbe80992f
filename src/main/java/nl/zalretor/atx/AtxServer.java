package nl.zalretor.atx;

import android.content.Intent;

import com.squareup.otto.Subscribe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

import nl.zalretor.App;
import nl.zalretor.PrintActivity;
import nl.zalretor.bridge.Bridge;
import nl.zalretor.bridge.BridgeBus;
import nl.zalretor.events.EpsonPrinterDiscoveredEvent;
import nl.zalretor.events.PrintFinishedEvent;
import nl.zalretor.events.PrintStartedEvent;
import nl.zalretor.events.PrinterProgressEvent;
import nl.zalretor.events.PrinterStatusEvent;
import nl.zalretor.statemachine.PrinterMachine;
import nl.zalretor.utils.BusHolder;
import nl.zalretor.utils.FlosstickDi;

/**
 * AtxServer
 *
 * Runs on the ATX. Carries out the commands AtxClient sends through PrinterProvider on the local
 * printer and sends the local bus events back over the bridge.
 */
public class AtxServer implements PrinterInterface {

    private final Bridge bridge;
    private final BridgeBus bridgeBus = new BridgeBus();

    private Intent settings = new Intent();
    private List<Integer> printRange = new ArrayList<>();
    private PrintActivity.PrinterType printerType = PrintActivity.PrinterType.EPSON;
    private String printerName = "None";
    private String file = "";
    private long clientInstance = 0;

    public AtxServer(App app) {
        this.bridge = new Bridge(app);
        BusHolder.register(this);
    }

    /**
     * Runs one command as PrinterProvider receives it: the name in the selection, its arguments
     * in the selection args. Unknown commands are logged and dropped.
     */
    public void onCommand(String command, String[] arguments) {
        Timber.i("ATX command: %s", command);
        switch (command) {
            case "connect": connect(Long.parseLong(arguments[0])); break;
            case "pingAtx": pingAtx(); break;
            case "processSettings": processSettings(toIntent(arguments[0])); break;
            case "setPrintRange": setPrintRange(toRange(arguments[0])); break;
            case "setPrinterType": setPrinterType(PrintActivity.PrinterType.valueOf(arguments[0])); break;
            case "print": print(); break;
            case "cancel": cancel(); break;
            case "selectPrinter": selectPrinter(arguments[0]); break;
            default: Timber.w("Unknown ATX command: %s", command);
        }
    }

    /**
     * The extras AtxClient.processSettings wrote as one JSON object, back as Intent extras of
     * the same types.
     */
    static Intent toIntent(String json) {
        Intent intent = new Intent();
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = object.get(key);
                if (value instanceof Integer) intent.putExtra(key, (Integer) value);
                else if (value instanceof Long) intent.putExtra(key, (Long) value);
                else if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
                else if (value instanceof Double) intent.putExtra(key, (Double) value);
                else if (value != JSONObject.NULL) intent.putExtra(key, value.toString());
            }
        } catch (JSONException e) {
            Timber.e(e);
        }
        return intent;
    }

    /**
     * A range in List.toString form, e.g. "[0, 2]".
     */
    static List<Integer> toRange(String text) {
        List<Integer> range = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                range.add(array.getInt(i));
            }
        } catch (JSONException e) {
            Timber.e(e);
        }
        return range;
    }

    private PrinterMachine printerMachine() {
        return FlosstickDi.getRootFloss().get(PrinterMachine.class);
    }

    /**
     * Any word from the client marks it connected; the answer tells it the ATX is online.
     */
    private void answer() {
        bridge.callBack();
    }

    /**
     * The Epson driver has no cancel: the machine leaves Printing as for a failed job.
     */
    @Override
    public void cancel() {
        printerMachine().onPrintFailed();
    }

    @Override
    public void connect(long instance) {
        clientInstance = instance;
        answer();
    }

    @Override
    public void onDestroy() {
        BusHolder.unregister(this);
    }

    public void pingAtx() {
        answer();
    }

    @Override
    public void print() {
        printerMachine().print(file, printRange, settings);
    }

    @Override
    public void processSettings(Intent intent) {
        settings = intent;
    }

    @Override
    public void selectPrinter(String printerName) {
        this.printerName = printerName;
    }

    @Override
    public void setPrintRange(List<Integer> range) {
        printRange = range;
    }

    @Override
    public void setPrinterType(PrintActivity.PrinterType type) {
        printerType = type;
    }

    /**
     * The copy of the document that FileContentProvider received.
     */
    @Override
    public void selectFile(String path) {
        file = path;
    }

    @Subscribe
    public void onEpsonPrinterDiscovered(EpsonPrinterDiscoveredEvent event) {
        bridgeBus.post(event);
    }

    @Subscribe
    public void onPrinterStatus(PrinterStatusEvent event) {
        bridgeBus.post(event);
    }

    @Subscribe
    public void onPrintStarted(PrintStartedEvent event) {
        bridgeBus.post(event);
    }

    @Subscribe
    public void onPrinterProgress(PrinterProgressEvent event) {
        bridgeBus.post(event);
    }

    @Subscribe
    public void onPrintFinished(PrintFinishedEvent event) {
        bridgeBus.post(event);
    }
}
