/*
 * Parses a device capability XML document into the inherited CLSSCapabilityDeviceInfo fields. It
 * keeps the raw text so that service lookups can read it again later. The parsing constructor
 * resets the fields, then reads pdrID and flg_bininfo_settable. Any failure resets the fields
 * again and surfaces as CLSS_Exception.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSCapabilityDeviceInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.error.Log2;

public class CLSSCapabilityResponseDevice extends CLSSCapabilityDeviceInfo {

    public String xml = null;
    private String str_error = "load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";


    public CLSSCapabilityResponseDevice( ) {
        super();

        super.init();
    }


    public CLSSCapabilityResponseDevice( String str_capabilityInfo ) throws CLSS_Exception {
        super();
        // result stays -3 if parsing throws before it returns, so -3 is the code the resulting
        // CLSS_Exception carries.
        int result = -3;
        // xml is stored before parsing, so it keeps the text even when parsing fails.
        this.xml = str_capabilityInfo;

        try {
            super.init();
            result = WrapperCLSSParseCapabilityResponseDevice( str_capabilityInfo );

            if ( result < 0 ) {
                Log2.log("");
                return;
            } else {
                return;
            }
        } catch (UnsatisfiedLinkError e) {
            throw new CLSS_Exception( str_error );
        } catch (Exception e) {
            super.init();
            throw new CLSS_Exception( e.toString(), result );
        }
    }


    public int hasService( int service ) throws CLSS_Exception {
        try {
            // Parses the stored xml afresh on every call instead of keeping the service list.
            return WrapperCLSSParseCapabilityResponseDeviceHasService( xml, service );
        } catch (UnsatisfiedLinkError e) {
            throw new CLSS_Exception( str_error );
        }
    }

    // The parsers below read the document format that CLSSXml defines.

    public int WrapperCLSSParseCapabilityResponseDevice( String str_capabilityInfo ) throws CLSS_Exception {
        org.w3c.dom.Element root = CLSSXml.parse( str_capabilityInfo );
        pdrID = CLSSXml.text( root, "pdrID" );
        flg_bininfo_settable = CLSSXml.booleanValue( root, "flg_bininfo_settable" );
        return 0;
    }

    /** 1 when the device lists the service, else 0 */
    public int WrapperCLSSParseCapabilityResponseDeviceHasService( String str_capabilityInfo, int service ) throws CLSS_Exception {
        int[] services = CLSSXml.intList( CLSSXml.parse( str_capabilityInfo ), CLSSXml.SERVICE );
        // A missing service list counts as the service not being listed.
        if (services != null) {
            for (int listed : services) {
                if (listed == service) {
                    return 1;
                }
            }
        }
        return 0;
    }

}
