package com.hp.apdk;

/**
 * One stage of the raster pipeline. A stage consumes a raster in Process and hands out its results
 * per colour plane.
 */
public abstract class Processor {
	public int iRastersReady;
    public Pipeline pipeline;
    public RASTERDATA raster = new RASTERDATA();
    public int iRastersDelivered;
    public COLORTYPE myplane = COLORTYPE.COLORTYPE_COLOR;

    Processor() {        
    }    
    public abstract int Process(RASTERDATA in);
    /**
     * Passes null, which RasterSender treats as the end of the job.
     */
    public int Process() {  // Process without an input raster
       return Process(null);
    }
    public abstract byte[] NextOutputRaster(COLORTYPE ct);
    public abstract int GetOutputWidth(COLORTYPE ct);
    /**
     * Defaults to the current output width. Override this where output can grow.
     */
    public int GetMaxOutputWidth(COLORTYPE ct) { // The largest number of DOTs that this processor is likely to generate
    	return GetOutputWidth(ct);
    }
    
    public abstract void Flush();
}
