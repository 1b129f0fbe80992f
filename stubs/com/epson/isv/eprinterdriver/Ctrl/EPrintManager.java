// Stand-in for the Epson ISV ePrinter driver SDK's EPrintManager (vendor library, not available).
// It finds printers and prints on them through the listeners it keeps, one of each kind:
// - network printers: the stand-in printer (standin.epson.EpsonStandInPrinter) that answers at the
//   host:port held in the default preference ADDRESS_SETTING;
// - USB printers: UsbManager devices with the Epson vendor id, location "USB". Their pages go to
//   the same stand-in printer, which stands for the device behind the cable.
package com.epson.isv.eprinterdriver.Ctrl;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.preference.PreferenceManager;

import com.epson.isv.eprinterdriver.Common.EpsPrinter;
import com.epson.isv.eprinterdriver.Common.EpsStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EPrintManager {
    /** Default preference with the host:port of the printer on the network. */
    public static final String ADDRESS_SETTING = "epsonPrinterAddress";
    public static final int RESULT_OK = 0;
    public static final int JOB_DONE = 131073;
    /** Job result when the printer can't be reached or stops answering. */
    public static final int ERR_COMMUNICATION = -1;
    /** Job result when a page image can't be read. */
    public static final int ERR_PAGE_FILE = -2;
    public static final int ERR_BUSY = -3;
    public static final int ERR_NO_PRINTER = -4;
    static final int USB_VENDOR_EPSON = 1208;
    private static final int CONNECT_TIMEOUT_MS = 1000;
    private static final int SEARCH_STEP_MS = 200;

    private static EPrintManager instance;
    private Context context;
    private IPrintListener printListener;
    private ISearchPrinterListener searchListener;
    private volatile boolean searchCancelled;
    private Thread searchThread;

    public static synchronized EPrintManager instance() {
        if (instance == null) instance = new EPrintManager();
        return instance;
    }

    public int initEscprLib(Context context) {
        this.context = context.getApplicationContext();
        return RESULT_OK;
    }

    public int releaseEscprLib(Context context) {
        cancelFindPrinter();
        return RESULT_OK;
    }

    public void addPrintListener(IPrintListener listener) {
        printListener = listener;
    }

    public void addSearchListener(ISearchPrinterListener listener) {
        searchListener = listener;
    }

    /** Searches for the given seconds on a thread of its own, reporting each printer once. */
    public synchronized int findPrinter(int seconds) {
        if (searchThread != null) return ERR_BUSY;
        searchCancelled = false;
        final ISearchPrinterListener listener = searchListener;
        searchThread = new Thread(() -> search(listener, seconds), "EpsonSearch");
        searchThread.start();
        return RESULT_OK;
    }

    public int cancelFindPrinter() {
        searchCancelled = true;
        return RESULT_OK;
    }

    private void search(ISearchPrinterListener listener, int seconds) {
        listener.onSearchBegin();
        Set<String> reported = new HashSet<>();
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!searchCancelled && System.currentTimeMillis() < end) {
            for (EpsPrinter printer : lookAround()) {
                if (searchCancelled) break;
                if (reported.add(printer.getLocation() + "/" + printer.getPrinterName())) {
                    listener.onFindPrinter(printer);
                }
            }
            try {
                Thread.sleep(Math.max(0, Math.min(SEARCH_STEP_MS, end - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                break;
            }
        }
        synchronized (this) {
            searchThread = null;
        }
        listener.onSearchFinished(RESULT_OK);
    }

    private List<EpsPrinter> lookAround() {
        List<EpsPrinter> found = new ArrayList<>();
        String address = PreferenceManager.getDefaultSharedPreferences(context).getString(ADDRESS_SETTING, null);
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                if (device.getVendorId() == USB_VENDOR_EPSON) {
                    found.add(new EpsPrinter(device.getDeviceName(), "USB", address));
                }
            }
        }
        if (address != null && !address.isEmpty()) {
            try (Connection connection = new Connection(address)) {
                found.add(new EpsPrinter(connection.request("NAME"), address, address));
            } catch (IOException e) {
                // nobody answers at that address
            }
        }
        return found;
    }

    /** The selected printer's state, or null when it can't be reached. */
    public EpsStatus getStatus() {
        EpsPrinter printer = EPSetting.instance().printer;
        if (printer == null || printer.getAddress() == null) return null;
        try (Connection connection = new Connection(printer.getAddress())) {
            String[] parts = connection.request("STATUS").split(" ");
            int printerStatus = Integer.parseInt(parts[0]);
            int errorCode = Integer.parseInt(parts[1]);
            return new EpsStatus(printerStatus, errorCode, Integer.parseInt(parts[2]), errorCode == 0);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Prints EPSetting's job on its selected printer, on a thread of its own. */
    public int startPrint() {
        final EPSetting setting = EPSetting.instance();
        final IPrintListener listener = printListener;
        if (setting.printer == null || listener == null) return ERR_NO_PRINTER;
        new Thread(() -> listener.onPrintFinished(print(setting, listener)), "EpsonPrint").start();
        return RESULT_OK;
    }

    private int print(EPSetting setting, IPrintListener listener) {
        listener.onPrintBegin();
        if (setting.printer.getAddress() == null) return ERR_COMMUNICATION;
        try (Connection connection = new Connection(setting.printer.getAddress())) {
            connection.request("JOB " + setting.describe());
            for (int page = 1; page <= setting.totalPages; page++) {
                byte[] image;
                try {
                    image = Files.readAllBytes(new File(listener.onPageBegin(page)).toPath());
                } catch (IOException e) {
                    connection.request("END");
                    return ERR_PAGE_FILE;
                }
                connection.output.writeUTF("PAGE " + page);
                connection.output.writeInt(image.length);
                connection.output.write(image);
                connection.reply();
                if (!listener.onPageFinished(page)) break;
            }
            connection.request("END");
            return JOB_DONE;
        } catch (IOException e) {
            return ERR_COMMUNICATION;
        }
    }

    /** One exchange with the stand-in printer: a command, then its one-line answer. */
    private static class Connection implements AutoCloseable {
        final Socket socket = new Socket();
        final DataOutputStream output;
        final DataInputStream input;

        Connection(String address) throws IOException {
            int colon = address.lastIndexOf(':');
            try {
                socket.connect(new InetSocketAddress(address.substring(0, colon),
                        Integer.parseInt(address.substring(colon + 1))), CONNECT_TIMEOUT_MS);
                socket.setSoTimeout(10000);
            } catch (RuntimeException e) {
                socket.close();
                throw new IOException("bad printer address " + address, e);
            }
            output = new DataOutputStream(socket.getOutputStream());
            input = new DataInputStream(socket.getInputStream());
        }

        String request(String command) throws IOException {
            output.writeUTF(command);
            return reply();
        }

        String reply() throws IOException {
            output.flush();
            String answer = input.readUTF();
            if (answer.startsWith("ERR")) throw new IOException(answer);
            return answer;
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
