package jp.co.fenrovex.android.print.ij.sdk;

/**
 * Receives the result of a control command such as PowerOff.
 */
public interface CanonControlCallback {
    void onProcessedControlCommand(CanonPrintDeviceBase.ControlCommand command, CanonPrintDeviceBase.ControlResult result);
}
