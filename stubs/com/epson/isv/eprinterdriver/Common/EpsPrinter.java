// Stand-in for the Epson ISV ePrinter driver SDK's EpsPrinter (vendor library, not available):
// a printer found by EPrintManager.findPrinter.
package com.epson.isv.eprinterdriver.Common;

public class EpsPrinter {
    private final String name;
    private final String location;
    private final String address;

    public EpsPrinter(String name, String location, String address) {
        this.name = name;
        this.location = location;
        this.address = address;
    }

    public String getPrinterName() {
        return name;
    }

    /** "USB" for a printer on the USB port, the network address otherwise. */
    public String getLocation() {
        return location;
    }

    /** host:port of the stand-in printer that takes this printer's pages. */
    public String getAddress() {
        return address;
    }
}
