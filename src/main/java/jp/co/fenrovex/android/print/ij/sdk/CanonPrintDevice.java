/*
 * Exposes one printer to callers: it lists the option values the printer supports, checks a job's
 * settings against its capabilities, queries status and starts asynchronous printing. Work is
 * posted to a StatusHandler on the main looper: print() posts MSG_PREPARE, which starts a render
 * thread; the handler also takes MSG_PRINT, which starts a print thread, and MSG_PRINT_DONE, which
 * completes the job. A busy flag guarded by lock lets only one job run at a time; tryAcquire sets
 * it in print() and MSG_PRINT_DONE clears it. OptionMapper maps capability values to the public
 * values callers see, and unmaps job values back to internal values before they are checked or
 * printed. Numeric status codes are translated into DeviceStatus values and delivered to a
 * CanonStatusCallback.
 */
package jp.co.fenrovex.android.print.ij.sdk;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import jp.co.fenrovex.android.print.ij.job.PrintJob;
import jp.co.fenrovex.android.print.ij.render.OptionMapper;
import jp.co.fenrovex.android.print.ij.sdk.CanonPrintJob.Configuration;
import jp.co.fenrovex.bsd.ad.sdk.core.cache.PrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.core.cache.PrinterCapabilities;
import jp.co.fenrovex.bsd.ad.sdk.core.cache.DeviceInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSMediaInfo;

/**
 * プリントデバイスクラス
 *
 * 外部からは本クラス内のMethodを通して, プリンタとの通信処理を行う.
 */
public final class CanonPrintDevice extends CanonPrintDeviceBase {
    private final static String TAG = "CanonPrintDevice";

    /**
     * Callback of the job most recently accepted by print(). It is replaced only after tryAcquire
     * succeeds, then handed to that job's StatusHandler.
     */
    CanonPrintCallback callback;

    /**
     * A new session is created for each accepted job. The handler holds it only through a
     * WeakReference, so this field is what keeps the running session strongly reachable.
     */
    PrintJob printSession;

    /**
     * Monitor for busy. tryAcquire locks it here, and MSG_PRINT_DONE reaches the same object
     * through deviceRef to clear the flag.
     */
    private final Object lock = new Object();

    /**
     * Set by a successful tryAcquire and cleared only in MSG_PRINT_DONE, always while holding
     * lock. If a job never reaches that message, every later print() returns false.
     */
    private boolean busy = false;

    /**
     * デバイスのステータスを表す列挙子
     */
    public static enum DeviceStatus {
        /**
         * Both status translators in StatusHandler map numeric codes onto these values. Unknown is
         * the fallback for any unrecognised status or error code.
         */
        Idle, Printing, Busy, PaperEmpty, PaperJammed, CoverOpened, GeneralError, Canceled, Unknown,
    }

    /**
     * The class is final, so this protected constructor can only be called from within this
     * package.
     */
    protected CanonPrintDevice(Context context, PrinterCapabilities info) {
        super(context, info);
    }

    /**
     * 指定した設定パラメータがとりうる値のリストを取得します.
     *
     * @param pcaps 設定パラメータのリストを取得したいプリンタの能力クラスを指定します.
     * @param param 設定パラメータの種類を指定します.
     * @return 設定パラメータのリストを指定して取得します.
     */
    private static ArrayList getSupportedValues(PrinterCapabilities pcaps,
                                                Configuration param) {

        // Stays null when there is no capability data or no colour mode is found; the null then
        // leads to the empty-list return below.
        List value_set = null;

        // The first switch gathers raw capability values. The default returns null, so a
        // Configuration such as Copies has no value list.
        switch (param) {
            case ColorMode:
                // 全メディアのカラーモードIDを重複なしで集める
                CLSSCapabilityResponsePrint capability = pcaps.printCapability;
                // With no print capability response, ColorMode ends up as an empty list, not null.
                if (capability != null) {
                    List<Integer> modes = new ArrayList<Integer>();
                    for (CLSSMediaInfo media : capability.mediainfo) {
                        // Example: one medium lists 2, 1, 0xFFFF and another lists 1, 3, 0xFFFF.
                        // Then modes becomes [2, 1, 3], which sorts to [1, 2, 3]. Entries after a
                        // medium's terminator are never read.
                        for (int id : media.colormodeID) {
                            // 0xFFFF はリストの終端
                            if (id == 0xFFFF) {
                                break;
                            }
                            if (!modes.contains(id)) {
                                modes.add(Integer.valueOf(id));
                            }
                        }
                    }
                    // An empty result leaves value_set null, so it takes the same empty-list path
                    // as missing data.
                    if (modes.size() != 0) {
                        Collections.sort(modes);
                        value_set = modes;
                    }
                }
                break;
            case PaperSize:
                value_set = pcaps.getPaperSizes();
                break;
            case MediaType:
                value_set = pcaps.getMediaTypes();
                break;
            case Borderless:
                value_set = pcaps.getBorderTypes();
                break;
            case Duplex:
                value_set = pcaps.getDuplexModes();
                break;
            default:
                return null;
        }

        // Null and empty both become a new empty ArrayList, so each of the five handled parameters
        // yields a non-null list.
        if (value_set == null || value_set.size() == 0) {
            return new ArrayList<Integer>();
        }

        ArrayList<Integer> newset = new ArrayList<Integer>(value_set.size());

        // Each raw value is converted by the OptionMapper map method for its parameter. The inner
        // switch covers only the five cases that can reach this loop.
        for (int i = 0; i < value_set.size(); i++) {
            int val = (Integer) value_set.get(i);

            switch (param) {
                case ColorMode:
                    val = OptionMapper.mapColorMode(val);
                    break;
                case PaperSize:
                    val = OptionMapper.mapPaperSize(val);
                    break;
                case MediaType:
                    val = OptionMapper.mapMediaType(val);
                    break;
                case Borderless:
                    val = OptionMapper.mapBorderType(val);
                    break;
                case Duplex:
                    val = OptionMapper.mapDuplexMode(val);
                    break;
            }

            newset.add(val);
        }

        // The list is sorted again after mapping, because mapping can change the order. Duplicates
        // are not removed after mapping.
        Collections.sort(newset);

        return newset;
    }

    /**
     * 印刷ジョブが実行中でなければ, 実行中状態にして true を返します.
     * ジョブ実行中の場合は, 新たにジョブは登録できません.
     */
    private boolean tryAcquire() {
        // The check and the set happen under one lock, so two concurrent print() calls cannot both
        // see busy as false and both start a job.
        synchronized (lock) {
            if (busy) {
                return false;
            }

            busy = true;

            return true;
        }
    }

    /**
     * プロパティを取得メソッド
     *
     * このデバイスよりプリンタ側の設定可能パラメータのリストを取得します.
     * デバイスが準備できていないステートのときはnullを返します.
     *
     * @return 設定可能パラメータリストを返します. 設定値は, 左記リスト内の列挙子から複数選択可能です.
     */
    @Override
    public final Hashtable getParameterList() {

        Configuration param;
        Hashtable list;

        // Returns null both when capabilities are absent and when isReadyDevice() reports the
        // device is not ready.
        if (printerInfo == null || !isReadyDevice()) {
            return null;
        }

        // Keyed by Configuration. Each of the five entries is a sorted ArrayList of public values,
        // possibly empty, never null.
        list = new Hashtable();

        param = Configuration.ColorMode;
        list.put(param, getSupportedValues(printerInfo, param));

        param = Configuration.PaperSize;
        list.put(param, getSupportedValues(printerInfo, param));

        param = Configuration.MediaType;
        list.put(param, getSupportedValues(printerInfo, param));

        param = Configuration.Borderless;
        list.put(param, getSupportedValues(printerInfo, param));

        param = Configuration.Duplex;
        list.put(param, getSupportedValues(printerInfo, param));

        return list;
    }

    /**
     * このデバイスの状態を問い合わせます.
     *
     * @param callback デバイスの状態を通知するコールバックを指定します.
     *
     * @return デバイスに対する状態問い合わせの実行が可能か否かを返します.
     */
    @Override
    public final boolean getStatus(CanonStatusCallback callback) {
        Handler handler;

        // A null callback is refused before anything is queued.
        if (callback == null) {
            return false;
        }

        // Each call builds a fresh handler with no session or job callback. MSG_GET_STATUS only
        // needs the status callback carried in the message.
        handler = new StatusHandler(context, Looper.getMainLooper(), this, null, null);

        // Returning true means only that the query was queued. The status arrives later through
        // onGotStatus.
        handler.sendMessage(handler.obtainMessage(StatusHandler.MSG_GET_STATUS, 0, 0, callback));

        return true;
    }

    /**
     * 指定したプリントジョブの設定値が, 現在のプリンタ側で設定可能かどうかを調べます.
     *
     * @param jobinfo プリントジョブクラスを指定します.
     */
    @Override
    public final boolean isPrintableConfiguration(CanonPrintJob jobinfo) {

        // Rejects a null job and a device that is not ready, before anything is mapped.
        if (jobinfo == null || !isReadyDevice()) {
            return false;
        }

        // プリントジョブのプロパティを内部処理用の印刷設定クラスにマッピング
        PrintSettings settings = new PrintSettings();

        // This mapping must stay identical to the one in MSG_PRINT, so that a job
        // accepted here is printed with the same settings.
        settings.papersize = OptionMapper.unmapPaperSize(jobinfo.getPrintConfiguration(Configuration.PaperSize));
        settings.mediatype = OptionMapper.unmapMediaType(jobinfo.getPrintConfiguration(Configuration.MediaType));
        settings.colorMode = OptionMapper.unmapColorMode(jobinfo.getPrintConfiguration(Configuration.ColorMode));
        settings.borderlessPrint = OptionMapper.unmapBorderType(jobinfo.getPrintConfiguration(Configuration.Borderless));
        settings.duplexPrint = OptionMapper.unmapDuplexMode(jobinfo.getPrintConfiguration(Configuration.Duplex));
        settings.copies = jobinfo.getPrintConfiguration(Configuration.Copies);

        // Fewer than one copy is rejected. Paper size and
        // media type must be non-negative and not the 0xFFFF list terminator before the capability
        // checks use them.
        PrinterCapabilities pcaps = printerInfo;

        // 値を検査
        if (settings.copies <= 0) {
            return false;
        }

        if (settings.papersize < 0 || settings.papersize == 0xFFFF) {
            return false;
        }

        if (settings.mediatype < 0 || settings.mediatype == 0xFFFF) {
            return false;
        }

        // The capability checks run in the order border, colour mode, duplex, and the first
        // failure returns false. Each check receives internal, unmapped values.
        if (!pcaps.isBorderSupported(settings.papersize, settings.mediatype, settings.borderlessPrint)) {
            return false;
        }

        if (!pcaps.isColorModeSupported(settings.mediatype, settings.colorMode)) {
            return false;
        }

        if (!pcaps.isDuplexSupported(settings.papersize, settings.mediatype, settings.duplexPrint)) {
            return false;
        }

        // True only when copies, paper size and media type pass the range checks and all three
        // capability checks accept the combination.
        return true;
    }

    /**
     * 非同期印刷処理メソッド
     *
     * デバイスの印刷ジョブとスレッドを生成し処理を開始します. このデバイスがBusy状態の場合は, 印刷ジョブの受付を行いません.
     *
     * @param jobinfo  設定のPrintJobを指定します.
     * @param callback 印刷ジョブのステータス変化を通知するコールバックを指定します.
     * @return 印刷ジョブを受け付けたか否かを返します.
     */
    @Override
    public final boolean print(CanonPrintJob jobinfo,
                         CanonPrintCallback callback) {
        StatusHandler handler;

        // 入力値をチェック
        if (!isReadyDevice() || jobinfo == null || jobinfo.isFinished() || jobinfo.canceled) {
            // デバイス準備完了状態でないか, 印刷ジョブのステージが終了状態で次を実行する
            // 無効なプリントジョブが渡された
            return false;
        }

        if (jobinfo.printFile == null) {
            // 変換済みの出力データを格納していない場合
            return false;
        }

        if (!tryAcquire()) {
            // 実行中のジョブがある
            return false;
        }

        // callbackメンバ変数にコールバックオブジェクトの参照を設定
        this.callback = callback;

        // Only once the device is ours are the session and callback replaced, so a refused call
        // leaves the running job's session and callback in place.
        printSession = new PrintJob(context);

        // The handler holds the new session and callback only weakly. Posting MSG_PREPARE with the
        // job starts the chain, and print() returns true before any rendering begins.
        handler = new StatusHandler(context, Looper.getMainLooper(), this, printSession, this.callback);

        // メッセージ送信: 印刷動作に入る
        handler.sendMessage(handler.obtainMessage(StatusHandler.MSG_PREPARE, 0, 0, jobinfo));

        return true;
    }

    /**
     * Handles both status queries and the steps of a print job on the looper it is given; each
     * caller shown passes the main looper. Context, device, session and callback are held through
     * WeakReferences, so the handler and its queued messages do not keep them reachable.
     */
    static final class StatusHandler extends Handler {
        /**
         * The three timer codes drive periodic status reports and MSG_GET_STATUS runs a one-shot
         * query. MSG_PREPARE, MSG_PRINT and MSG_PRINT_DONE are the job steps, and only
         * MSG_PRINT_DONE releases the device's busy flag.
         */
        public static final int MSG_START_STATUS_TIMER = 0x01;
        public static final int MSG_STOP_STATUS_TIMER = 0x02;
        public static final int MSG_GET_STATUS = 0x03;
        public static final int MSG_STATUS_TIMER = 0x04;
        public static final int MSG_PREPARE = 0x05;
        public static final int MSG_PRINT = 0x06;
        public static final int MSG_PRINT_DONE = 0x07;

        final WeakReference<Context> contextRef;

        final WeakReference<CanonPrintDevice> deviceRef;

        final WeakReference<PrintJob> printJobRef;

        final WeakReference<CanonPrintCallback> callbackRef;

        final static String TAG = StatusHandler.class.getSimpleName();

        public StatusHandler(Context context, Looper looper, CanonPrintDevice device, PrintJob printJob,
                             CanonPrintCallback callback) {
            super(looper);

            contextRef = new WeakReference<>(context);
            deviceRef = new WeakReference<>(device);
            printJobRef = new WeakReference<>(printJob);
            callbackRef = new WeakReference<>(callback);
        }

        /**
         * Reports the state held by the print session rather than querying the printer. It returns
         * without calling back when the callback is null or the session has been collected.
         */
        final void reportStatus(CanonStatusCallback callback) {
            DeviceStatus status;
            String msg;

            if (callback == null) {
                return;
            }

            PrintJob printJob = printJobRef.get();

            if (printJob == null) {
                return;
            }

            int statusCode = printJob.getStatus();
            int errorCode = printJob.getErrorCode();
            msg = printJob.getStatusText();

            // A null status text becomes an empty string, so every reported CanonPrinterStatus
            // carries a non-null message.
            if(msg == null) {
                msg = "";
            }

            // These are PrintJob status codes. They differ from the DeviceInfo codes in
            // notifyStatus, where 3 means Canceled and 4 or 5 carry an error code, so the two
            // switches must not be merged.
            switch (statusCode) {
                // Session codes 1 and 3 both report Idle. Example: code 6 with error code 2 goes
                // to the inner switch and reports PaperEmpty.
                case 1:
                case 3:
                    status = DeviceStatus.Idle;

                    callback.onGotStatus(new CanonPrinterStatus(status, msg)); // Idle
                    break;

                case 2:
                    status = DeviceStatus.Printing;

                    callback.onGotStatus(new CanonPrinterStatus(status, msg)); // Printing
                    return;

                case 4:
                case 5:
                    status = DeviceStatus.Canceled;

                    callback.onGotStatus(new CanonPrinterStatus(status, msg)); // Canceled
                    return;

                case 6:
                case 7:
                    // For session codes 6 and 7, the error code chooses the status. Any error code
                    // outside 1 to 8 breaks out of the switch and reports Unknown.
                    switch (errorCode) {
                        case 1:
                            status = DeviceStatus.Busy;

                            callback.onGotStatus(new CanonPrinterStatus(status, msg));
                            return;

                        case 2:
                            status = DeviceStatus.PaperEmpty;

                            callback.onGotStatus(new CanonPrinterStatus(status, msg));
                            return;

                        case 3:
                            status = DeviceStatus.PaperJammed;

                            callback.onGotStatus(new CanonPrinterStatus(status, msg));

                            // A jam is the only error after which the session is also cancelled,
                            // and the cancel comes after the callback has been notified.
                            if (printJobRef.get() != null) {
                                printJobRef.get().cancel();
                            }
                            return;

                        case 4:
                            status = DeviceStatus.CoverOpened;

                            callback.onGotStatus(new CanonPrinterStatus(status, msg));
                            return;

                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            status = DeviceStatus.GeneralError;

                            callback.onGotStatus(new CanonPrinterStatus(status, msg));
                            return;

                        default:
                            break;
                    }
                    // 発生した可能性のある未定義のエラーを確認
                    status = DeviceStatus.Unknown;

                    callback.onGotStatus(new CanonPrinterStatus(status, msg));
                    return;

                // Any other session code, such as 0, reports Unknown.
                default:
                    status = DeviceStatus.Unknown;

                    callback.onGotStatus(new CanonPrinterStatus(status, msg)); // Unknown
                    break;
            }
        }

        /**
         * プリンタから取得したステータス情報をデバイスの状態に変換して通知します.
         */
        static void notifyStatus(DeviceInfo info, CanonStatusCallback callback) {
            // Translates a DeviceInfo from a printer query, not the session state. Unlike
            // reportStatus, a null info still produces a callback, with Unknown and an empty
            // message.
            if (callback == null) {
                return;
            }

            String msg = "";
            CanonPrinterStatus result;

            if (info == null) {
                result = new CanonPrinterStatus(DeviceStatus.Unknown, "");
            } else {
                // DeviceInfo carries the status as deviceType, the error code as deviceStatus and
                // the support code as deviceName.
                int statusCode = info.deviceType;
                int errorCode = info.deviceStatus;

                if (info.deviceName != null) {
                    msg = info.deviceName;
                }

                new StringBuilder("status = ").append(statusCode).append(", error = ").append(errorCode).append(", support code = ")
                        .append(msg);

                // Example: deviceType 4 with deviceStatus 3 yields PaperJammed, with deviceName as
                // the message. Nothing is cancelled here.
                switch (statusCode) {
                    case 1:
                        result = new CanonPrinterStatus(DeviceStatus.Idle, msg);
                        break;

                    case 2:
                        result = new CanonPrinterStatus(DeviceStatus.Printing, msg);
                        break;

                    case 3:
                        result = new CanonPrinterStatus(DeviceStatus.Canceled, msg);
                        break;

                    case 4:
                    case 5:
                        switch (errorCode) {
                            case 1:
                                result = new CanonPrinterStatus(DeviceStatus.Busy, msg);
                                break;

                            case 2:
                                result = new CanonPrinterStatus(DeviceStatus.PaperEmpty, msg);
                                break;

                            case 3:
                                result = new CanonPrinterStatus(DeviceStatus.PaperJammed, msg);
                                break;

                            case 4:
                                result = new CanonPrinterStatus(DeviceStatus.CoverOpened, msg);
                                break;

                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                result = new CanonPrinterStatus(DeviceStatus.GeneralError, msg);
                                break;

                            default:
                                result = new CanonPrinterStatus(DeviceStatus.Unknown, msg);
                                break;
                        }
                        break;

                    default:
                        result = new CanonPrinterStatus(DeviceStatus.Unknown, msg);
                        break;
                }
            }

            // Every call with a non-null callback ends in exactly one onGotStatus.
            callback.onGotStatus(result);
        }

        /**
         * メッセージ処理メソッド.
         *
         */
        @Override
        public final void handleMessage(Message msg) {
            // All cases run on this handler's looper thread. Most cases first remove queued copies
            // of their own message type, so duplicates waiting behind the current one are dropped.
            switch (msg.what) {
                case MSG_STOP_STATUS_TIMER:
                    // 状態の定期取得を停止
                    removeMessages(MSG_GET_STATUS);
                    removeMessages(MSG_STATUS_TIMER);
                    removeMessages(MSG_START_STATUS_TIMER);
                    break;

                case MSG_STATUS_TIMER:
                    // Pending copies are removed first so only one timer message is ever queued.
                    // The message re-arms itself every 3000 ms with the same callback until
                    // MSG_STOP_STATUS_TIMER removes it.
                    removeMessages(MSG_STATUS_TIMER);

                    // The same callback object is carried forward into each re-armed timer
                    // message.
                    CanonStatusCallback cb = (CanonStatusCallback) msg.obj;

                    reportStatus(cb);

                    // 3秒後に再度状態を通知
                    sendMessageDelayed(obtainMessage(MSG_STATUS_TIMER,
                            0, 0, cb), 3000);
                    break;

                case MSG_GET_STATUS:
                    // Any pending queries on this handler are discarded, and their callbacks never
                    // get a reply.
                    removeMessages(MSG_GET_STATUS);

                    CanonStatusCallback callback = (CanonStatusCallback) msg.obj;

                    // The query runs on a separate thread, not on this looper, and its result
                    // reaches the callback from there.
                    StatusQueryThread request = new StatusQueryThread(this, callback);

                    // ステータス要求スレッドを開始
                    request.start();
                    break;

                case MSG_START_STATUS_TIMER:
                    // Only starts the periodic report at once; the 3-second cadence comes from
                    // MSG_STATUS_TIMER.
                    removeMessages(MSG_START_STATUS_TIMER);

                    // 状態の定期取得を開始
                    sendMessage(
                            obtainMessage(MSG_STATUS_TIMER, 0, 0, (CanonStatusCallback) msg.obj));
                    break;

                case MSG_PRINT:
                    removeMessages(MSG_PRINT);

                    CanonPrintJob jobinfo = (CanonPrintJob) msg.obj;

                    // The job points at its device while it prints; MSG_PRINT_DONE sets this back
                    // to null.
                    jobinfo.device = deviceRef.get();

                    jobinfo.status = CanonPrintJob.PrintJobStatus.Printing;

                    // 印刷状態でコールバックを呼び出す
                    if (callbackRef.get() != null) {
                        callbackRef.get().onChangedJobStatus(jobinfo);
                    }

                    // プリントジョブのプロパティを内部処理用の印刷設定クラスにマッピング
                    PrintSettings settings = new PrintSettings();

                    // Applies the same five unmaps and copy count as isPrintableConfiguration.
                    settings.papersize = OptionMapper.unmapPaperSize(
                            jobinfo.getPrintConfiguration(Configuration.PaperSize));

                    settings.mediatype = OptionMapper.unmapMediaType(
                            jobinfo.getPrintConfiguration(Configuration.MediaType));

                    settings.colorMode = OptionMapper.unmapColorMode(
                            jobinfo.getPrintConfiguration(Configuration.ColorMode));

                    settings.borderlessPrint = OptionMapper.unmapBorderType(
                            jobinfo.getPrintConfiguration(Configuration.Borderless));

                    settings.duplexPrint = OptionMapper.unmapDuplexMode(
                            jobinfo.getPrintConfiguration(Configuration.Duplex));

                    settings.copies = jobinfo.getPrintConfiguration(Configuration.Copies);

                    // Either reference may already be cleared. The callback is passed as it
                    // stands, possibly null, while the capabilities are read through deviceRef.
                    CanonPrintCallback callbackobj = callbackRef.get();
                    PrinterCapabilities pcaps = deviceRef.get().printerInfo;

                    PrintJobThread printThread;
                    // The print thread receives this handler, the job, the internal settings and
                    // the capability snapshot read just above.
                    printThread = new PrintJobThread(this, callbackobj, jobinfo, settings, pcaps);

                    printThread.start();
                    break;

                case MSG_PREPARE:
                    removeMessages(MSG_PREPARE);

                    CanonPrintJob cpi = (CanonPrintJob) msg.obj;

                    // Progress is 0.05 while preparing and is set to 1.0 in MSG_PRINT_DONE.
                    cpi.jobProgress = 0.05F;

                    cpi.status = CanonPrintJob.PrintJobStatus.Preparing;

                    // 準備状態でコールバックを呼び出す
                    if (callbackRef.get() != null) {
                        callbackRef.get().onChangedJobStatus(cpi);
                    }

                    // Reads the public paper size and border values and passes them unmapped to
                    // getPrintSize.
                    int papersize = cpi.getPrintConfiguration(Configuration.PaperSize);

                    int borderless = cpi.getPrintConfiguration(Configuration.Borderless);

                    Point outsize = deviceRef.get().getPrintSize(papersize, borderless);

                    // The target is one pixel smaller on each side and then forced to portrait.
                    // Example: outsize 4961 x 3508 gives 4960 x 3507, then width 3507 and height
                    // 4960. Equal sides are left as they are.
                    Point target = new Point((outsize.x - 1), (outsize.y - 1));

                    int width = target.x, height = target.y;

                    if (width > height) {
                        width = height;
                        height = target.x;
                    }

                    // The render thread gets this handler and the portrait dimensions computed
                    // above.
                    PrintRenderThread render = new PrintRenderThread(this, cpi, width, height);

                    // スレッド開始
                    render.start();
                    break;

                case MSG_PRINT_DONE:
                    removeMessages(MSG_PRINT_DONE);

                    CanonPrintJob cp = (CanonPrintJob) msg.obj;

                    // Progress is set to 1.0 on every completion path that reaches this message.
                    cp.jobProgress = 1.0F;

                    try {
                        // Files are deleted only for the final page. Any exception while deleting,
                        // including a failed cast of an element to File, is swallowed, so the job
                        // still completes and busy is still cleared.
                        if (cp.finalPage) {
                            for (File file : (ArrayList<File>) cp.files) {
                                file.delete();
                            }
                        }
                    } catch (Exception e) {
                        // nothing to do
                    }

                    // The job is detached from the device before the final status callback.
                    cp.device = null;

                    // ジョブの終了をコールバックで通知する
                    if (callbackRef.get() != null) {
                        callbackRef.get().onChangedJobStatus(cp);
                    }

                    // busy is cleared last, after the callback, so a print() call made from inside
                    // that callback is still refused.
                    CanonPrintDevice device = deviceRef.get();

                    synchronized (device.lock) {
                        device.busy = false;
                    }
                    break;

                default:
                    // nothing to do
                    break;
            }
        }
    }
}
