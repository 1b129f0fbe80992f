/*
 * Parses a print capability XML document into public fields. They cover the raw, jpeg and jpegpage
 * formats, next-page and DVD options, date-time support, the job queue, host environment and
 * disc-label printing, plus arrays of paper-size and media entries. The parsing constructor calls
 * one Wrapper parser per value, and each parser parses the full text again through CLSSXml. The
 * size and media arrays get empty elements before their fill parsers run, because those parsers
 * write into existing elements. Any Exception resets the fields through init and surfaces as
 * CLSS_Exception.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSMediaInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPaperSizeInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.error.Log2;

public class CLSSCapabilityResponsePrint {

    private static final String PREF_CLSSCRP_DISC_LABEL_PRINT = "_clsscrp_disc_label_print";
    private static final String PREF_CLSSCRP_DVD_DEVICE_SIDE_GUIDE = "_clsscrp_dvd_device_side_guide";
    private static final String PREF_CLSSCRP_DVD_PRINT_PREPARATION = "_clsscrp_dvd_print_preparation";
    private static final String PREF_CLSSCRP_HOST_ENVIRONMENT = "_clsscrp_host_environment";
    private static final String PREF_CLSSCRP_JOB_QUEUE = "_clsscrp_dvd_job_queue";
    private static final String PREF_CLSSCRP_JPEG = "_clsscrp_jpeg";
    private static final String PREF_CLSSCRP_JPEG_PAGE = "_clsscrp_jpeg_page";
    private static final String PREF_CLSSCRP_MEDIA_INFO = "_clsscrp_media_info";
    private static final String PREF_CLSSCRP_NEXT_PAGE = "_clsscrp_next_page2";
    private static final String PREF_CLSSCRP_RAW = "_clsscrp_raw";
    private static final String PREF_CLSSCRP_SIZE_INFO = "_clsscrp_size_info";
    private static final String PREF_CLSSCRP_SUPPORT_DATE_TIME = "_clsscrp_support_date_time";

    public boolean job_queue = false;
    public int host_environment = 0;
    public CLSSPaperSizeInfo [] sizeinfo = null;
    public CLSSMediaInfo [] mediainfo = null;
    /**
     * 65535 is the value before parsing and after init, and the fallback the parser passes when
     * the document has no support_datetime.
     */
    public int support_datetime = 65535;
    public boolean jpeg = false;
    public boolean jpegpage = false;
    public boolean raw = false;
    public int nextpage = 0;
    public int dvd_print_preparation = 0;
    public int device_side_guide = 0;
    public boolean isDiscLabelPrint = false;

    public String xml = null;

    private String str_error = "load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";

    public void setPixels(int x, int y, int w, int h) {
    }

    /**
     * Writes into an existing element. If sizeinfo is unallocated or index is past its end, it
     * only logs, so it has an effect only after the constructor has sized the array.
     */
    public void setPaperSizeInfo(int index, int CodeID, int width, int length, int margin_top, int margin_bottom, int margin_left, int margin_right, int [] pqualityCodeID, int [] qualityCodeID, int [] pmediaTypeID ) {
        if (sizeinfo == null) {
            Log2.log("");
            return;
        } else if (sizeinfo.length<=index) {
            Log2.log("");
            return;
        }

        sizeinfo[index].set( CodeID, width, length, margin_top, margin_bottom, margin_left, margin_right, pqualityCodeID, qualityCodeID, pmediaTypeID );
    }

    /**
     * The same guards as setPaperSizeInfo, applied to mediainfo.
     */
    public void setMediaInfo(int index, int CodeID, boolean borderless, boolean roll, int [] pqualityCodeID, int [] qualityCodeID ) {
        if (mediainfo == null) {
            Log2.log("");
            return;
        } else if (mediainfo.length<=index) {
            Log2.log("");
            return;
        }

        mediainfo[index].set( CodeID, borderless, roll, pqualityCodeID, qualityCodeID );
    }

    public CLSSCapabilityResponsePrint( ) {
        super();
        init();
    }

    /**
     * For each array the order matters: count first, then allocation, then filling. Fields are not
     * rolled back one by one; on an Exception, init resets them all at once.
     */
    public CLSSCapabilityResponsePrint( String str_capabilityInfo ) throws CLSS_Exception {
        try {
            xml = str_capabilityInfo;
            jpeg = WrapperParseCapabilityResponsePrintFormatType( str_capabilityInfo, 2 );
            jpegpage = WrapperParseCapabilityResponsePrintFormatType( str_capabilityInfo, 3 );
            raw = WrapperParseCapabilityResponsePrintFormatType( str_capabilityInfo, 1 );
            nextpage = WrapperCLSSParseCapabilityResponsePrintNextPage(str_capabilityInfo, 2);
            // Zero paper sizes is an error, so the document must list at least one.
            int num = WrapperParseCapabilityResponsePrintPaperSizeNum( str_capabilityInfo );

            // parse paper info
            if (num <= 0) {
                Log2.log("");
                throw new Exception();
            } else {
                // Elements are created here because the fill parser assigns fields of sizeinfo[i]
                // directly.
                sizeinfo = new CLSSPaperSizeInfo[num];
                for (int i = 0; i < num; i++) {
                    sizeinfo[i] = new CLSSPaperSizeInfo();
                }
                // The count and the fill come from the same document, and the parser returns how
                // many entries it filled.
                int result = WrapperParseCapabilityResponsePrintPaperSize( str_capabilityInfo, num );

                if (result < 0) {
                    Log2.log( String.valueOf( result ) );
                    throw new Exception();
                }
            }

            // Media entries follow the same rule: at least one is required, then the array is
            // allocated, then filled.
            num = WrapperCLSSParseCapabilityResponsePrintMediaTypeNum( str_capabilityInfo );

            // parse media info
            if (num <= 0) {
                Log2.log("");
                throw new Exception();
            } else {
                mediainfo = new CLSSMediaInfo[num];
                for (int i = 0; i < num; i++) {
                    mediainfo[i] = new CLSSMediaInfo();
                }
                int result = WrapperCLSSParseCapabilityResponsePrintMediaType( str_capabilityInfo, num );

                if (result < 0) {
                    Log2.log( String.valueOf( result ) );
                    throw new Exception();
                }
            }
            // The int parsers from here on pass a fallback of 65535 or 0 to CLSSXml.intValue.
            support_datetime = WrapperCLSSParseCapabilityResponsePrintDateTime( str_capabilityInfo );
            dvd_print_preparation = WrapperCLSSParseCapabilityResponsePrintPrintPreparation(str_capabilityInfo, 2);
            device_side_guide = WrapperCLSSParseCapabilityResponsePrintDVDDeviceSideGuide(str_capabilityInfo, 2);
            job_queue = WrapperCLSSParseCapabilityResponsePrintJobQueue( str_capabilityInfo );
            host_environment = WrapperCLSSParseCapabilityResponsePrintHostEnvironment( str_capabilityInfo, 6 );
            isDiscLabelPrint = WrapperCLSSParseCapabilityResponsePrintIsDiscLabelPrint(str_capabilityInfo);

        } catch (Exception e) {
            init();
            throw new CLSS_Exception( e.toString() );
        } catch (UnsatisfiedLinkError e) {
            throw new CLSS_Exception( str_error );
        }
    }

    /**
     * Sets xml to null and puts the format, page, array, date-time, DVD, queue and host fields
     * back to their initial values.
     */
    private void init( ) {

        xml = null;
        jpeg = false;
        jpegpage = false;
        raw = false;
        nextpage = 0;
        sizeinfo = null;
        mediainfo = null;
        support_datetime = 65535;
        dvd_print_preparation = 0;
        device_side_guide = 0;
        job_queue = false;
        host_environment = 0;
    }

    // The parsers below read the document format that CLSSXml defines.

    /** option 1 raw, 2 jpeg, 3 jpegpage */
    public boolean WrapperParseCapabilityResponsePrintFormatType( String str_capabilityInfo, int option ) throws CLSS_Exception {
        // Slot 0 is left null so that option indexes the names directly; an option below 1 or
        // above 3 throws before any parsing.
        String[] names = { null, "raw", "jpeg", "jpegpage" };
        if (option < 1 || option >= names.length) {
            throw new CLSS_Exception( "format " + option );
        }
        return CLSSXml.booleanValue( CLSSXml.parse( str_capabilityInfo ), names[option] );
    }
    public int WrapperCLSSParseCapabilityResponsePrintDateTime( String str_capabilityInfo ) throws CLSS_Exception {
        return CLSSXml.intValue( CLSSXml.parse( str_capabilityInfo ), "support_datetime", 65535 );
    }
    public int WrapperCLSSParseCapabilityResponsePrintNextPage( String str_capabilityInfo, int option ) throws CLSS_Exception {
        return CLSSXml.intValue( CLSSXml.parse( str_capabilityInfo ), "nextpage", 0 );
    }
    public int WrapperCLSSParseCapabilityResponsePrintHostEnvironment( String str_capabilityInfo, int option ) throws CLSS_Exception {
        return CLSSXml.intValue( CLSSXml.parse( str_capabilityInfo ), "host_environment", 0 );
    }
    /** Fills the first count entries of mediainfo; returns how many it filled. */
    public int WrapperCLSSParseCapabilityResponsePrintMediaType( String str_capabilityInfo, int count ) throws CLSS_Exception {
        // Stops at whichever is smaller, count or the number of entries. Example: count 3 with 2
        // media entries fills mediainfo[0] and mediainfo[1] and returns 2.
        java.util.List<org.w3c.dom.Element> list = CLSSXml.entries( CLSSXml.parse( str_capabilityInfo ), CLSSXml.MEDIA );
        int i = 0;
        for (; i < count && i < list.size(); i++) {
            org.w3c.dom.Element entry = list.get( i );
            // Writes into the existing element, so mediainfo needs a non-null element at each
            // filled index.
            CLSSMediaInfo media = mediainfo[i];
            media.papertypeID = CLSSXml.intValue( entry, "papertypeID", 65535 );
            media.borderprintAvailable = CLSSXml.booleanValue( entry, "borderprintAvailable" );
            media.borderlessprintAvailable = CLSSXml.booleanValue( entry, "borderlessprintAvailable" );
            media.colormodeID = CLSSXml.intList( entry, "colormodeID" );
            media.duplexID = CLSSXml.intList( entry, "duplexID" );
        }
        return i;
    }
    public int WrapperCLSSParseCapabilityResponsePrintMediaTypeNum( String str_capabilityInfo ) throws CLSS_Exception {
        // Counts the same MEDIA entries the fill parser walks, so for one document the two agree.
        return CLSSXml.entries( CLSSXml.parse( str_capabilityInfo ), CLSSXml.MEDIA ).size();
    }
    /** Fills the first count entries of sizeinfo; returns how many it filled. */
    public int WrapperParseCapabilityResponsePrintPaperSize( String str_capabilityInfo, int count ) throws CLSS_Exception {
        // The same bounded walk as the media parser, over PAPER_SIZE entries into sizeinfo. An
        // absent dimension reads as 0 and an absent size id as 65535.
        java.util.List<org.w3c.dom.Element> list = CLSSXml.entries( CLSSXml.parse( str_capabilityInfo ), CLSSXml.PAPER_SIZE );
        int i = 0;
        for (; i < count && i < list.size(); i++) {
            org.w3c.dom.Element entry = list.get( i );
            CLSSPaperSizeInfo size = sizeinfo[i];
            size.papersizeID = CLSSXml.intValue( entry, "papersizeID", 65535 );
            size.borderprintWidth = CLSSXml.intValue( entry, "borderprintWidth", 0 );
            size.borderprintLength = CLSSXml.intValue( entry, "borderprintLength", 0 );
            size.borderlessprintWidth = CLSSXml.intValue( entry, "borderlessprintWidth", 0 );
            size.borderlessprintLength = CLSSXml.intValue( entry, "borderlessprintLength", 0 );
            size.duplexprintWidth = CLSSXml.intValue( entry, "duplexprintWidth", 0 );
            size.duplexprintLength = CLSSXml.intValue( entry, "duplexprintLength", 0 );
        }
        return i;
    }
    public int WrapperParseCapabilityResponsePrintPaperSizeNum( String str_capabilityInfo ) throws CLSS_Exception {
        return CLSSXml.entries( CLSSXml.parse( str_capabilityInfo ), CLSSXml.PAPER_SIZE ).size();
    }
    public int WrapperCLSSParseCapabilityResponsePrintPrintPreparation( String str_capabilityInfo, int option ) throws CLSS_Exception {
        return CLSSXml.intValue( CLSSXml.parse( str_capabilityInfo ), "dvd_print_preparation", 0 );
    }
    public int WrapperCLSSParseCapabilityResponsePrintDVDDeviceSideGuide( String str_capabilityInfo, int option ) throws CLSS_Exception {
        return CLSSXml.intValue( CLSSXml.parse( str_capabilityInfo ), "device_side_guide", 0 );
    }
    public boolean WrapperCLSSParseCapabilityResponsePrintJobQueue( String str_capabilityInfo ) throws CLSS_Exception {
        return CLSSXml.booleanValue( CLSSXml.parse( str_capabilityInfo ), "job_queue" );
    }
    public boolean WrapperCLSSParseCapabilityResponsePrintIsDiscLabelPrint( String str_capabilityInfo ) throws CLSS_Exception {
        return CLSSXml.booleanValue( CLSSXml.parse( str_capabilityInfo ), "isDiscLabelPrint" );
    }

}
