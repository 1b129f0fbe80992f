/*
 * Parses a print configuration XML document into the inherited CLSSPrintSettingsInfo fields. It
 * reads paper size, media type, borderless, colour mode and duplex values and passes them to set.
 * Any Exception restores the defaults through init and surfaces as CLSS_Exception.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintSettingsInfo;

public class CLSSConfigurationResponsePrint extends CLSSPrintSettingsInfo {

    public String xml = null;
    private String str_error = "load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";


    public CLSSConfigurationResponsePrint( ) {
        super();
        super.init();
    }

    public CLSSConfigurationResponsePrint( String str_configurationInfo ) throws CLSS_Exception {

        xml = str_configurationInfo;
        // The parser either returns 0 or throws, so when it throws, the code carried onward is
        // this initial 0.
        int result = 0;

        try {
            super.init();
            // A negative parse result fails like an exception, with the defaults restored and the
            // result kept as the exception's code.
            result = WrapperCLSSParseConfigurationResponsePrint( str_configurationInfo );
            if ( result < 0 ) {
                throw new CLSS_Exception( String.valueOf( result ) );
            }
            return;
        } catch (UnsatisfiedLinkError e) {
            // A native linkage error is an Error, not an Exception, so it skips the reset below.
            throw new CLSS_Exception( str_error );
        } catch (Exception e) {
            super.init();
            throw new CLSS_Exception( e.toString(), result );
        }
    }

    /** Reads the document format that CLSSXml defines; 65535 marks a setting it doesn't name. */
    public int WrapperCLSSParseConfigurationResponsePrint( String str_configurationInfo ) throws CLSS_Exception {
        // The five values go to the inherited set in this order, so they must match set's
        // parameter order.
        org.w3c.dom.Element root = CLSSXml.parse( str_configurationInfo );
        set( CLSSXml.intValue( root, "papersize", 65535 ), CLSSXml.intValue( root, "mediatype", 65535 ),
                CLSSXml.intValue( root, "borderlessprint", 65535 ), CLSSXml.intValue( root, "colormode", 65535 ),
                CLSSXml.intValue( root, "duplexprint", 65535 ) );
        return 0;
    }

}
