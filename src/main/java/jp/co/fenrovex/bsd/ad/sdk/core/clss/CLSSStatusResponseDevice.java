package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSStatusDeviceInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.error.Log2;

/**
 * This class stores device status information which is parsed from the Xml.
 */
public class CLSSStatusResponseDevice extends CLSSStatusDeviceInfo
{
    /** result value.
     * <p> 0 : success </p>
     * <p> minus : fail code </p>
     */
    public int    result;
    /** It stores Xml string.     */
    public String xml;

    private String str_error = "load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";

    /**
     * Constructor
     * <p> Get Status information. </p>
     *
     * @param xml Xml data String received from the printer.
     * @exception CLSS_Exception it throws exception when an abnormal clss library occurs.
     */
    public CLSSStatusResponseDevice(String xml)
        throws CLSS_Exception
    {
        statusResponseInfo(xml);
    }

    /**
     * Get device status information.
     * @param xml String of the status information from xml.
     *
     * <p>It throws CLSS_Exception when encountered an error.</p>
     */
    private void statusResponseInfo(String xml) 
        throws CLSS_Exception
    {
        // The xml is stored before the try, so it is kept even when parsing throws.
        this.xml = xml;
        try
        {
            // Resets the inherited status fields, so values from an earlier state never mix with
            // this parse.
            super.init();

            this.result = WrapperCLSSParseStatusResponseDevice(xml);
            // A negative code is not thrown; callers must check result themselves.
            if (result < 0)
            {
                Log2.log("");
            }
        }
        catch (UnsatisfiedLinkError e)
        {
            throw new CLSS_Exception(str_error);
        }
        catch (Exception e)
        {
            // Resets the fields again so a failed parse leaves no half-filled status behind.
            super.init();
            throw new CLSS_Exception(e.toString());
        }
    }

    /**
     * Get device status information.
     * @param xml Xml data String.
     * @return Return 0 on success. When this API failed, this API returns an error code.
     */
    public native int WrapperCLSSParseStatusResponseDevice(String xml);

}
