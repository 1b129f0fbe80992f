package com.hp.apdk;

/**
 * One printing configuration of a printer: per-plane resolution and depth, media, quality, colour
 * mode, halftone tables and pen sets. Flags declared as int hold 0 for false and 1 for true.
 */
public class PrintMode {
    public static final int VIP_BASE_RES = 300;
    public static final int MAXCOLORPLANES = 6;
    public static final int MAX_PRINTMODES = 20;
    // Resolutions and colors
    public int[] ResolutionX = new int[MAXCOLORPLANES]; // Dots Per Inch on X axis
    public int[] ResolutionY = new int[MAXCOLORPLANES]; // Dots Per Inch on Y axis
    public int[] ColorDepth = new int[MAXCOLORPLANES]; // # of planes
    public MediaType medium = MediaType.mediaPlain;
    public PipeConfigTable Config = new PipeConfigTable();  //Tell pipeline what to do for this mode
    protected Quality theQuality = Quality.qualityNormal;
    public int dyeCount;  //2 for those printers with color and dual color; 4 for those with CMYK
    protected QUALITY_MODE pmQuality;  // Print Quality of this Print Mode
    protected MEDIA_TYPE pmMediaType;  // Type of media for this print mode
    protected COLORMODE pmColor; // Mono or Color header
    protected ColorMap cmap;
    public int bFontCapable;  //Host-resident font capapbilities
    protected byte[] BlackFEDTable = null;  //Is there a special black FED table associated with this PM?
    protected byte[] ColorFEDTable = null;  //Is there a special color FED table associated with this PM?
    public int bDuplexCapable ;  //if this PM can be used in an automatic two-side pass
    protected DUPLEXMODE DuplexMode ;
    protected int myIndex = -1; //my location within my Printer's PrintMode list
    protected int TextRes;  // Higher of X or Y axis resolution
    protected int BaseResX;
    protected int BaseResY;
    protected int MixedRes;  // True if a print mode has only one resolution for both axis
    /**
     * Compatible scans every slot, and unused slots hold DUMMY_PEN.
     */
    protected PEN_TYPE[] CompatiblePens = new PEN_TYPE[PEN_TYPE.MAX_COMPATIBLE_PENS.getValue()];  // A list of what type of pen sets
    /**
     * Same as the three-argument form, with no separate colour halftone table.
     */
    public PrintMode(int BaseOrder, int[] FEDTable) {
        this( BaseOrder, FEDTable, null);
    }
    public PrintMode(int BaseOrder, int[] HTTable, int[] colorHTTable) {
        int colorPlane;
        // Provisional value; Printer.SetPMIndices later overwrites it with the mode's position in
        // the printer's list.
        myIndex = BaseOrder;
        this.pmQuality = QUALITY_MODE.QUALITY_NORMAL;
        this.pmMediaType = MEDIA_TYPE.MEDIA_PLAIN;  
        this.pmColor = COLORMODE.COLOR;  
        cmap=new ColorMap();
        cmap.ulMap1 = HTTable;
        cmap.ulMap2 = colorHTTable;
        cmap.ulMap3 = null;  
        TextRes = VIP_BASE_RES;
        BaseResX =  VIP_BASE_RES;
        BaseResY =  VIP_BASE_RES;
        MixedRes = 0;	// false
        // Every plane starts at 300 x 300 dpi with one bit per pixel. Subclasses change these
        // after construction.
        for (colorPlane = 0; colorPlane < MAXCOLORPLANES; colorPlane++) {
            ResolutionX[colorPlane] = BaseResX;
            ResolutionY[colorPlane] = BaseResY;
            ColorDepth[colorPlane] = 1;
        }
        medium = MediaType.mediaPlain;
        theQuality = Quality.qualityNormal;
        dyeCount = 4;
        Config.bResSynth = 1;
        Config.bErnie = 0;	// false
        Config.bPixelReplicate = 1;	// true
        Config.bColorImage = 1;	// true
        Config.bCompress = 1;	// true
        Config.eHT = HALFTONING_ALGORITHM.FED;
        BlackFEDTable = Globals.HTBinary_open;
        // Both fields refer to one array, so a change made through either is seen by the other
        // until one is reassigned.
        ColorFEDTable = BlackFEDTable;
        bFontCapable = 1;	// true
        // A new mode accepts only the BOTH_PENS set until a subclass adds more pen types.
        CompatiblePens[0] = PEN_TYPE.BOTH_PENS;
        for (colorPlane = 1; colorPlane < PEN_TYPE.MAX_COMPATIBLE_PENS.getValue(); colorPlane++)
            CompatiblePens[colorPlane] = PEN_TYPE.DUMMY_PEN;
        bDuplexCapable = 0;		// false
        DuplexMode = DUPLEXMODE.DUPLEXMODE_NONE;
    }
 
    public void dispose() {
    	
    }
    /** Determine if the specified media type is current as the PrintMode's media type
    * @param type The media type to compare against the current printmode media type
    * @return True if the specified media type and the printmode type are the same.  False if they are different.
    */
    public int MediaCompatible(MEDIA_TYPE type) {
        if (type == pmMediaType)
            return 1;
        // else
        return 0;
    }
    /** Determine if the specified quality setting matches the printmode's quality setting
    * @param qual The quality setting to compare against the current printmode quality setting
    * @return True if the specified quality setting matches the printmode's quality setting
    */
    public final int QualityCompatible(QUALITY_MODE qual) {
        if (qual == pmQuality)
            return 1;
        // else
        return 0;
    }
    /**Determines if the specified color mode is the same as the print mode.  
    * @param color The COLORMODE to be compared to the printmode
    * @return True if the specified color mode matches the printmode
    */
    public final int ColorCompatible(COLORMODE color) {
        if (color == pmColor)
            return 1;
        //else
        return 0;
    }
    /**Determines whether the specified pen is compatible with this printmode
    * @param pen The PEN_TYPE to compare to the printmode
    * @return True if the specified pen matches the printmode 
    */
    public int Compatible(PEN_TYPE pen) {
        // Returns 1 if any slot equals pen and 0 otherwise. Passing DUMMY_PEN matches whenever a
        // slot is unused.
        int match = 0;
        for (int i = 0; i < PEN_TYPE.MAX_COMPATIBLE_PENS.getValue(); i++)
            if (CompatiblePens[i] == pen)
                match = 1;
        return match;
    }
    /** Set the mediatype in the PrintMode. Note that there is no pen compatibility check!
    * @param MediaType The media type to set.
    * @return DRIVER_ERROR.NO_ERROR unless the media type does not match the print mode.
    */
    public final DRIVER_ERROR SetMediaType(MEDIA_TYPE MediaType) {
        // The assignment happens only when MediaType already equals pmMediaType. Any other type
        // gets WARN_MODE_MISMATCH and the mode is left as it was.
        if (MediaCompatible(MediaType) != 0) {
            this.pmMediaType = MediaType;
            return DRIVER_ERROR.NO_ERROR;
        }
        else
            return DRIVER_ERROR.WARN_MODE_MISMATCH;
    }
    /** A read access to the current print mode's media type attribute.
    * @return The current print mode's (this) media type attribute
    */
    public final MEDIA_TYPE GetMediaType() {
        return this.pmMediaType;
    }
    /** Returns the quality mode of the print mode
    *  @return The quality type attribute of the print mode.
    */    
    public final QUALITY_MODE GetQualityMode() {
        return this.pmQuality;
    }
    /**Returns the Duplex Mode attribute of a print mode
    * @return The value of the DuplexMode attribute, DUPLEXMODE_NONE, DUPLEXMODE_LONGSIDE, or DUPLEXMODE_SHORTSIDE
    */
    public final DUPLEXMODE QueryDuplexMode() {
        return DuplexMode;        
    }
    /** Sets the DuplexMode value of a print mode
    *  @param newval Set the value to:DUPLEXMODE_NONE, DUPLEXMODE_LONGSIDE, or DUPLEXMODE_SHORTSIDE
     */
    public final void SetDuplexMode(DUPLEXMODE newval) {
        DuplexMode = newval;
        // Any two-sided mode turns off host font use. Setting DUPLEXMODE_NONE afterwards leaves
        // bFontCapable at 0 rather than restoring it.
        if (newval != DUPLEXMODE.DUPLEXMODE_NONE) 
            bFontCapable = 0;
    }
    
}
