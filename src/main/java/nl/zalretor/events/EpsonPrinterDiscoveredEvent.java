/*
 * Immutable wrapper around one EpsPrinter reference, set in the constructor and returned unchanged
 * by its single getter.
 */
package nl.zalretor.events;

import com.epson.isv.eprinterdriver.Common.EpsPrinter;

public class EpsonPrinterDiscoveredEvent
{
    private final EpsPrinter m_printer;
    public EpsonPrinterDiscoveredEvent(EpsPrinter printer)
    {
        m_printer = printer;
    }

    public EpsPrinter getPrinter()
    {
        return m_printer;
    }
}
