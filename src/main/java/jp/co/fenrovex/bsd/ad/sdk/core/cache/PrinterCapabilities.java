package jp.co.fenrovex.bsd.ad.sdk.core.cache;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponseDevice;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSConfigurationResponseDevice;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSConfigurationResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSMediaInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPaperSizeInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintSettingsInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.error.IntervalTimer;
import jp.co.fenrovex.bsd.ad.sdk.core.error.Log2;
import jp.co.fenrovex.bsd.ad.sdk.core.error.NetworkUtils;
import jp.co.fenrovex.bsd.ad.sdk.core.network.BjnpClient;
import jp.co.fenrovex.bsd.ad.sdk.core.network.CHMPSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.Transport;
import jp.co.fenrovex.bsd.ad.sdk.core.search.SearchResult;

/**
 * Holds printer capabilities and configuration read from a printer.
 */

public final class PrinterCapabilities extends SearchResult {

    // program printer capabilities
    private boolean printCapabilityLoaded;
    public String printCapabilityXml;
    public CLSSCapabilityResponsePrint printCapability;

    // program printer configuration
    private boolean printConfigurationLoaded;
    private String printConfigurationXml;
    private CLSSConfigurationResponsePrint printConfiguration;

    // device capabilities
    private boolean deviceCapabilityLoaded;
    private String deviceCapabilityXml;
    public CLSSCapabilityResponseDevice deviceCapability;

    // device configuration
    private boolean deviceConfigurationLoaded;
    private String deviceConfigurationXml;
    private CLSSConfigurationResponseDevice deviceConfiguration;

    private int selectedIndex;

    public int searchType;

    public String deviceAddress;

    // transport type used when refreshing
    public int transportMode;

    public int lastSize;
    public int lastMedia;
    public int jpegMode;

    // settings built from the printer configuration, and fallback settings
    public PrintSettings printSettings;
    private PrintSettings fallbackSettings;

    // device response used to look up the PDR value
    public String deviceResponse;

    /**
     * Every -1 marks a value not yet known. Set transportMode to 0 or 2 before calling refresh(),
     * because ResponseSet rejects any other value with IllegalArgumentException.
     */
    public PrinterCapabilities() {

        // initialize members to empty values
        selectedIndex = -1;

        // initialize extended members
        searchType = -1;
        transportMode = -1;
        lastSize = -1;
        lastMedia = -1;
        jpegMode = -1;

        // initialize print settings object
        printSettings = new PrintSettings();
        fallbackSettings = new PrintSettings();

        transportType = 1;
    }

    /**
     * Returns the position of the first sizeinfo entry with this ID, or throws when none matches.
     * printCapability and its sizeinfo array must be non-null.
     */
    private int findPaperSizeIndex(int papersizeId) throws Exception {

        // locate paper size entry in data
        int index = 0;
        while (index < printCapability.sizeinfo.length) {
            if (printCapability.sizeinfo[index].papersizeID == papersizeId) {
                break;
            }
            index++;
        }

        // check if not found
        if (index == printCapability.sizeinfo.length) {
            throw new Exception();
        }

        return index;
    }

    /**
     * Returns the position of the first mediainfo entry with this ID, or throws when none matches.
     * printCapability and its mediainfo array must be non-null.
     */
    private int findMediaIndex(int papertypeId) throws Exception {

        // locate paper type entry in data
        int index = 0;
        while (index < printCapability.mediainfo.length) {
            if (printCapability.mediainfo[index].papertypeID == papertypeId) {
                break;
            }
            index++;
        }

        // check if not found
        if (index == printCapability.mediainfo.length) {
            throw new Exception();
        }

        return index;
    }

    /**
     * Returns a color mode value, not an array position. It gives 1 when the media lists it, else
     * the media's first listed mode, else 65535 when the list is empty. For example {3, 1} gives 1
     * and {3, 2} gives 3. It throws for an unknown media type.
     */
    private int findColorMode(int papertypeId) throws Exception {

        // first, validate states
        if ((printCapability == null) ||
                (printCapability.mediainfo == null) ||
                (papertypeId < 0)) {
            throw new Exception();
        }

        // locate paper type entry into data
        int index = findMediaIndex(papertypeId);

        // extract color mode array length info
        if ((printCapability.mediainfo[index].colormodeID == null) ||
                (printCapability.mediainfo[index].colormodeID.length == 0)) {
            return 65535;
        }

        // prefer color mode 1 when the media supports it
        for (int i = 0; i < printCapability.mediainfo[index].colormodeID.length; i++) {
            if (printCapability.mediainfo[index].colormodeID[i] == 1) {
                return 1;
            }
        }

        // if not, return first item from array
        return printCapability.mediainfo[index].colormodeID[0];
    }

    /**
     * Fills printSettings when printerValues is true, otherwise fallbackSettings, from the loaded
     * print configuration and capabilities. Returns -1 only when that data is missing or empty. A
     * failed border, color or duplex check is caught, and the method still returns 0 with those
     * three fields set to 65535.
     */
    private int buildSettings(boolean printerValues) {

        // first check for capabilities and configuration
        // or other required data being loaded at this point
        CLSSPrintSettingsInfo config = printConfiguration;
        CLSSCapabilityResponsePrint caps = printCapability;
        if ((config == null) || (caps == null) ||
                (caps.sizeinfo == null) || (caps.mediainfo == null) ||
                (caps.sizeinfo.length == 0) || (caps.mediainfo.length == 0)) {
            return -1;
        }

        // select values tree according to settings type
        PrintSettings values;
        if (printerValues) {
            values = printSettings;
        } else {
            values = fallbackSettings;
        }

        // get possible printer values
        values.papersize = config.papersize;
        values.mediatype = config.mediatype;
        values.borderlessPrint = config.borderlessprint;
        values.colorMode = config.colormode;
        values.duplexPrint = config.duplexprint;
        // Quality and media source are not taken from the configuration; both are set to 1.
        values.quality = 1;
        values.mediaSource = 1;

        // when forced fallback specified, override values unconditionally
        if (!printerValues) {

            // The fallback ignores the configured paper size and media type. PDR comes from the
            // device capability, and from the raw device response only when that is empty or not
            // loaded. PDR 3, 9 or B gives paper size 1; anything else, including no PDR at all,
            // gives 4. Media type is always 1.
            String pdr = (deviceCapability != null) ? deviceCapability.pdrID : null;
            if ((pdr == null) || "".equals(pdr)) {

                // query this info from device response
                // only when the capability has no PDR value
                if (deviceResponse != null) {
                    pdr = NetworkUtils.getParamValue(deviceResponse, "PDR");
                }
            }

            // choose paper size by PDR value
            boolean supported = ((pdr != null) && (pdr.equals("3") || pdr.equals("9") || pdr.equals("B")));

            // set paper size and media type
            values.papersize = (supported)
                    ? 1
                    : 4;
            values.mediatype = 1;
        }

        // 65535 in either field replaces both fields. Paper size 65535 with media type 7 becomes
        // the IDs of sizeinfo[0] and mediainfo[0] together, so the pair always comes from the
        // capability lists.
        boolean missingPaper = (values.papersize == 65535);
        boolean missingMedia = (values.mediatype == 65535);

        // ignore just values and take defaults for missing ones
        if (missingPaper ||
                missingMedia) {
            values.papersize = caps.sizeinfo[0].papersizeID;
            values.mediatype = caps.mediainfo[0].papertypeID;
        }

        // Each check below runs only when its field is defined. The first exception skips the
        // remaining checks, and the catch resets all three fields, including ones already
        // resolved.
        try {

            // check borderless printing mode
            if (values.borderlessPrint != 65535) {

                // printer values prefer borderless (2), fallback prefers border (1)
                int papersize = values.papersize;
                int papertype = values.mediatype;
                int desire =
                        (printerValues)
                                ? 2
                                : 1;

                // first check capabilities we have
                if ((caps == null) ||
                        (caps.sizeinfo == null) ||
                        (caps.mediainfo == null) ||
                        (papersize < 0) || (papertype < 0)) {
                    throw new Exception();
                }

                // interpret now cached indices
                int psize = findPaperSizeIndex(papersize);
                // Both lookups throw when the chosen size or media type is absent from the
                // capabilities, which ends in the conservative values.
                int media = findMediaIndex(papertype);

                // check capabilities for now desired mode
                if (desire == 2) {
                    // A mode counts as supported only when the size has a nonzero length and width
                    // for it and the media flags it available. When neither mode passes, the
                    // exception leaves the border mode undefined.
                    if ((caps.sizeinfo[psize].borderlessprintLength == 0) ||
                            (caps.sizeinfo[psize].borderlessprintWidth == 0) ||
                            (!caps.mediainfo[media].borderlessprintAvailable)) {

                        // not supported borderless
                        // select otherwise if supported
                        if ((caps.sizeinfo[psize].borderprintLength == 0) ||
                                (caps.sizeinfo[psize].borderprintWidth == 0) ||
                                (!caps.mediainfo[media].borderprintAvailable)) {
                            throw new Exception();
                        } else {
                            desire = 1;
                        }
                    }
                } else {
                    if ((caps.sizeinfo[psize].borderprintLength == 0) ||
                            (caps.sizeinfo[psize].borderprintWidth == 0) ||
                            (!caps.mediainfo[media].borderprintAvailable)) {

                        // not supported border
                        // select otherwise if supported
                        if ((caps.sizeinfo[psize].borderlessprintLength == 0) ||
                                (caps.sizeinfo[psize].borderlessprintWidth == 0) ||
                                (!caps.mediainfo[media].borderlessprintAvailable)) {
                            throw new Exception();
                        } else {
                            desire = 2;
                        }
                    }
                }

                values.borderlessPrint = desire;
            }

            // check color mode
            if (values.colorMode != 65535) {

                // take first possible color mode for taken paper type
                int papertype = values.mediatype;
                int colorMode = findColorMode(papertype);

                // This stores the color mode value itself, which is 65535 when the media lists no
                // modes.
                values.colorMode = colorMode;
            }

            // check duplex
            if (values.duplexPrint != 65535) {

                int papersize = values.papersize;
                int papertype = values.mediatype;

                // first check capabilities we have
                if ((caps == null) ||
                        (caps.sizeinfo == null) ||
                        (caps.mediainfo == null) ||
                        (papersize < 0) || (papertype < 0)) {
                    throw new Exception();
                }

                // Any defined duplex setting becomes 1; duplex support of the size or media is not
                // consulted here.
                values.duplexPrint = 1;
            }

            // error occurred, set conservative values
        } catch (Exception e) {
            Log2.log(e.toString());
            values.borderlessPrint = 65535;
            values.colorMode = 65535;
            values.duplexPrint = 65535;
        }

        return 0;
    }

    /**
     * Keeps the latest XML text but parses only until one parse succeeds. Later calls replace the
     * text, not the parsed object. A parse failure leaves the loaded flag false, so
     * computeMissingFlags still reports the response as missing.
     */
    private int loadPrintCapability(String xml) {
        if ((xml == null)) {
            return -1;
        }

        // store XML but don't load again if such one already loaded
        printCapabilityXml = xml;
        if (!printCapabilityLoaded) {
            try {
                printCapability = new CLSSCapabilityResponsePrint(xml);
                printCapabilityLoaded = true;
            } catch (CLSS_Exception e) {
                return -1;
            }
        }

        return 0;
    }

    /**
     * Same rules as loadPrintCapability: the text is always replaced, and the object is parsed
     * only until the first success.
     */
    private int loadPrintConfiguration(String xml) {
        if ((xml == null)) {
            return -1;
        }

        // store XML but don't load again if such one already loaded
        printConfigurationXml = xml;
        if (!printConfigurationLoaded) {

            // try to load print configuration
            try {
                printConfiguration = new CLSSConfigurationResponsePrint(xml);
                printConfigurationLoaded = true;
            } catch (CLSS_Exception e) {
                return -1;
            }
        }

        return 0;
    }

    /**
     * Same rules as loadPrintCapability: the text is always replaced, and the object is parsed
     * only until the first success.
     */
    private int loadDeviceCapability(String xml) {
        if ((xml == null)) {
            return -1;
        }

        // store XML but don't load again if such one already loaded
        deviceCapabilityXml = xml;
        if (!deviceCapabilityLoaded) {
            try {
                deviceCapability = new CLSSCapabilityResponseDevice(xml);
                deviceCapabilityLoaded = true;
            } catch (CLSS_Exception e) {
                return -1;
            }
        }

        return 0;
    }

    /**
     * Same rules as loadPrintCapability: the text is always replaced, and the object is parsed
     * only until the first success.
     */
    private int loadDeviceConfiguration(String xml) {
        if ((xml == null)) {
            return -1;
        }

        // store XML but don't load again if such one already loaded
        deviceConfigurationXml = xml;
        if (!deviceConfigurationLoaded) {

            // try to load device configuration
            try {
                deviceConfiguration = new CLSSConfigurationResponseDevice(xml);
                deviceConfigurationLoaded = true;
            } catch (CLSS_Exception e) {
                return -1;
            }
        }

        return 0;
    }

    /**
     * Each bit marks one response still needed: 2 print capability, 4 device capability, 8 print
     * configuration, 0x10 device configuration. The same values pick the request in
     * ResponseSet.fetchResponse and are what isResponseFor returns, so all three places must stay
     * in step.
     */
    private int computeMissingFlags() {

        // program printer capabilities need to be checked?
        int missingFlags = 0;
        if ((printCapabilityXml == null) || (!printCapabilityLoaded)) {
            missingFlags |= 2;
        }

        // device capabilities need to be checked?
        if ((deviceCapabilityXml == null) || (!deviceCapabilityLoaded)) {
            missingFlags |= 4;
        }

        // program printer configuration need to be checked?
        if ((printConfigurationXml == null) || (!printConfigurationLoaded)) {
            missingFlags |= 8;
        }

        // device configuration need to be checked?
        if ((deviceConfigurationXml == null) || (!deviceConfigurationLoaded)) {
            missingFlags |= 0x10;
        }

        return missingFlags;
    }

    /**
     * Fetches only the missing responses, then parses them. Returns 0 when everything is loaded.
     * Returns 1 as soon as a fetched response fails to parse, leaving later responses unparsed.
     * Returns -3 when something is still missing, for example with no host address or when the
     * transport never opened.
     */
    public final int refresh() {

        // where to load info from
        ResponseSet responses = new ResponseSet(this.transportMode);

        // flags field to update
        int missingFlags = computeMissingFlags();

        // nothing to load
        if (missingFlags == 0) {
            return 0;
        }

        // try to load capabilities and xml
        if ((super.ipAddress != null) &&
                (missingFlags != 0)) {

            // create new transport according to specified transport mode
            Transport transport;
            // Mode 2 uses CHMPSocket. Mode 0, the only other mode ResponseSet accepts, uses
            // BjnpClient.
            if (responses.transportType == 2) {
                transport = new CHMPSocket(0);
            } else {
                transport = new BjnpClient();
            }

            // retry opening until the timer elapses
            IntervalTimer timer = new IntervalTimer(6000);

            // Open is retried every 200 ms within a 6000 ms timer. result keeps the code of the
            // last attempt, so a nonzero value after the loop means every try failed.
            int result = 0;
            while (!timer.elapsedAndReset()) {

                // try to open communication with supplied address
                result = transport.open(super.ipAddress);

                // stop on successful open
                if (result == 0) {
                    break;
                }

                // sleep shortly
                NetworkUtils.sleepQuietly(200);
            }

            // if transport open was successful
            if (result == 0) {
                // A fetch returns null on a failed write or a timeout; that response then stays
                // missing and refresh ends with -3.
                if ((missingFlags & 2) > 0) {
                    // printCapability receives the print capability response, which
                    // loadPrintCapability parses below.
                    responses.printCapability = ResponseSet.fetchResponse(transport, 2);
                }

                if ((missingFlags & 4) > 0) {
                    responses.deviceCapability = ResponseSet.fetchResponse(transport, 4);
                }

                if ((missingFlags & 8) > 0) {
                    responses.printConfiguration = ResponseSet.fetchResponse(transport, 8);
                }

                if ((missingFlags & 0x10) > 0) {
                    responses.deviceConfiguration = ResponseSet.fetchResponse(transport, 16);
                }

                // release transport for next use
                transport.close();
            }
        }

        // null fields means read was not performed, which is ok
        // since in some cases not all are needed to complete
        if (responses.printCapability != null) {
            if (loadPrintCapability(responses.printCapability) < 0) {
                return 1;
            }
        }

        if (responses.deviceCapability != null) {
            if (loadDeviceCapability(responses.deviceCapability) < 0) {
                return 1;
            }
        }

        if (responses.printConfiguration != null) {
            if (loadPrintConfiguration(responses.printConfiguration) < 0) {
                return 1;
            }
        }

        if (responses.deviceConfiguration != null) {
            if (loadDeviceConfiguration(responses.deviceConfiguration) < 0) {
                return 1;
            }
        }

        // flags field to update
        missingFlags = computeMissingFlags();

        if (missingFlags == 0) {
            return 0;
        }

        return -3;
    }

    /**
     * True when the media type lists colorMode. A media type with no list accepts only 65535. An
     * unknown media type or unloaded capabilities give false.
     */
    public final boolean isColorModeSupported(int papertypeId, int colorMode) {

        // check object state from which we run
        if ((printCapability == null) ||
                (printCapability.mediainfo == null) ||
                (papertypeId < 0)) {
            return false;
        }

        int mediaIndex;
        try {
            mediaIndex = findMediaIndex(papertypeId);
        } catch (Exception e) {
            return false;
        }

        // extract color mode array length info
        if ((printCapability.mediainfo[mediaIndex].colormodeID == null) ||
                (printCapability.mediainfo[mediaIndex].colormodeID.length == 0)) {

            // but allow it when the color mode is undefined
            return (colorMode == 65535);
        }

        // extract support array and check if supported by printer
        for (int index = 0; index < printCapability.mediainfo[mediaIndex].colormodeID.length; index++) {

            // return if found
            if (printCapability.mediainfo[mediaIndex].colormodeID[index] == colorMode) {
                return true;
            }
        }

        return false;
    }

    /**
     * papermode 2 asks for borderless and 1 for border. An unknown size or media type, unloaded
     * capabilities, or any other papermode gives false.
     */
    public final boolean isBorderSupported(int papersizeId, int papertypeId, int papermode) {

        // check object state from which we run
        if ((printCapability == null) ||
                (printCapability.sizeinfo == null) ||
                (printCapability.mediainfo == null) ||
                (papersizeId < 0) || (papertypeId < 0)) {
            return false;
        }

        int sizeIndex;
        int mediaIndex;
        try {
            sizeIndex = findPaperSizeIndex(papersizeId);
            mediaIndex = findMediaIndex(papertypeId);
        } catch (Exception e) {
            return false;
        }

        // check borderless capability
        boolean borderless =
                ((printCapability.sizeinfo[sizeIndex].borderlessprintLength != 0) &&
                        (printCapability.sizeinfo[sizeIndex].borderlessprintWidth != 0) &&
                        printCapability.mediainfo[mediaIndex].borderlessprintAvailable);

        // check border capability
        boolean border =
                ((printCapability.sizeinfo[sizeIndex].borderprintLength != 0) &&
                        (printCapability.sizeinfo[sizeIndex].borderprintWidth != 0) &&
                        printCapability.mediainfo[mediaIndex].borderprintAvailable);

        // undefined is allowed only when neither mode is supported
        if (papermode == 2) {
            return borderless;
        } else if (papermode == 1) {
            return border;
        } else if (papermode == 65535) {
            return (!borderless && !border);
        }

        return false;
    }

    /**
     * Builds printer settings first and fallback settings only when that succeeds. Returns -1 if
     * either build reports missing data.
     */
    public final int buildAllSettings() {
        int result = buildSettings(true);
        if (result == 0) {
            result = buildSettings(false);
            if (result == 0) {
                return 0;
            }
        }
        return -1;
    }

    /**
     * True when the media lists papermode. Modes 65535 and 1 need only that. Any other mode also
     * needs a nonzero duplex length and width for the paper size. A media with no list accepts
     * only 65535.
     */
    public final boolean isDuplexSupported(int papersizeId, int papertypeId, int papermode) {

        // check object state from which we run
        if ((printCapability == null) ||
                (printCapability.sizeinfo == null) ||
                (printCapability.mediainfo == null) ||
                (papersizeId < 0) || (papertypeId < 0)) {
            return false;
        }

        int sizeIndex;
        int mediaIndex;
        try {
            sizeIndex = findPaperSizeIndex(papersizeId);
            mediaIndex = findMediaIndex(papertypeId);
        } catch (Exception e) {
            return false;
        }

        // check for set not defined
        if ((printCapability.mediainfo[mediaIndex].duplexID == null) ||
                (printCapability.mediainfo[mediaIndex].duplexID.length == 0)) {

            // but allow it when the duplex mode is undefined
            return (papermode == 65535);
        }

        // loop through array
        for (int index = 0; index < printCapability.mediainfo[mediaIndex].duplexID.length; index++) {

            // check for match with defined
            if (printCapability.mediainfo[mediaIndex].duplexID[index] == papermode) {

                // undefined mode or mode 1 need no further check
                if ((papermode == 65535) ||
                        (papermode == 1)) {
                    return true;
                }

                // otherwise the paper size must support duplex printing
                else {
                    if ((printCapability.sizeinfo[sizeIndex].duplexprintLength != 0) &&
                            (printCapability.sizeinfo[sizeIndex].duplexprintWidth != 0)) {

                        // combination of both tested, we have it
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Sorted ascending with duplicate IDs kept. Returns null instead of an empty list, and null
     * when capabilities are not loaded.
     */
    @Nullable
    public final List getPaperSizes() {

        // check object state from which we run
        if (printCapability == null) {
            return null;
        }

        // collect paper sizes into list
        List sizes = new ArrayList<Integer>();
        for (CLSSPaperSizeInfo size : printCapability.sizeinfo) {

            // add to list
            sizes.add(size.papersizeID);
        }

        // take in at least one
        if (sizes.size() == 0) {
            return null;
        }

        // sort list and return it
        Collections.sort(sizes);
        return sizes;
    }

    /**
     * Sorted ascending with duplicate IDs kept. Returns null instead of an empty list, and null
     * when capabilities are not loaded.
     */
    @Nullable
    public final List getMediaTypes() {

        // check object state from which we run
        if (printCapability == null) {
            return null;
        }

        // collect media types into list
        List stypes = new ArrayList<Integer>();
        for (CLSSMediaInfo type : printCapability.mediainfo) {

            // add to list
            stypes.add(type.papertypeID);
        }

        // take in at least one
        if (stypes.size() == 0) {
            return null;
        }

        // sort list and return it
        Collections.sort(stypes);
        return stypes;
    }

    /**
     * The result is at most [1, 2]: 1 when any media allows border printing, 2 when any allows
     * borderless. Returns null when no media allows either or capabilities are not loaded.
     */
    @Nullable
    public final List getBorderTypes() {

        // check object state from which we run
        if (printCapability == null) {
            return null;
        }

        // collect border modes into list
        List btypes = new ArrayList<Integer>();
        for (CLSSMediaInfo type : printCapability.mediainfo) {

            // check border used
            if (type.borderprintAvailable &&
                    !btypes.contains(1)) {

                // enable adding
                btypes.add(1);
            }

            // check whether borderless is used
            if (type.borderlessprintAvailable &&
                    !btypes.contains(2)) {

                // enable adding
                btypes.add(2);
            }
        }

        // take in at least one
        if (btypes.size() == 0) {
            return null;
        }

        // sort list and return it
        Collections.sort(btypes);
        return btypes;
    }

    /**
     * Union of every media's duplex modes, each once, sorted ascending. Each list is read only up
     * to its first 65535. Returns null when the union is empty.
     */
    @Nullable
    public final List getDuplexModes() {

        // check object state from which we run
        if (printCapability == null) {
            return null;
        }

        // collect duplex modes into list
        List utypes = new ArrayList<Integer>();
        for (CLSSMediaInfo type : printCapability.mediainfo) {

            // load next set of supported modes; a media without a list adds none
            if (type.duplexID == null) {
                continue;
            }
            for (int duplex : type.duplexID) {

                // check for end of valid mode array
                if (duplex == 65535) {
                    break;
                }

                // enable addition (only if's not in yet)
                if (!utypes.contains(duplex)) {
                    utypes.add(duplex);
                }
            }
        }

        // take in at least one
        if (utypes.size() == 0) {
            return null;
        }

        // sort list and return it
        Collections.sort(utypes);
        return utypes;
    }

}
