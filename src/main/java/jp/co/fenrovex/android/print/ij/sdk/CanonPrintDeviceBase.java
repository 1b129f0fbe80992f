/*
 * Finds printers on the network and hands out one shared device object per printer identity. Only
 * one discovery can run at a time, on a static handler thread. DiscoveryHandler turns each found
 * capability record into a device through obtainDevice, then shuts the thread down when the finish
 * message arrives. Both obtainDevice and prepare store devices in a static table keyed by an MD5
 * hash of the printer name and model. A later lookup of the same printer therefore reuses the
 * instance, with its context and IP address updated. Size queries return real values only once a
 * device is ready.
 */
package jp.co.fenrovex.android.print.ij.sdk;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPaperSizeInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.cache.PrinterCapabilities;
import jp.co.fenrovex.bsd.ad.sdk.core.error.NetworkUtils;
import jp.co.fenrovex.bsd.ad.sdk.core.search.BjnpSearch;
import jp.co.fenrovex.bsd.ad.sdk.core.search.SNMPSearch;
import jp.co.fenrovex.bsd.ad.sdk.core.search.SearchCore;
import jp.co.fenrovex.bsd.ad.sdk.core.search.Searcher;
import jp.co.fenrovex.bsd.ad.sdk.core.search.SyncSearch;
import jp.co.fenrovex.android.print.ij.render.OptionMapper;
import jp.co.fenrovex.android.print.ij.render.PrinterSearch;

public abstract class CanonPrintDeviceBase {
    // コントロールコマンド。
    public enum ControlCommand {
        PowerOff // 電源OFF
    }

    // コントロールコマンド応答結果。
    public enum ControlResult {
        Succeeded, // 成功
        Failed // 失敗

    }

    // 必要なインスタンス
    protected PrinterCapabilities printerInfo;
    protected Context context;

    // ホスト名による接続のためにプリンターのホスト名を保持する。
    private String hostAddress = null;

    // キャッシュ上のステータス
    private boolean ready;

    // 端末検出用スレッドを格納。
    private static HandlerThread discoveryThread = null;

    // 端末検出用スレッドロックオブジェクト。
    private static final Object discoveryLock = new Object();

    // デバイスハッシュをキーにしたインスタンスキャッシュ。
    private static final Hashtable deviceCache = new Hashtable();

    protected CanonPrintDeviceBase(Context context, PrinterCapabilities printerInfo) {
        super();
        this.context = context;
        this.printerInfo = printerInfo;
    }

    /**
     * Returns false for null arguments or when a discovery thread already exists. Otherwise it
     * starts the thread, binds a handler to its looper, and starts the search. The thread is
     * released only when the handler processes the finish message.
     */
    public static boolean startDiscovery(Context context, CanonDiscoveryCallback callback) {
        if (context == null || callback == null) {
            return false;
        }

        synchronized (discoveryLock) {
            if (discoveryThread != null) {
                // すでに動作中。
                return false;
            }

            // 内部ハンドラースレッド処理。
            discoveryThread = new HandlerThread("CanonDeviceDiscovery");
            discoveryThread.start();

            // 非同期のためLooperが作られるのを待つ必要がある。
            Looper l = null;
            // Spins until the looper exists, so that the handler is bound to the discovery thread
            // rather than to the caller's thread.
            while(l == null) {
                l = discoveryThread.getLooper();
            }
            DiscoveryHandler handler = new DiscoveryHandler(context, l, callback);

            // SDK::Core端末検出開始
            PrinterSearch.startSearch(context, new DeviceSearchForwarder(handler));
            return true;
        }
    }

    /**
     * Asks the search to stop and reports true in every case. discoveryThread stays set until the
     * handler receives the finish message.
     */
    public static boolean stopDiscovery() {
        // SDK::Core端末検出停止
        PrinterSearch.stopSearch();
        return true;
    }

    /**
     * Returns false without clearing anything while a discovery thread exists. Otherwise it
     * empties the table, so the next obtainDevice or prepare builds a fresh instance.
     */
    public static boolean clearDeviceCache() {
        synchronized(discoveryLock) {
            if (discoveryThread != null) {
                return false;
            }
        }

        synchronized (deviceCache) {
            deviceCache.clear();
        }

        return true;
    }

    /**
     * Throws for anything but IPv4. Returns null when the address has no text form or the search
     * finds nothing. The result can be an uncached, not-ready device if its refresh fails, and it
     * remembers the host for prepare.
     */
    public static CanonPrintDeviceBase createPrinter(Context context, InetAddress address) {
        if (!(address instanceof Inet4Address)) {
            throw new IllegalArgumentException("Only IPv4 address is supported.");
        }

        String host = address.getHostAddress();
        if (host == null) {
            return null;
        }

        PrinterCapabilities info = PrinterSearch.searchPrinter(host);
        if (info == null) {
            return null;
        }

        CanonPrintDeviceBase printer = obtainDevice(context, info);
        printer.hostAddress = host;

        return printer;
    }

    public InetAddress getPrinterIPAddress() {
        InetAddress ipAddress = null;
        try {
            // Resolves the stored address text. Any exception, including a null printerInfo, gives
            // null.
            ipAddress = InetAddress.getByName(printerInfo.ipAddress);
        }
        catch (Exception e) {
        }

        return ipAddress;
    }

    public boolean isReadyDevice() {
        return ready;
    }

    public String getPrinterName() {
        if (printerInfo == null) {
            return "";
        }

        return printerInfo.printerName;
    }

    /**
     * Hashes "name_model" in the platform default charset. For example, name "P" and model "M"
     * give "P_M", and its 16-byte MD5 becomes 32 lowercase hex characters. Returns null if MD5 is
     * unavailable. This value is both the cache key and the basis of equals.
     */
    public String getDeviceHash() {
        String idString = printerInfo.printerName + "_" + printerInfo.modelName;
        StringBuilder builder = new StringBuilder();

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e) {
            return null;
        }

        digest.update(idString.getBytes());
        byte[] hash = digest.digest();
        for (byte val : hash) {
            // Masking turns a negative byte into 0 to 255, so byte -1 becomes 255 and prints as
            // "ff".
            builder.append(String.format("%1$02x", val & 0xff)); // 16進数2桁ゼロつめで取得
        }

        return builder.toString();
    }

    /**
     * Returns true at once if the device is already ready. Otherwise it runs a one-shot
     * synchronous search limited to this model, aimed at the host address or the broadcast
     * address, falling back to 255.255.255.255. If an IP is found and refresh returns 0, the
     * device is marked ready and this instance overwrites any cache entry under its hash. It
     * returns false when printerInfo is null, nothing is found, or refresh fails, and it throws on
     * a null model name.
     */
    public synchronized boolean prepare() {
        if (isReadyDevice()) {
            return true;
        }

        String ipv4;
        if (hostAddress == null) {
            ipv4 = NetworkUtils.getBroadcastAddress(context);
        }
        else {
            ipv4 = hostAddress;
        }

        boolean bSearch = false;

        if (printerInfo != null) {
            Searcher s;
            // A searchType of 1 selects an SNMP search. Any other value selects BJNP.
            switch(printerInfo.searchType) {
                default:
                    if (ipv4 == null) {
                        ipv4 = "255.255.255.255";
                    }
                    s = new BjnpSearch(ipv4);
                    break;
                case 1: // SNMP
                    if (ipv4 == null) {
                        ipv4 = "255.255.255.255";
                    }
                    s = new SNMPSearch(ipv4);
                    break;
            }

            SyncSearch ss = new SyncSearch();

            // 検索対象の機種名を小文字で登録する。
            String modelName = printerInfo.modelName;
            if (modelName == null) {
                throw new IllegalArgumentException();
            }
            // Lowercasing with an English locale keeps the model key free of locale-specific case
            // rules, such as Turkish dotted and dotless i.
            String lowerModelName = modelName.toLowerCase(Locale.ENGLISH);
            if (!ss.targetModels.contains(lowerModelName)) {
                ss.targetModels.add(lowerModelName);
            }

            // 検索方式を登録する。
            SearchCore core = ss.core;
            // Post-increment gives each searcher registered on this SyncSearch a distinct id.
            int searcherId = ss.nextSearcherId++;
            core.searchers.add(new SearchCore.Entry(searcherId, s));

            PrinterCapabilities found = ss.search();

            // 端末を検索し、IPアドレスを確定する
            if (found != null && found.ipAddress != null) {
                printerInfo.ipAddress = found.ipAddress;
                bSearch = true;
            }

            if (bSearch == true) {
                if (printerInfo.refresh() == 0) {
                    // SDK::Coreにキャッシュ済とする。
                    ready = true;

                    // obtainDeviceのチェーンではないので、明示的にキャッシュする。
                    synchronized (deviceCache) {
                        deviceCache.put(getDeviceHash(), this);
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Converts the public paper-size code with unmapPaperSize and returns the first sizeinfo entry
     * with that id. BORDERTYPE_Borderless picks the borderless dimensions and any other value
     * picks the bordered ones. For example, PAPERSIZE_A4 (3) with border type 2 returns the
     * borderless width and length of the A4 entry. Returns (0,0) when the device is not ready or
     * no entry matches.
     */
    public Point getPrintSize(int medium, int bordertype) {
        if (!isReadyDevice()) {
            return new Point(0, 0);
        }

        int unmapped = OptionMapper.unmapPaperSize(medium);

        List sizeinfoList = Arrays.asList(printerInfo.printCapability.sizeinfo);
        Iterator it = sizeinfoList.iterator();
        while (it.hasNext()) {
            CLSSPaperSizeInfo info = (CLSSPaperSizeInfo)it.next();
            if (info.papersizeID == unmapped) {
                if (bordertype == CanonPrintParams.BORDERTYPE_Borderless) {
                    return new Point(info.borderlessprintWidth, info.borderlessprintLength);   // 縁なし印刷の場合
                }
                else {
                    return new Point(info.borderprintWidth, info.borderprintLength);           // 縁あり印刷の場合
                }
            }
        }

        return new Point(0, 0);
    }

    /**
     * Returns at once. The command runs on a new DeviceControlThread, which reports through the
     * callback.
     */
    public void execControlCommand(ControlCommand command, final CanonControlCallback callback) {
        // 別スレッドで実行する
        new DeviceControlThread(this, command, callback).start();
    }

    public boolean print(CanonPrintJob job) {
        return print(job, null);
    }

    public abstract boolean print(CanonPrintJob job, CanonPrintCallback callback);
    public abstract boolean isPrintableConfiguration(CanonPrintJob job);
    public abstract Hashtable getParameterList();

    public abstract boolean getStatus(CanonStatusCallback callback);

    // このインスタンスのキャッシュ化／実体化。
    @NonNull
    private static CanonPrintDeviceBase obtainDevice(Context context, PrinterCapabilities info) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        String hash = new CanonPrintDevice(context, info).getDeviceHash();
        synchronized(deviceCache) {
            if (deviceCache.containsKey(hash)) {
                CanonPrintDeviceBase dev = (CanonPrintDeviceBase)deviceCache.get(hash);
                dev.context = context;
                dev.printerInfo.ipAddress = info.ipAddress;
                return dev;
            }

            if (info.refresh() != 0) {
                // 端末情報を取得できない場合はキャッシュせずに返す。
                return new CanonPrintDevice(context, info);
            }

            // jpegpage takes precedence over jpeg. jpegMode is left unchanged when neither is
            // set.
            if (info.printCapability != null) {
                // jpegpage sets 3 and wins over jpeg, which sets 2. With neither flag set,
                // jpegMode keeps its value.
                if (info.printCapability.jpegpage) {
                    info.jpegMode = 3;
                } else if (info.printCapability.jpeg) {
                    info.jpegMode = 2;
                }
            }

            info.buildAllSettings();
            CanonPrintDeviceBase device = new CanonPrintDevice(context, info);

            // device::refresh()の成功時点で正常終了
            device.ready = true;

            deviceCache.put(device.getDeviceHash(), device);
            return device;
        }
    }

    @Override
    public String toString() {
        return getPrinterName();
    }

    @Override
    public boolean equals(Object o) {
        // Matches only CanonPrintDevice instances and compares their hashes. It returns false if
        // either hash is null.
        if (o instanceof CanonPrintDevice) {
            CanonPrintDeviceBase other = (CanonPrintDevice)o;
            String hash = getDeviceHash();
            String otherHash = other.getDeviceHash();

            if (hash == null || otherHash == null) {
                return false;
            }

            return hash.equals(otherHash);
        }

        return false;
    }

    /**
     * Runs on the discovery thread. Message 0 carries a PrinterCapabilities for a found printer,
     * and message 1 carries a Boolean final result.
     */
    static final class DiscoveryHandler extends Handler {
        private static final String tag = DiscoveryHandler.class.getSimpleName();

        private final Context context;
        private final CanonDiscoveryCallback callback;

        public DiscoveryHandler(Context context, Looper looper, CanonDiscoveryCallback callback) {
            super(looper);
            this.context = context;
            this.callback = callback;
        }

        @Override
        public final void handleMessage(Message msg) {
            if (callback == null) {
                return;
            }

            switch(msg.what) {
                case 0:
                    PrinterCapabilities info = (PrinterCapabilities)msg.obj;
                    CanonPrintDeviceBase device = obtainDevice(context, info);
                    new StringBuilder("#createInstance: ").append(device.getPrinterName()).append(" = succeeded");
                    callback.onFoundPrinter(device);
                    break;

                case 1:
                    Boolean result = (Boolean)msg.obj;
                    // Dropping pending messages of both kinds ensures no found-printer callback
                    // arrives after onFinished. Quitting the thread and nulling the static field
                    // afterwards lets startDiscovery and clearDeviceCache proceed.
                    removeMessages(0);
                    removeMessages(1);
                    callback.onFinished(result);
                    synchronized (discoveryLock) {
                        discoveryThread.quit();
                        discoveryThread = null;
                    }
                    break;
            }
        }
    }
}
