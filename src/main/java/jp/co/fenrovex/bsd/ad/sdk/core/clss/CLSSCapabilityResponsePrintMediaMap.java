/*
 * Holds a print media-map XML document. On each get call, it resets the inherited
 * CLSSPrintMediaMapInfo fields and fills them from the entry at the given index through a native
 * parser. get returns this same object each time, so a later call replaces what an earlier one
 * returned.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintMediaMapInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.error.Log2;

public class CLSSCapabilityResponsePrintMediaMap extends CLSSPrintMediaMapInfo {

    public String xml = null;
    private String str_error = "load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";


    public CLSSCapabilityResponsePrintMediaMap( String str_capabilityInfo ) {
        super();
        xml = str_capabilityInfo;
    }


    public CLSSPrintMediaMapInfo get( int index ) throws CLSS_Exception {
        int result = -3;

        try {
            super.init();
            result = WrapperCLSSParseCapabilityResponsePrintMediaMap( xml, index );

            // A negative native result is only logged; the caller still gets this object, holding
            // whatever is left after init and the parser.
            if ( result < 0 ) {
                Log2.log("");
                return this;
            } else {
                return this;
            }
        } catch (UnsatisfiedLinkError e) {
            throw new CLSS_Exception( str_error );
        } catch (Exception e) {
            // result is still -3 here if the native call threw before returning.
            throw new CLSS_Exception( e.toString(), result );
        }
    }


    public native int WrapperCLSSParseCapabilityResponsePrintMediaMap( String str_capabilityInfo, int index );

}
