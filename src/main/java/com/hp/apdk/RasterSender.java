package com.hp.apdk;

/**
 * Final pipeline stage. It writes each row to the printer and sends the job's mask through
 * Job.SendCAPy.
 */
public class RasterSender extends Processor {
    private Printer thePrinter;
    private Job theJob;
    private Halftoner theHalftoner;
    public DRIVER_ERROR constructor_error;

    public RasterSender(Printer p, PrintContext pc, Job j, Halftoner h) {
    	constructor_error = DRIVER_ERROR.NO_ERROR;
        
        thePrinter = p;        
        theJob = j;
        theHalftoner = h;
        constructor_error = DRIVER_ERROR.NO_ERROR;
    }
   /**
    * Returns 1 only after a row was sent without error. A null input, or a raster with both planes
    * null, sends the mask instead and returns 0. Either way the status is stored in pipeline.err,
    * so pipeline must be set before this runs.
    */
   public final int Process(RASTERDATA in) {	
        DRIVER_ERROR  theError = DRIVER_ERROR.NO_ERROR;
        int r = 0;
        if (in != null ) {
                    if (in.get(COLORTYPE.COLORTYPE_COLOR) != null || in.get(COLORTYPE.COLORTYPE_BLACK) != null) {
                        theError = SendRaster(in);  // Send real live data
                        if (theError == DRIVER_ERROR.NO_ERROR)
                            r = 1;
                        // else printer is not willing to take any more raster data, return false to get out of loop
                    }
                    else {  // We have an empty Rdata object!  This says "jobs done, send the mask
                        theError = theJob.SendCAPy();
                    }
        } 
        else {
            theError = theJob.SendCAPy();
        }
        pipeline.err = theError;
        return r;
   }
    
    public final byte[] NextOutputRaster(COLORTYPE ct) {
        return null;
    }
    public final int GetOutputWidth(COLORTYPE ct) {
        return 0;
    }
    public final void Flush() {
    
    }
 public final DRIVER_ERROR SendRaster(RASTERDATA in) {
       DRIVER_ERROR theError = DRIVER_ERROR.NO_ERROR;
       // With no halftoner both values stay 1, so the mask is sent first and the row is closed
       // with W.
       int lastPlane = 1;  // without a halftoner, encapsulate and send a mask
       int firstPlane = 1;
       if (theHalftoner != null) {
           lastPlane = theHalftoner.LastPlane();
           firstPlane = theHalftoner.FirstPlane();
       }
       // A nonzero firstPlane sends the mask before the row. A failed mask is returned and the row
       // is not sent; otherwise the status comes from Encapsulate.
       if (firstPlane != 0) {  // send a mask before the first plane
            theError = theJob.SendCAPy();
            if (theError != DRIVER_ERROR.NO_ERROR)
                return theError;
       }
       return thePrinter.Encapsulate(in, lastPlane);
       
   }
}
