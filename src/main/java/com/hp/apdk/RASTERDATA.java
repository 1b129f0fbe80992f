package com.hp.apdk;

// Per-plane Pipeline data.
public class RASTERDATA {
    /**
     * Indexed by COLORTYPE value. A size of 0 marks an empty plane.
     */
    public int rastersize[]=null;
    public byte rasterdata[][]=null;
    public RASTERDATA() {
        rastersize = new int[COLORTYPE.MAX_COLORTYPE.getValue()];
        rasterdata = new byte[COLORTYPE.MAX_COLORTYPE.getValue()][];
        int i;
        for( i=0; i<COLORTYPE.MAX_COLORTYPE.getValue(); i++ ) {
            // Empty planes share Globals.zero instead of holding their own array.
            rasterdata[i] = Globals.zero;
            rastersize[i] = 0;
        }
    }
    public void clear(COLORTYPE index) {
        rasterdata[index.getValue()] = Globals.zero;
        rastersize[index.getValue()] = 0;        	
    }
    /**
     * Out-of-range indices return null here and 0 from rastersize(int). The COLORTYPE overloads do
     * no range check.
     */
    public byte[] get(int i) {
    	if ( i < 0 || i >= rastersize.length) 
    		return null;
    	//else
        return rasterdata[i];
    }
    public byte[] rasterarray(COLORTYPE whichColor) {
        return rasterdata[whichColor.getValue()];
    }
    public int rastersize(int i) {
    	if ( i < 0 || i >= rastersize.length) 
    		return 0;
    	// else
    	return rastersize[i];
    }
    public void set(COLORTYPE whichColor, byte[] theRaster) {
        int i = whichColor.getValue();
        rasterdata[i] = theRaster;        	
        // The size is taken from the array's length, and null stores size 0.
        rastersize[i] = theRaster == null ? 0 : theRaster.length;
    }
    public byte[] get(COLORTYPE whichColor) { //This does the same thing as rasterarray but allows indexing by COLORTYPE
        return rasterdata[whichColor.getValue()];
    }
    public int rastersize(COLORTYPE whichColor) { //This does the same thing as rastersize but allows indexing by COLORTYPE
        return rastersize[whichColor.getValue()];
    }
}
