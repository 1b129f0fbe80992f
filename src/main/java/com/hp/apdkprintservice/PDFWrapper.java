/*
 * Thin adapter over a PDF library object. One of the InitObject methods must run first to open a
 * document from a path, a file descriptor or a Uri. Page count, page size and rendering calls then
 * delegate to it; calling them before initialization hits a null field.
 */
package com.hp.apdkprintservice;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import cx.hell.android.lib.pdf.PDF;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public class PDFWrapper {
	private cx.hell.android.lib.pdf.PDF pdf;

	public void InitObject(String path, Integer access_mode){
		 pdf = new cx.hell.android.lib.pdf.PDF(new File(path), access_mode);
    }
	
    public void InitObjectFD(ParcelFileDescriptor fd, Integer access_mode){
    	 pdf = new cx.hell.android.lib.pdf.PDF(fd, access_mode);
    }

    public int GetPageCount()
    {
    	 return  pdf.getPageCount();
    }

    /**
     * Each size query fills a fresh Size holder through an out-parameter, so reading both width
     * and height queries the page twice.
     */
    public int GetPageHeight(Integer pageNumber)
    {
    	 PDF.Size size = new cx.hell.android.lib.pdf.PDF.Size();
    	 pdf.getPageSize(pageNumber, size);
    	 return  size.height;
    }

    public int GetPageWidth(Integer pageNumber)
    {
    	PDF.Size size = new cx.hell.android.lib.pdf.PDF.Size();
    	pdf.getPageSize(pageNumber, size);
    	return  size.width;
    }
    
    // renders the page scaled to targetwidth x targetheight, without rotation
    public int[]  renderPage(Integer pageNumber, Integer zoom,Integer left,
    		Integer top,Integer targetwidth, Integer targetheight) {
    	// The requested output dimensions travel to the library inside a Size object.
    	PDF.Size size = new PDF.Size(targetwidth,targetheight);
    	 return  pdf.renderPage(pageNumber, zoom,left, top, 0,false ,size);
    }

    public void InitObject(Uri uri, Integer access_mode){
    	// File(URI) accepts only absolute file URIs. A parse error is printed and thrown on as
    	// IllegalArgumentException, as File(URI) throws for other URIs.
    	try {
    		// The Android Uri is turned into a string and reparsed, because File takes a
    		// java.net.URI.
    		pdf = new PDF(new File(new URI(uri.toString())), access_mode);
        } catch (URISyntaxException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
	}
    

}
