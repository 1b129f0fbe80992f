package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSStatusPrintInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.error.Log2;

/**
 * This class stores application status information which is parsed from the Xml.
 */
public class CLSSStatusResponsePrint extends CLSSStatusPrintInfo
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
    public CLSSStatusResponsePrint(String xml)
        throws CLSS_Exception
    {
        // Null is passed on as the model name, so the native parser must accept a missing model.
        statusResponseInfo(xml, null);
    }
    
    /**
     * Constructor
     * <p> Get Status information. </p>
     *
     * @param xml Xml data String received from the printer.
     * @param modelName Model name.
     * @exception CLSS_Exception it throws exception when an abnormal clss library occurs.
     */
    public CLSSStatusResponsePrint(String xml, String modelName)
        throws CLSS_Exception
    {
        statusResponseInfo(xml, modelName);
    }

    /**
     * Get printer status information.
     * @param xml String of the status information from xml.
     * @param modelName Model name, may be null.
     *
     * <p>It throws CLSS_Exception when encountered an error.</p>
     */
    private void statusResponseInfo(String xml, String modelName) 
        throws CLSS_Exception
    {
        this.xml = xml;
        try
        {
            // Resets the inherited status fields, so values from an earlier state never mix with
            // this parse.
            super.init();

            this.result = WrapperCLSSParseStatusResponsePrint(xml, modelName);
            // A negative code is not thrown; it stays in result for the caller to check.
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
     * Get printer status information.
     * @param xml Xml data String.
     * @return Return 0 on success. When this API failed, this API returns an error code.
     */
    public int WrapperCLSSParseStatusResponsePrint(String xml, String modelName) throws CLSS_Exception
    {
        // Reads the document format that CLSSXml defines.
        org.w3c.dom.Element root = CLSSXml.parse(xml);
        status = CLSSXml.intValue(root, "status", 65535);
        statusDetail = CLSSXml.intValue(root, "statusDetail", 65535);
        support_codeID = CLSSXml.text(root, "support_codeID");
        jobID = CLSSXml.text(root, CLSSXml.JOB_ID);
        complete_impression = CLSSXml.intValue(root, "complete_impression", 0);
        return 0;
    }

}
