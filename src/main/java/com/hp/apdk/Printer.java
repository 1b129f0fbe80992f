package com.hp.apdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base for device drivers. It holds the print modes and pen set and pushes bytes to the device
 * through SystemServices. Most hooks return neutral defaults for subclasses to override.
 */
public abstract class Printer {
	protected int m_iNumPages;
    protected int EndJob;
    public int ulBytesSentSinceCancelCheck;
    public int bCheckForCancelButton;
    public DRIVER_ERROR constructor_error = DRIVER_ERROR.NO_ERROR;
    public IO_MODE IOMode = new IO_MODE();
    // Networking HP PJL variables
    protected int ErrorTerminationState;  // Flag that gets set when an error occurs that should keep the pdl from being sent
    protected int InSlowPollMode;  // Flag to keep track if we are in slow poll mode
    protected int iMax_SLOW_POLL_Count;  // Flag to cap number of times we run slow poll
    protected int iTotal_SLOW_POLL_Count;  // Record how many times we have ended up in slow poll mode
    public PEN_TYPE ePen = PEN_TYPE.BOTH_PENS;
    public int bDuplexCapable = 0;
    protected SystemServices pSS = null;
    protected List<PrintMode>  pMode = new ArrayList<PrintMode>();
    protected int iCurrBuffSize;
    public int iNumFonts;
    public int[] CMYMap;
    protected int m_bVIPPrinter = 0;
    protected int m_bStatusByPJL = 0;
    protected int m_bRotateBackPage = 1;
    public Printer() { }
    public Printer(SystemServices pSystem) {
        Initialize(pSystem);
    }
    

    public abstract Header SelectHeader(PrintContext Pc);
    public PEN_TYPE DefaultPenSet() {
        return PEN_TYPE.BOTH_PENS;
    }
    public void AdjustModeSettings( 
			int iPrintModeIndex, 
			MEDIA_TYPE enumMediaType,
	        MediaType enumMedium, 
	        Quality enumQualityType) {
    }
    public final int RotateImageForBackPage() {
    	return m_bRotateBackPage; 
    }
    public int GetHint( PRINTER_HINT iHint ) {
        return 0;
    }
    public int HagakiFeedPresent( int Feed ) {
        return 0;
    }
    public int PhotoTrayPresent( int Feed ) {
        return 0;
    }
    public int HagakiFeedDuplexerPresent(int Feed)  {
        return 0;
    }
    public int UseGUIMode(PrintMode _pMode) {
    	return 0;	
    }
    public DRIVER_ERROR CheckInkLevel() {
        return DRIVER_ERROR.NO_ERROR;
    }
    public int SupportSeparateBlack(PrintMode pm) {
    	return 1;
    }
    public int PrinterLanguage() {
        return 0;
    }
    public FullbleedInfo FullBleedCapable(PAPER_SIZE paperSize) {
        return new FullbleedInfo();
    }
    public float [] GetMargins (PAPER_SIZE Size)
    {
        return null;
    }
    protected DATA_FORMAT GetDataFormat() {
        return DATA_FORMAT.RASTER_LINE;
    }
	/**
	 * Clears the mode list, so any modes added before this call are lost.
	 */
	public void Initialize(SystemServices pSys)
    {
        pSS = pSys;
        pMode.clear();
    }
	public int UseCMYK(int Color) {
		return 1;
	}
	public final int VIPPrinter() {
		return m_bVIPPrinter;
    }		
    public DRIVER_ERROR SetPens(PEN_TYPE Pens) {
    	// Accepts any pen whose value is at most MAX_PEN_TYPE, including MAX_PEN_TYPE itself.
    	if(Pens.getValue() <= PEN_TYPE.MAX_PEN_TYPE.getValue()) {
    		ePen = Pens;
    		return DRIVER_ERROR.NO_ERROR;
    	}
    	else {
    		return DRIVER_ERROR.UNSUPPORTED_PEN;
    	}
    }
    public final PEN_TYPE ActualPens() {
    	return ePen;
    }
     
    public int GetModeCount() {
    	return pMode.size();
    }
    
    public PrintMode GetMode(int UnscaledIndex) {
       // Only indices past the end return null. A negative index reaches List.get and throws
       // IndexOutOfBoundsException.
       if (UnscaledIndex >= pMode.size())
        	return null;
    	//else
        return pMode.get(UnscaledIndex);
    }
    protected abstract DRIVER_ERROR VerifyPenInfo();
    
    /**
     * Sets each mode's myIndex to its list position. Call it again after adding, removing or
     * reordering modes.
     */
    public void SetPMIndices() {
        for (int i = 0 ; i < pMode.size(); i++) {
            pMode.get(i).myIndex = i;
        }
    }
    public PRINTER_TYPE GetPrinterType() {
        return PRINTER_TYPE.UNSUPPORTED;
    }
    public PAPER_SIZE MandatoryPaperSize() {
        return PAPER_SIZE.UNSUPPORTED_SIZE;
    }
    public DRIVER_ERROR SaveText(String transBuf, int transCount, int transEncoding, int transAngle, String fontName, int fontStyle, int fontSize) {
    	return DRIVER_ERROR.NO_ERROR;
    }
    public DRIVER_ERROR SetHint(PRINTER_HINT iHint, int iVal) {
        return DRIVER_ERROR.NO_ERROR;
    }
    public DRIVER_ERROR SendPerPageHeader(int PageCount) {
	    return DRIVER_ERROR.NO_ERROR;
    }
    public DRIVER_ERROR AddPJLHeader() {
    	return DRIVER_ERROR.NO_ERROR;
    }
    public DRIVER_ERROR SkipRasters(int skip) {
    	return DRIVER_ERROR.NO_ERROR;
    }
    public DRIVER_ERROR Send(String instring) {
        // Each char keeps only its low 8 bits, so characters above 0xFF are truncated. Strings
        // passed here should hold single-byte escape sequences.
        char[] chars = instring.toCharArray();         
        byte[] theEscapeSequence = new byte[chars.length];
        for( int i=0; i<chars.length; i++ ) {
            theEscapeSequence[i] = (byte)chars[i];
        }
        return Send( theEscapeSequence );	
    }
    public DRIVER_ERROR Send(byte[] idata) {
        return Send(idata, 0, idata.length);
    }    
    public DRIVER_ERROR Send(byte[] idata, int start, int end) {
    	int bytesRemaining;  //It's a number of bytes.
    	boolean bJobCanceled = false;
        int bytesLeft = 0; 
        // Without SystemServices there is no device to write to.
        if (pSS == null)
            return DRIVER_ERROR.SYSTEM_ERROR;
        // Once the termination state is set, nothing more reaches the device.
        if (ErrorTerminationState != 0)
            return DRIVER_ERROR.JOB_CANCELED;
        // An empty array counts as nothing to send unless the job is ending.
        if (EndJob == 0 && idata.length == 0)
            return DRIVER_ERROR.NO_ERROR;
        if (start<0 || end > idata.length)
        	return DRIVER_ERROR.NO_ERROR;  //TODO: check error conditions
        // start is inclusive and end is exclusive. For example, start 10 and end 50 send 40 bytes.
        bytesRemaining = end - start;
        if (bytesRemaining <=0) {
            return DRIVER_ERROR.NO_ERROR;
        }
        bytesLeft = bytesRemaining;
    	while (bytesRemaining > 0 ) {        	
        	// ToDevice returns how many bytes it took. The next call starts right after them, at
        	// end - bytesLeft, so a partial write resumes without resending.
        	bytesRemaining -= pSS.ToDevice(idata, end - bytesLeft, bytesLeft);
            pSS.DisplayPrinterStatus(DISPLAY_STATUS.DISPLAY_PRINTING);
            // A cancel seen here is only recorded. The loop keeps going until every byte is
            // written, and JOB_CANCELED is returned afterwards.
            if (pSS.BusyWait(100) == DRIVER_ERROR.JOB_CANCELED) {
                pSS.DisplayPrinterStatus(DISPLAY_STATUS.DISPLAY_PRINTING_CANCELED);
                bJobCanceled = true;
            }
            bytesLeft = bytesRemaining;
        }
        // A final cancel check with no wait catches a cancel that came after the last chunk.
        if (pSS.BusyWait(0) == DRIVER_ERROR.JOB_CANCELED) {
            pSS.DisplayPrinterStatus(DISPLAY_STATUS.DISPLAY_PRINTING_CANCELED);
            bJobCanceled = true;
        }
        if (bJobCanceled) {
            pSS.DisplayPrinterStatus(DISPLAY_STATUS.DISPLAY_PRINTING_CANCELED);
            return DRIVER_ERROR.JOB_CANCELED;
        }
        pSS.DisplayPrinterStatus(DISPLAY_STATUS.DISPLAY_PRINTING);
        // Also need to keep track of bytes sent
        if (bCheckForCancelButton != 0)
            ulBytesSentSinceCancelCheck += end - start;
        return DRIVER_ERROR.NO_ERROR;    	
    }
    /**
     * Writes one raster row as PCL transfer commands. Esc*b#V sends a plane with more planes to
     * follow on the same row; Esc*b#W sends the last plane and ends the row. A zero Encapsulation
     * sends the colour plane as V so later planes can join the row.
     */
    public DRIVER_ERROR Encapsulate(RASTERDATA rda, int Encapsulation) {
        DRIVER_ERROR status = DRIVER_ERROR.NO_ERROR;
        if (Encapsulation != 0) {  //Send length of this plane
            // Non-VIP printers take only the colour plane here, sent as the final plane of the
            // row.
            if ( VIPPrinter() == 0 ) {
                status = Send(String.format("\033*b%dW", rda.rastersize(COLORTYPE.COLORTYPE_COLOR)));
                if (status == DRIVER_ERROR.NO_ERROR) {
                    status = Send(rda.rasterarray(COLORTYPE.COLORTYPE_COLOR), 0, rda.rastersize(COLORTYPE.COLORTYPE_COLOR));
                }
                return status;
            }
            else {  // this is a vip printer
                if (rda.rastersize(COLORTYPE.COLORTYPE_BLACK) != 0){    // black plane present
                    if (rda.rastersize(COLORTYPE.COLORTYPE_COLOR) != 0){ // black & color planes present
                        status = Send(String.format("\033*b%dV", rda.rastersize(COLORTYPE.COLORTYPE_BLACK)));
                        if (status == DRIVER_ERROR.NO_ERROR) {
                            status = Send(rda.rasterarray(COLORTYPE.COLORTYPE_BLACK), 0, rda.rastersize(COLORTYPE.COLORTYPE_BLACK));
                        }
                        if (status == DRIVER_ERROR.NO_ERROR) {
                            status = Send(String.format("\033*b%dW", rda.rastersize(COLORTYPE.COLORTYPE_COLOR)));
                            if (status == DRIVER_ERROR.NO_ERROR) {
                                status = Send(rda.rasterarray(COLORTYPE.COLORTYPE_COLOR), 0, rda.rastersize(COLORTYPE.COLORTYPE_COLOR));
                            }
                        }
                    }
                    else {  // black plane only
                        status = Send(String.format("\033*b%dV", rda.rastersize(COLORTYPE.COLORTYPE_BLACK)));
                        if (status == DRIVER_ERROR.NO_ERROR) {
                            status = Send(rda.rasterarray(COLORTYPE.COLORTYPE_BLACK), 0, rda.rastersize(COLORTYPE.COLORTYPE_BLACK));
                        if (status == DRIVER_ERROR.NO_ERROR) {
                            // A zero-length colour plane closes the row after black.
                            status = Send(String.format("\033*b%dW", 0));
                            }
                        }
                    }
                }
                else {      // no black plane, color only
                    // A zero-length black plane keeps the black-then-colour order when only colour
                    // data exists.
                    status = Send(String.format("\033*b%dV", 0));
                    if (status == DRIVER_ERROR.NO_ERROR) {
                        status = Send(String.format("\033*b%dW", rda.rastersize(COLORTYPE.COLORTYPE_COLOR)));
                        if (status == DRIVER_ERROR.NO_ERROR) {
                            // The W header is still sent with size 0 to end the row; only the data
                            // write is skipped.
                            if (rda.rastersize(COLORTYPE.COLORTYPE_COLOR) != 0) { //only send data if there is some
                                status = Send(rda.rasterarray(COLORTYPE.COLORTYPE_COLOR), 0, rda.rastersize(COLORTYPE.COLORTYPE_COLOR));
                            }
                        }
                    }
                }
            }
        } else {
            status = Send(String.format("\033*b%dV", rda.rastersize(COLORTYPE.COLORTYPE_COLOR)));
            if (status == DRIVER_ERROR.NO_ERROR) {
                status = Send(rda.rasterarray(COLORTYPE.COLORTYPE_COLOR), 0, rda.rastersize(COLORTYPE.COLORTYPE_COLOR));
            }
        }
        return status;
    }
    public Compressor CreateBlackPlaneCompressor(int Dpi, int Samples) {
        return new Mode9(Dpi, Samples);
        
    }
    public Compressor CreateCompressor(int Dpi) {
        return new Mode9(Dpi);
    }
    public DRIVER_ERROR Flush() {
        return Flush(10000);
    }
    public DRIVER_ERROR Flush(int maxFlush) {
        DRIVER_ERROR theReturn = DRIVER_ERROR.NO_ERROR;
        final int maxFlushBuff = 1000;
        byte[] FlushBuff = new byte[maxFlushBuff];
        Arrays.fill(FlushBuff, (byte)0x00);
        // Sends whole 1000-byte blocks of zeros plus one extra block. For example, maxFlush 10000
        // gives 11 blocks, or 11000 bytes; maxFlush 0 still sends one block.
        int n = maxFlush/maxFlushBuff + 1;
        for (int ii = 0; ii < n ;ii++) {
            theReturn = Send(FlushBuff);
            // Stops at the first failed or cancelled send and returns that error.
            if( theReturn != DRIVER_ERROR.NO_ERROR )
                break;
        }
        return theReturn;        
    }
}
