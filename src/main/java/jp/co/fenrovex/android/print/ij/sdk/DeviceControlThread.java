/*
 * Carries out one control command for a print device on a worker thread and reports the outcome
 * through the callback. Only PowerOff does anything: it builds printer commands from the device's
 * IP address and transport mode, opens a transport with a timeout, sends power-off, closes the
 * transport and reports Succeeded or Failed.
 */
package jp.co.fenrovex.android.print.ij.sdk;

import android.os.Looper;

import jp.co.fenrovex.bsd.ad.sdk.core.cache.PrinterCapabilities;
import jp.co.fenrovex.bsd.ad.sdk.core.cache.PrinterCommands;
import jp.co.fenrovex.bsd.ad.sdk.core.network.Transport;

/**
 * This class handles device control commands
 *
 */
class DeviceControlThread extends Thread {

    final CanonPrintDeviceBase device;
    final CanonPrintDeviceBase.ControlCommand command;
    final CanonControlCallback callback;

    DeviceControlThread(CanonPrintDeviceBase device, CanonPrintDeviceBase.ControlCommand command,
            CanonControlCallback cb) {
        this.device = device;
        this.command = command;
        this.callback = cb;
    }

    @Override
    public void run() {
        // Any other command returns at once and the callback is never called.
        if (command == CanonPrintDeviceBase.ControlCommand.PowerOff) {
            PrinterCapabilities info = device.printerInfo;
            // A started thread has no looper, so myLooper is null and the check passes; it throws
            // only when run is invoked directly on the main thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException("This method must not be called on the main thread");
            }
            PrinterCommands commands = new PrinterCommands(info.ipAddress, info.transportMode);
            Transport transport = commands.createTransport();
            int power;
            // A transport that does not open becomes -1. Only a power-off result of 0 reports
            // Succeeded, and every other value reports Failed.
            if (PrinterCommands.openWithTimeout(transport, commands.ipAddress) == 0) {
                power = PrinterCommands.powerOff(transport);
                transport.close();
            } else {
                power = -1;
            }
            if (power == 0) {
                // succeeded power down
                callback.onProcessedControlCommand(command,
                        CanonPrintDeviceBase.ControlResult.Succeeded);
                return;
            }
            // generic failure of power down
            callback.onProcessedControlCommand(command,
                    CanonPrintDeviceBase.ControlResult.Failed);
        }
    }
}
