package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Holds five independent int settings. The fields are public, so they can also be written directly
 * without going through set().
 */
public class CLSSPrintSettingsInfo
{
    /*----------------------------------------------------------------------*
     *                              CONSTANT                                *
     *----------------------------------------------------------------------*/
    /**
     * Keys for obtain/save Preference.
     */
    private static final String PREF_CLSSPS_PAPER_SIZE = "_clsscr_paper_size";
    private static final String PREF_CLSSPS_MEDIA_TYPE = "_clsscr_media_type";
    private static final String PREF_CLSSPS_BORDERLESS_PRINT = "_clsscr_borderless_print";
    private static final String PREF_CLSSPS_COLOR_MODE = "_clsscr_color_mode";
    private static final String PREF_CLSSPS_DUPLEX_PRINT = "_clsscr_duplex_print";
    /*----------------------------------------------------------------------*
     *                            OTHER VARIABLE                            *
     *----------------------------------------------------------------------*/
    /**
     * The value that indicates current setting of : PaperSize.
     */
    public int papersize;
    
    /**
     * The value that indicates current setting of : MediaType.
     */
    public int mediatype;
    
    /**
     * The value that indicates current setting of : BorderLess.
     */
    public int borderlessprint;
    
    /**
     * The value that indicates current setting of : ColorMode.
     */
    public int colormode;
    
    /**
     * The value that indicates current setting of : Duplex Print.
     */
    public int duplexprint;
    
    /*======================================================================*
     *                               CONSTRUCTOR                             *
     *======================================================================*/
    /**
     * Constructor
     */
    public CLSSPrintSettingsInfo()
    {
        // Every field starts at 65535 rather than Java's default of 0. The five-argument
        // constructor skips init() and takes every value from its arguments.
        init();
    }
    
    /**
     * Constructor
     */
    public CLSSPrintSettingsInfo(
                        int size, int mediatype, int border, int color,
                        int duplex)
    {
        set(size, mediatype, border, color, duplex);
    }
        
    /*======================================================================*
     *                   PUBLIC METHOD : GENERAL SETTINGS                   *
     *======================================================================*/
    /**
     * Initialize value.
     */
    public void init()
    {
        set(65535, 65535,
                    65535,
                    65535,
                    65535);
    }
        
    /**
     * Set value.
     *
     * @param papersize The value that indicates paper size.
     * @param mediatype The value that indicates media name.
     * @param borderlessprint The value that indicates whether border or not.
     * @param colormode The value that indicates color mode.
     * @param duplexprint The value that indicates duplex.
     */    
    public void set(int papersize, int mediatype, int borderlessprint,
                    int colormode, int duplexprint)
    {
        // All five parameters are ints, so swapped arguments still compile and are stored
        // silently. The order is paper size, media type, borderless, color, duplex. Nothing is
        // range-checked. To change one setting here, pass the other four back unchanged, or write
        // that public field directly.
        this.papersize = papersize;
        this.mediatype = mediatype;
        this.borderlessprint = borderlessprint;
        this.colormode = colormode;
        this.duplexprint = duplexprint;
    }

}
