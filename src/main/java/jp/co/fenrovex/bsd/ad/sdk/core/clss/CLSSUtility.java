package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintSettingsInfo;

/**
 * Get some information from CLSS library
 */
public class CLSSUtility
{
    /**
     * Used for every UnsatisfiedLinkError below; those exceptions carry only this message and no
     * code.
     */
    private String str_error = "load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";

    /**
     * Get paper size height.
     *
     * @param srcPaperSize Paper size ID.
     * @return Returns paper size height.
     * @exception CLSS_Exception It throws exception when CLSS library cannot be used.
     */
    public int GetPaperOutwardSizeHeight(int srcPaperSize)
        throws CLSS_Exception
    {
        // The initial 0 is never returned on failure, because every failure path throws.
        int ret = 0;
        try
        {
            ret = WrapperCLSSGetPaperOutwardSizeHeight(srcPaperSize);
        } catch (UnsatisfiedLinkError e)
        {
            throw new CLSS_Exception(str_error);
        } catch (Exception e)
        {
            // Failures other than a missing native library are reported with the fixed code -3.
            throw new CLSS_Exception(e.toString(), -3);
        }
        return ret;
        }


    /**
     * Get paper size width.
     *
     * @param srcPaperSize Paper size ID.
     * @return Returns paper size width.
     * @exception CLSS_Exception It throws exception when CLSS library cannot be used.
     */
    public int GetPaperOutwardSizeWidth(int srcPaperSize)
        throws CLSS_Exception
    {
        int ret = 0;
        try
        {
            ret = WrapperCLSSGetPaperOutwardSizeWidth(srcPaperSize);
        } catch (UnsatisfiedLinkError e)
        {
            throw new CLSS_Exception(str_error);
        } catch (Exception e)
        {
            throw new CLSS_Exception(e.toString(), -3);
        }
        return ret;
    }

    /**
     * Get communication protocol of the model.
     *
     * @param srcModelName Model name string.
     * @return returns the communication protocol.
     * @exception CLSS_Exception It throws exception when CLSS library cannot be used.
     */
    public int GetProtocol(String srcModelName)
        throws CLSS_Exception
    {
        int ret = 0;
        try
        {
            ret = WrapperCLSSGetProtocol(srcModelName);
        } catch (UnsatisfiedLinkError e)
        {
            throw new CLSS_Exception(str_error);
        } catch (Exception e)
        {
            throw new CLSS_Exception(e.toString(), -3);
        }
        return ret;
    }

    /**
     * Check if specified model has ivec function.
     *
     * @param srcModelName Model name string.
     * @return The result reported by the CLSS library.
     * @exception CLSS_Exception It throws exception when CLSS library cannot be used.
     */
    public int HasIVEC(String srcModelName)
        throws CLSS_Exception
    {
        int ret = 0;
        try
        {
            // The raw int from the library is returned unchanged, with no mapping to true or
            // false.
            ret = WrapperCLSSHasIVEC(srcModelName);
        } catch (UnsatisfiedLinkError e)
        {
            throw new CLSS_Exception(str_error);
        } catch (Exception e)
        {
            throw new CLSS_Exception(e.toString(), -3);
        }
        return ret;
    }

    /**
     * Check if specified model has PLI function.
     *
     * @param srcModelName Model name string.
     * @return The result reported by the CLSS library.
     * @exception CLSS_Exception It throws exception when CLSS library cannot be used.
     */
    public int HasPLI(String srcModelName)
        throws CLSS_Exception
    {
        int ret = 0;
        try
        {
            ret = WrapperCLSSHasPLI(srcModelName);
        } catch (UnsatisfiedLinkError e)
        {
            throw new CLSS_Exception(str_error);
        } catch (Exception e)
        {
            throw new CLSS_Exception(e.toString(), -3);
        }
        return ret;
    }

    /**
     * Check if specified model is supported atelier function.
     *
     * @param srcModelName Model name.
     * @param srcAtelierVersion Version of atelier information.
     * @return If the specified model is supported atelier, it returns true. If not, it returns false.
     * @exception CLSS_Exception It throws exception when CLSS library cannot be used.
     */
    public boolean IsSupportAtelier(String srcModelName, int srcAtelierVersion)
        throws CLSS_Exception
    {
        boolean ret = false;
        try
        {
            ret = WrapperCLSSIsSupportAtelier(srcModelName, srcAtelierVersion);
        } catch (UnsatisfiedLinkError e)
        {
            throw new CLSS_Exception(str_error);
        } catch (Exception e)
        {
            throw new CLSS_Exception(e.toString(), -3);
        }
        return ret;
    }
    /**
     * Check the model's BJNP support information
     *
     * @param srcModelName Model name.
     * @return If the specified model supports it, it returns true. If not, it returns false.
     * @exception CLSS_Exception It throws exception when CLSS library cannot be used.
     */
    public boolean IsSupportBJNPFrom14Autumn(String srcModelName)
        throws CLSS_Exception
    {
        boolean ret = false;
        try
        {
            ret = WrapperCLSSIsSupportBJNPFrom14Autumn(srcModelName);
        } catch (UnsatisfiedLinkError e)
        {
            throw new CLSS_Exception(str_error);
        } catch (Exception e)
        {
            throw new CLSS_Exception(e.toString(), -3);
        }
        return ret;
    }
    
    /**
     * Get a job settings based on the specified settings.
     *
     * @param srcMediaType Specifies the value of the media type setting
     * @param srcPaperSize Specifies the value of the paper size setting
     * @param isBorderless Specifies Borderless printing is ON / OFF
     * @param srcModelName Specifies the model name
     * @return Information which stored CLSSPrintSettingsInfo.
     * @exception CLSS_Exception It throws exception when CLSS library cannot be used.
     */
    public CLSSPrintSettingsInfo getAutoPrintSettings(int srcFileId, int srcMediaType, int srcPaperSize, int isBorderless, String srcModelName)
        throws CLSS_Exception
    {
        // Starts at -3 so that a failure before the native call returns is still reported as -3.
        int ret = -3;
        try
        {
            CLSSPrintSettingsInfo printInfo = new CLSSPrintSettingsInfo();
            // init() runs first, so only media type, paper size and borderless differ from the
            // reset values.
            printInfo.init();
            printInfo.mediatype = srcMediaType;
            printInfo.papersize = srcPaperSize;            
            printInfo.borderlessprint = isBorderless;      
            // A null settings list asks the library to work from printInfo alone.
            ret = WrapperCLSSAutoMakePrintSettings(srcFileId, srcModelName, null, printInfo);    
            // A negative return becomes an Exception here. The catch below turns it into a
            // CLSS_Exception carrying that same code, for example -5 rather than -3.
            if (ret < 0)
            {
                throw new Exception("WrapperCLSSAutoMakePrintSettings error");
            }  
            return printInfo;    
        } catch (UnsatisfiedLinkError e)
        {
            throw new CLSS_Exception(str_error);
        } catch (Exception e)
        {
            // ret is -3 if the failure came before the native call returned, otherwise the
            // library's negative code.
            throw new CLSS_Exception(e.toString(), ret);
        }
    }

    /**
     * get a job settings based on other existing job settings.
     *
     * @param srcSettingsList Specifies the list of job settings
     * @return Information which stored CLSSPrintSettingsInfo.
     * @exception CLSS_Exception It throws exception when CLSS library cannot be used.
     */
    public CLSSPrintSettingsInfo getAutoPrintSettings(int srcFileId, String srcModelName, String srcSettingsList)
        throws CLSS_Exception
    {
        // Starts at -3 so that a failure before the native call returns is still reported as -3.
        int ret = -3;
        try
        {
            CLSSPrintSettingsInfo printInfo = new CLSSPrintSettingsInfo();
            printInfo.init();
            // printInfo is filled only from the model and the settings list, starting from its
            // reset values.
            ret = WrapperCLSSAutoMakePrintSettings(srcFileId, srcModelName, srcSettingsList, printInfo);
            if (ret < 0)
            {
                throw new Exception("WrapperCLSSAutoMakePrintSettings error");
            }
            return printInfo;    
        } catch (UnsatisfiedLinkError e)
        {
            throw new CLSS_Exception(str_error);
        } catch (Exception e)
        {
            throw new CLSS_Exception(e.toString(), ret);
        }
    }
    
    /**
     * get a job settings based on other existing job settings.
     *
     * @param srcSettingsList Specifies the list of job settings
     * @param srcSetting Existing job settings
     * @return Information which stored CLSSPrintSettingsInfo.
     * @exception CLSS_Exception It throws exception when CLSS library cannot be used.
     */
    public CLSSPrintSettingsInfo getAutoPrintSettings(int srcFileId, String srcModelName, String srcSettingsList, CLSSPrintSettingsInfo srcSetting)
        throws CLSS_Exception
    {
        // Starts at -3 so that a failure before the native call returns is still reported as -3.
        int ret = -3;
        try
        {
            // srcSetting is not reset. The library works on the caller's object in place, so it
            // may be changed even when the call fails.
            ret = WrapperCLSSAutoMakePrintSettings(srcFileId, srcModelName, srcSettingsList, srcSetting);
            if (ret < 0)
            {
                throw new Exception("WrapperCLSSAutoMakePrintSettings error");
            }
            // The same object the caller passed in is returned, not a new one.
            return srcSetting;    
        } catch (UnsatisfiedLinkError e)
        {
            throw new CLSS_Exception(str_error);
        } catch (Exception e)
        {
            throw new CLSS_Exception(e.toString(), ret);
        }
    }

    public native int     WrapperCLSSGetPaperOutwardSizeHeight(int srcPaperSize);

    public native int     WrapperCLSSGetPaperOutwardSizeWidth(int srcPaperSize);

    /**
     * Protocol 1 (every function over BJNP) for every model: the CHMP transport of protocol 2 is
     * native code that can't be had, so no model is sent there.
     */
    public int     WrapperCLSSGetProtocol(String srcModelName)
    {
        return 1;
    }

    public native int     WrapperCLSSHasIVEC(String srcModelName);

    public native int     WrapperCLSSHasPLI(String srcModelName);

    public native boolean WrapperCLSSIsSupportAtelier(String srcModelName, int srcAtelierVersion);

    public native boolean WrapperCLSSIsSupportBJNPFrom14Autumn(String srcModelName);
    
    /**
     * printInfo is both input and output; the three getAutoPrintSettings methods read results from
     * it after this call.
     */
    public native int     WrapperCLSSAutoMakePrintSettings(int srcFileId, String srcModelName, String srcSettingsList, CLSSPrintSettingsInfo printInfo);

}
