/*
 * Reads the printer's live status on a worker thread and passes the result to
 * StatusHandler.notifyStatus with the caller's callback. It opens a transport to the device's IP
 * address using the configured transport mode. An open result of 0 reads the status and closes the
 * transport. A result of -1 produces a fixed DeviceInfo, and any other result passes null.
 */
package jp.co.fenrovex.android.print.ij.sdk;

import android.os.Looper;

import jp.co.fenrovex.bsd.ad.sdk.core.cache.DeviceInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.cache.PrinterCapabilities;
import jp.co.fenrovex.bsd.ad.sdk.core.cache.PrinterCommands;
import jp.co.fenrovex.bsd.ad.sdk.core.network.Transport;

/**
 * プリンターの状態を別スレッドで取得する
 */
class StatusQueryThread extends Thread {
    final CanonPrintDevice.StatusHandler owner;
    final CanonStatusCallback callback;

    StatusQueryThread(CanonPrintDevice.StatusHandler target, CanonStatusCallback callback) {
        super();
        this.owner = target;
        this.callback = callback;
    }

    @Override
    public void run() {
        CanonPrintDevice device = owner.deviceRef.get();
        PrinterCapabilities info = device.printerInfo;

        // run normally executes on this worker thread, so this only throws when run is called
        // directly from the main thread. It runs after the device lookup.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("This method must not be called on the main thread");
        }

        PrinterCommands commands =
                new PrinterCommands(info.ipAddress, info.transportMode);

        DeviceInfo deviceInfo = null;
        Transport transport = commands.createTransport();
        int timeoutRes = PrinterCommands.openWithTimeout(transport, commands.ipAddress);
        switch(timeoutRes) {
            case 0:
                // The transport is closed only on this path, right after the single status read.
                deviceInfo = PrinterCommands.getStatus(transport);
                // 動的状態を取得したので、さっさと終了
                transport.close();
                break;
            case -1:
                deviceInfo = new DeviceInfo(4, 1);
                break;
            default:
                break;
        }

        CanonPrintDevice.StatusHandler.notifyStatus(deviceInfo, callback);
    }
}
