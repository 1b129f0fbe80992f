package nl.zalretor.atx;

import android.content.Intent;

import java.util.List;

import nl.zalretor.PrintActivity;

/**
 * The print commands one side of the bridge gives the other: AtxClient sends them, AtxServer
 * carries them out on the ATX.
 */
public interface PrinterInterface {
    void cancel();

    void connect(long instance);

    void onDestroy();

    void print();

    void processSettings(Intent intent);

    void selectPrinter(String printerName);

    void setPrintRange(List<Integer> range);

    void setPrinterType(PrintActivity.PrinterType type);

    void selectFile(String path);
}
