package com.hp.apdkprintservice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;

import com.hp.apdk.PlatformServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * APDKPrintService is used to provide a default printing service that simplifies printing. Services
 * includes rendering bitmaps and PDF files. Services operate asynchronously and provide status to the
 * client via the callback notification.
 */
public class APDKPrintService {

    private PlatformServices platformServices = null;
    int pagewidth = 0;
    int pageheight = 0;
    int leftmargin = 0;
    int topmargin = 0;
    int rightmargin = 0;
    int bottommargin = 0;
    PageOrientation pageorient =  PageOrientation.AUTOMATIC;
    PageScaling pagescaling = PageScaling.NOSCALING;
    BlockingQueue<Runnable> worksQueue = null;
    ThreadPoolExecutor executor = null;
    Handler m_handler = null;
    OutputStream outstream = null;
    private boolean isMonochrome = false;

    /**
     * Constructor for the APDKPrintSerivce object. Caller may specify the output stream and
     * a handler for callback notification.
     *
     * @param fs   Output stream for the print service to write sent data.
     * @param hlr  Handler for receiving APDKPrintService notification.
     */
    public APDKPrintService(OutputStream fs, Handler hlr)
    {
        this.outstream = fs;
        m_handler = hlr;
        worksQueue = new LinkedBlockingQueue<>();
        // With 0 core threads, at most 1 thread, and an unbounded queue, tasks are never rejected
        // and run one at a time in submission order. StartJob, AddRasters, NewPage and EndJob
        // therefore take effect in the order called. The worker thread exits after 10 seconds idle
        // and is recreated on the next execute.
        executor = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, worksQueue);
    }


    /**
     * A private method for posting failure messages to the handler.
     */
    private void sendFailure()
    {
        Message msg = new Message();
        msg.obj = String.format("Failure");
        if (m_handler != null)
            m_handler.sendMessage(msg);
    }

    /**
     * A private method for posting messages to the handler.
     *
     * @param handler  The handler posting the message.
     * @param message The message text.
     */
    private void sendMessage(Handler handler, String message)
    {
        Message msg = Message.obtain();
        msg.obj = message;
        if (handler != null)
            handler.sendMessage(msg);
    }

    /**
     * Add the overlayinfo overlays to the current page (or set of overlays).
     *
     * @param overlays The array of overlays to add.
     * @param lastpage If true, the current page is completed after the overlays are added.
     */
    public void AddPage(final OverlayInfo[] overlays, boolean lastpage)
    {
        // AddRasters and NewPage go through the same queue, so the page is ended only after these
        // overlays are sent.
        AddRasters(overlays);
        if (lastpage)
            NewPage();
    }

    /**
     * Render a set of bitmaps using the PlattformServices interface. Bitmaps are rasterized and sent to
     * the PlatformServices object to be added to the raster job.
     *
     * @param overlays the bitmaps to render.
     * @return Returns 1 once the task has been queued.
     */
    public int AddRasters(final OverlayInfo[] overlays)
    {
        executor.execute(new AddRastersTask(overlays));
        return 1;
    }

    /**
     * Inner class for rendering of Bitmaps in assynchronous queue.
     */
    private class AddRastersTask implements Runnable {
        private OverlayInfo[] m_overlays = null;

        public AddRastersTask(OverlayInfo[] overlays) {
            m_overlays = overlays;
        }

        @Override
        public void run() {
            if (platformServices != null) {
                try {
                    // One row, pagewidth pixels wide, at 4 bytes per pixel. It is reused for every
                    // row and cleared to white first.
                    Bitmap bitmap = Bitmap.createBitmap(pagewidth, 1, Bitmap.Config.ARGB_8888);
					ByteBuffer rowarray = ByteBuffer.allocate(bitmap.getRowBytes());

                    // initialize all the overlays
                    for (OverlayInfo overlay:m_overlays)
                    {
                        overlay.setMonochrome(isMonochrome);
                        overlay.InitializeCoords(leftmargin, topmargin, rightmargin, bottommargin, pagewidth, pageheight, pageorient, pagescaling);
                    }

                    for (int row = 0; row < pageheight; row++) {
                        bitmap.eraseColor(Color.WHITE);
                        int drawn = 0;
                        // draw each overlay and sum up what they rendered on this row
                        for (OverlayInfo overlay:m_overlays)
                        {
                            drawn += overlay.drawToBitmapRow(bitmap, row);
                        }

                        if (drawn > 0) {
                            rowarray.clear();
                            bitmap.copyPixelsToBuffer(rowarray);
                            byte[] rgba = rowarray.array();

                            // drop every fourth (alpha) byte
                            byte[] rgb = new byte[rgba.length * 3 / 4];
                            int cnt = 0;
                            for (int cpy = 0; cpy < rgba.length; cpy++) {
                                if (cpy % 4 != 3) {
                                    rgb[cnt] = rgba[cpy];
                                    cnt++;
                                }
                            }
                            platformServices.SendRasters(rgb, 0);
                        }
                        else
                        {
                            // Every row from 0 to pageheight-1 gets exactly one SendRasters call.
                            // A row nothing drew on is sent as an empty array, so the printer row
                            // count stays equal to pageheight.
                            platformServices.SendRasters(new byte[0], 0);
                        }
                        // send progress update to clients extern to the APDK.
                        if (row % (pageheight / 100) == 0 || row == pageheight - 1) {
                            Message msg = Message.obtain();
                            msg.obj = String.format("Progress");
                            msg.arg1 = 1;
                            msg.arg2 = (row + 1) * 100 / pageheight;
                            if (m_handler != null) {
                                m_handler.sendMessage(msg);
                            }
                        }
                    }

                    bitmap.recycle();

                    // clean up all the overlays after printing
                    for (OverlayInfo overlay:m_overlays)
                    {
                        overlay.dispose();
                    }
                } catch (Exception ex) {
                    // On failure the overlays are not disposed, and the handler gets only
                    // "Failure".
                    ex.printStackTrace();
                    sendFailure();
                }
            }
        }
    }

    /**
     * Detach whatever current handler is currently binded to this APDKPrintService.
     */
    public void detach()
    {
        // Tasks read m_handler each time they post, so messages from tasks still running after
        // this are dropped.
        m_handler = null;
    }

    /**
     * Attach a handler to this APDKPrintService.
     * @param callback handler to attach to this service.
     */
    public void attach(Handler callback)
    {
        m_handler = callback;
    }
    
    /**
     * Cancel all pending PrintService commands in the execution queue and release the
     * PlatformServices object.
     */
    public void DeletePrintService()
    {
        // shutdownNow interrupts the running task and drops queued ones. After this, any further
        // call that queues a task throws RejectedExecutionException.
        executor.shutdownNow();
        if (platformServices != null) {
            platformServices = null;
        }
    }

    /**
     * Perform end job.
     */
    public void EndJob() {
        executor.execute(new EndJobTask());
    }

    /**
     * Inner class for performing EndJob tasks.
     */
    private class EndJobTask implements Runnable {

        public EndJobTask() {

        }

        @Override
        public void run() {
            // EndJob is posted even when no job was started. When PlatformServices.EndJob throws,
            // only "Failure" is posted.
            if (platformServices != null) {
                try {
                    platformServices.EndJob();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    sendFailure();
                    return;
                }
            }

            Message msg = Message.obtain();
            msg.obj = String.format("EndJob");
            if (m_handler != null)
                m_handler.sendMessage(msg);
        }
    }

    public void EndPrinting()
    {
        executor.execute(new EndPrintingTask());
    }

    private class EndPrintingTask implements Runnable
    {
        @Override
        public void run() {
            // Only posts a message. Being queued, it arrives after every earlier task has
            // finished.
            Message msg = Message.obtain();
            msg.obj = "EndPrinting";
            if (m_handler != null)
                m_handler.sendMessage(msg);
        }
    }

    /**
     * Get the left printable margins on the printer. This value will be specified in pixels at the
     * current printer resolution.
     *
     * @return if successful returns the left printable margin distance in pixels, otherwise -1 to indicate failure
     */
    public int GetLeftMargin() {
        if (platformServices != null)
        {
            return platformServices.GetLeftMargin();
        }
        return -1;
    }

    /**
     * Get the height of the printer's loaded paper size. This value will be specified in pixels at the
     * current printer resolution.
     *
     * @return if successful returns the height of the printer's loaded paper size , otherwise -1 to indicate failure
     */
    public int GetPaperHeight() {
        if (platformServices != null)
        {
            return platformServices.GetPaperHeight();
        }
        return -1;
    }

    /**
     * Get the width of the printer's loaded paper size. This value will be specified in pixels at the
     * current printer resolution.
     *
     * @return if successful returns the width of the printer's loaded paper size , otherwise -1 to indicate failure
     */
    public int GetPaperWidth() {
        if (platformServices != null)
        {
            return platformServices.GetPaperWidth();
        }
        return -1;
    }

    /**
     * Get the height of the printer's loaded paper size's printable area. This value will be specified in pixels at the
     * current printer resolution.
     *
     * @return if successful returns the height of the printer's loaded paper size's printable area , otherwise -1 to indicate failure
     */
    public int GetPrintableHeight() {
        if (platformServices != null)
        {
            return platformServices.GetPrintableHeight();
        }
        return -1;
    }

    /**
     * Get the width of the printer's loaded paper size's printable area. This value will be specified in pixels at the
     * current printer resolution.
     *
     * @return if successful returns the width  of the printer's loaded paper size's printable area , otherwise -1 to indicate failure
     */
    public int GetPrintableWidth() {
        if (platformServices != null)
        {
            return platformServices.GetPrintableWidth();
        }
        return -1;
    }

    /**
     * Get the printer resolution in the X direction. This value specifies the resolution (in dpi) along the width of the printable area
     *
     * @return if successful returns the printer resolution in the X direction , otherwise -1 to indicate failure
     */
    public int GetResX() {
        if (platformServices != null)
        {
            return platformServices.GetResX();
        }
        return -1;
    }

    /**
     * Get the printer resolution in the Y direction. This value specifies the resolution (in dpi) along the height of the printable area
     *
     * @return if successful returns the printer resolution in the Y direction , otherwise -1 to indicate failure
     */
    public int GetResY() {
        if (platformServices != null)
        {
            return platformServices.GetResY();
        }
        return -1;
    }

    /**
     * Get the top printable margins on the printer. This value will be specified in pixels at the
     * current printer resolution.
     *
     * @return if successful returns the top  printable margins on the printer , otherwise -1 to indicate failure
     */
    public int GetTopMargin() {
        if (platformServices != null)
        {
            return platformServices.GetTopMargin();
        }
        return -1;
    }

    /**
     * Check whether the print service has been started and no task is running or waiting in the queue.
     *
     * @return Returns true if data stream is ready to be sent.
     */
    public boolean IsPrintStreamReady() {
        // Reports not ready before StartJob has run, and while any task is running or queued.
        return (platformServices != null) && (executor.getActiveCount() == 0) && (worksQueue.size() == 0);
    }

    /**
     * Complete the current page of the raster printing under the PrintService operations.
     */
    public void NewPage() {
        executor.execute(new NewPageTask());
    }

    /**
     * Inner class for NewPage Tasks.
     */
    private class NewPageTask implements Runnable
    {
        public NewPageTask()
        {

        }

        @Override
        public void run() {
            if (platformServices!= null) {
                try {
                    platformServices.NewPage();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    sendFailure();
                }
            }
        }
    }
    /**
     * Render a PDF file through the PDFWrapper and send the resulting rasters to the printer.
     *
     * @param filename The name of the PDF file to open for rendering
     * @param printrange The page range of the PDF file to print
     */
    public void RenderPDF(String filename, List<Integer> printrange)
    {
        executor.execute(new RenderPDFTask(filename, printrange));
    }

    private class RenderPDFTask implements Runnable {

        private String m_pdfToPrint = null;
        private List<Integer> m_printrange;

        public RenderPDFTask(String pdfToPrint, List<Integer> printrange) {
            m_pdfToPrint = pdfToPrint;
            m_printrange = printrange;
        }

        @Override
        public void run() {
            if (platformServices != null) {
                try {
                    // PDFWrapper is resolved by name at run time. If it is absent, the
                    // ClassNotFoundException lands in the catch below and is reported as a
                    // failure. Its methods must declare Integer (boxed) parameters, because
                    // getMethod matches exact types.
                    Class<?> pdfwrapper = Class.forName("com.hp.apdkprintservice.PDFWrapper");
                    Object pdfw_obj = pdfwrapper.newInstance();
                    Class<?>[] initArgs = new Class[2];
                    initArgs[0] = Class.forName("java.lang.String");
                    initArgs[1] = Class.forName("java.lang.Integer");
                    Method initObj = pdfwrapper.getMethod("InitObject", initArgs);
                    Method getPgCount = pdfwrapper.getMethod("GetPageCount");
                    Class<?>[] pageSizeArgs = new Class[1];
                    pageSizeArgs[0] = Class.forName("java.lang.Integer");

                    Method getPgHeight = pdfwrapper.getMethod("GetPageHeight", pageSizeArgs);
                    Method getPgWidth = pdfwrapper.getMethod("GetPageWidth", pageSizeArgs);
                    Class<?>[] renderargs = new Class[6];
                    renderargs[0] = Class.forName("java.lang.Integer");
                    renderargs[1] = Class.forName("java.lang.Integer");
                    renderargs[2] = Class.forName("java.lang.Integer");
                    renderargs[3] = Class.forName("java.lang.Integer");
                    renderargs[4] = Class.forName("java.lang.Integer");
                    renderargs[5] = Class.forName("java.lang.Integer");
                    Method renderPg = pdfwrapper.getMethod("renderPage", renderargs);

                    initObj.invoke(pdfw_obj, m_pdfToPrint, 2);
                    int pagesinpdf = (Integer) getPgCount.invoke(pdfw_obj);

                    // Page indices are 0-based, so the print range must also hold 0-based indices.
                    // A null range prints every page, and an empty range prints none.
                    for (int page = 0; page < pagesinpdf; page++) {
                        // if print options exist, check against them
                        if (m_printrange == null ||
                                (m_printrange != null && m_printrange.contains(page))) {
                            int pgHeightPoints = (Integer) getPgHeight.invoke(pdfw_obj, page);
                            int pgWidthPoints = (Integer) getPgWidth.invoke(pdfw_obj, page);
                            int rotDegrees = 0;
                            boolean rotated = false;
                            
                            // AUTOMATIC turns only pages wider than tall, always by 90 degrees.
                            if (pageorient == PageOrientation.AUTOMATIC)
                            {
                                if (pgWidthPoints > pgHeightPoints)
                                {
                                    rotated = true;
                                    rotDegrees = 90;
                                }
                            }
                            else if (pageorient == PageOrientation.LANDSCAPE_CC90)
                            {
                                rotated = true;
                                rotDegrees = 90;
                            }
                            else if (pageorient == PageOrientation.LANDSCAPE_CC270)
                            {
                                rotated = true;
                                rotDegrees = 270;
                            }
                            
                            if (rotated)
                            {
                                int tempsize = pgHeightPoints;
                                pgHeightPoints = pgWidthPoints;
                                pgWidthPoints = tempsize;
                            }

                            // position the pdf in the rendered bitmap based upon whether left and top margins exist.
                            int xoffset = leftmargin;
                            int yoffset = topmargin;
                            int xsrc;
                            int ysrc;
                            int zoom;
                            // size of the rendered page in printer pixels
                            int slicerowsize;
                            int scaledheight;
                            // Both ratios are height over width and are taken after any rotation
                            // swap. A zero page width or pagewidth gives an infinite or NaN ratio.
                            float aspectratio = (float) pgHeightPoints / pgWidthPoints;
                            float paperaspectratio = (float) pageheight / pagewidth;
                            if (pagescaling == PageScaling.FITPAGE)
                            {
                                if (aspectratio > paperaspectratio)
                                {
                                    // height limits, fit it to the paper and center horizontally
                                    zoom = (int) (pageheight * 1000.0 / pgHeightPoints) + 1;
                                    scaledheight = pageheight;
                                    // Example: paper 2400x3000 (ratio 1.25) and page 612x792
                                    // (ratio 1.294) are height limited. slicerowsize becomes 3000
                                    // / 1.294 = 2318 and xoffset = leftmargin + 41.
                                    slicerowsize = (int) (scaledheight / aspectratio);
                                    xoffset = leftmargin + (pagewidth - slicerowsize) / 2;
                                }
                                else 
                                {
                                    // width limits, fit it to the paper and center vertically
                                    zoom = (int) (pagewidth * 1000.0 / pgWidthPoints) + 1;
                                    slicerowsize = pagewidth;
                                    scaledheight = (int) (slicerowsize * aspectratio);
                                    yoffset = topmargin + (pageheight - scaledheight) / 2;
                                }
                                xsrc = 0;
                                ysrc = 0;
                            }
                            else if (pagescaling == PageScaling.FULLPAGECROP)
                            {
                                slicerowsize = pagewidth;
                                scaledheight = pageheight;
                                if (aspectratio > paperaspectratio)
                                {
                                    // fill the paper width and crop top and bottom
                                    zoom = (int) (pagewidth * 1000.0 / pgWidthPoints) + 1;
                                    xsrc = 0;
                                    // Rows of the scaled page to skip at the top. With aspect
                                    // 1.294 and pagewidth 2400 the scaled height is 3106, so (3106
                                    // - 3000) / 2 = 53 rows are cropped from each end.
                                    ysrc = (int) (aspectratio * pagewidth - pageheight) / 2;
                                }
                                else 
                                {
                                    // fill the paper height and crop left and right
                                    zoom = (int) (pageheight * 1000.0 / pgHeightPoints) + 1;
                                    xsrc = (int) (pageheight / aspectratio - pagewidth) / 2;
                                    ysrc = 0;
                                }
                            }
                            else
                            {
                                // no scaling, render at the printer resolution
                                int resx = GetResX();
                                // Page sizes are treated as 1/72-inch units. At resx 300 the zoom
                                // is 4166 + 1 = 4167, and a 612 wide page becomes 2551 pixels,
                                // which can be wider than pagewidth. The source offsets skip the
                                // unprintable margin area.
                                zoom = (int) (resx * 1000.0 / 72.0) + 1;
                                slicerowsize = (int) (pgWidthPoints * resx / 72.0) + 1;
                                scaledheight = (int) (pgHeightPoints * resx / 72.0) + 1;
                                xsrc = leftmargin;
                                ysrc = topmargin;
                            }
                            // Each renderPage call is limited to about 400000 pixels. With
                            // slicerowsize 2400 that is 166 rows per slice, each row a 2400-int
                            // array segment.
                            int sliceheight = 400000 / slicerowsize;
                            int sliceheightleft = 0;
                            int[] piximgslice = null;
                            Bitmap render_bmap = null;
                            // size arguments for renderPage, swapped for rotated pages
                            int widthsize;
                            int heightsize;
                            
                            if (rotDegrees == 0)
                            {
                                render_bmap = Bitmap.createBitmap(pagewidth, 1, Bitmap.Config.ARGB_8888);
                                widthsize = slicerowsize;
                                heightsize = sliceheight;
                            }
                            else
                            {
                                // Rotated pages draw one source column per printer row, so the
                                // bitmap is 1 pixel wide and pagewidth tall. copyPixelsToBuffer
                                // still yields pagewidth pixels in printer row order.
                                render_bmap = Bitmap.createBitmap(1, pagewidth, Bitmap.Config.ARGB_8888);
                                widthsize = sliceheight;
                                heightsize = slicerowsize;
                            }

                            // Sized from width times height so it holds the whole bitmap in either
                            // orientation.
                            ByteBuffer rowarray = ByteBuffer.allocate(render_bmap.getRowBytes() * render_bmap.getHeight());

                            for (int row = 0; row < pageheight; row++) {
                                render_bmap.eraseColor(Color.WHITE);
                                if (row >= yoffset && row < scaledheight + yoffset) {
                                    int srcrow = row - yoffset + ysrc;
                                    // if we don't have slice info, render it from the pdf wrapper
                                    if (sliceheightleft == 0) {
                                        if (rotDegrees == 0)
                                            piximgslice = (int[]) renderPg.invoke(pdfw_obj, page, zoom, xsrc, srcrow, widthsize, heightsize);
                                        else if (rotDegrees == 90)
                                            piximgslice = (int[]) renderPg.invoke(pdfw_obj, page, zoom, srcrow, xsrc, widthsize, heightsize);
                                        else {
                                        	// For 270 degrees the source x is taken from the right
                                        	// edge backwards, so each slice starts sliceheight
                                        	// columns before the previous one. With scaledheight
                                        	// 3000, srcrow 0 and sliceheight 166, ypos is 2834. A
                                        	// negative ypos means the last slice runs past the
                                        	// left edge, so its width is cut by that amount and it
                                        	// starts at 0.
                                        	int ypos = scaledheight;
							                if (ypos > pageheight)
							                    ypos = pageheight;
							                
							                ypos -= srcrow + sliceheight;

							                if (ypos < 0) {
							                    widthsize += ypos;
							                    ypos = 0;
							                }
                                            piximgslice = (int[]) renderPg.invoke(pdfw_obj, page, zoom, ypos, xsrc, widthsize, heightsize);
                                        }

                                        // The wrapper may return fewer rows than asked for near
                                        // the page bottom. sliceheight is reset to the real count
                                        // so the offsets above index inside the returned array. If
                                        // it returns less than one full row, the row loop ends and
                                        // the remaining rows of this page are never sent.
                                        sliceheightleft = piximgslice.length / slicerowsize;
                                        if (sliceheightleft == 0) {
                                            break;
                                        } // reached bottom of document..
                                        sliceheight = sliceheightleft;
                                    }

                                    Canvas render_canv = new Canvas(render_bmap);
                                    Paint render_paint = getFilterPaint();   
                                    
                                    if (rotDegrees == 0)
                                    {
                                        // Offset (sliceheight - sliceheightleft) * slicerowsize is
                                        // the start of the current row within the slice. With
                                        // slicerowsize 2400, sliceheight 166 and 160 rows left, it
                                        // is row 6, at offset 14400.
                                        render_canv.drawBitmap(piximgslice,
                                            ((sliceheight - sliceheightleft) * slicerowsize),
                                            slicerowsize, xoffset, 0, slicerowsize, 1, false, render_paint);
                                    }
                                    else if (rotDegrees == 90)
                                    {
                                        // The rendered slice is sliceheight wide and slicerowsize
                                        // tall, stored row by row. One printer row is one slice
                                        // column, drawn 1 pixel wide and rsize tall into the
                                        // column bitmap, with xoffset as its top. The offset
                                        // sliceheight*rsize - sliceheightleft is the bottom pixel
                                        // of column (sliceheight - sliceheightleft) within rsize
                                        // rows. The negative stride walks that column upward,
                                        // giving the 90 degree turn.
                                        int rsize = slicerowsize;
                                        if (rsize > pagewidth)
                                            rsize = pagewidth;
                                        // rotate right means rows will be columns
                                        render_canv.drawBitmap(piximgslice, (sliceheight * rsize) - sliceheightleft, -sliceheight, 0, xoffset, 1, rsize, false, render_paint);                                                
                                    }
                                    else
                                    {
                                    	// rotate to the left means that we start at the right of the bitmap
                                    	// step back as we go forward
                                    	int rsize = slicerowsize;
                                    	// The column is clamped to pagewidth so it fits the
                                    	// pagewidth-tall column bitmap.
                                    	if (rsize > pagewidth)
                                            rsize = pagewidth;
                                        render_canv.drawBitmap(piximgslice, sliceheightleft - 1, sliceheight, 0, xoffset, 1, rsize, false, render_paint);
                                    }
                                    sliceheightleft--;
                                    rowarray.clear();
                                    render_bmap.copyPixelsToBuffer(rowarray);
                                    byte[] rgba = rowarray.array();

                                    // drop every fourth (alpha) byte
                                    byte[] rgb = new byte[rgba.length * 3 / 4];
                                    int cnt = 0;
                                    for (int cpy = 0; cpy < rgba.length; cpy++) {
                                        if (cpy % 4 != 3) {
                                            rgb[cnt] = rgba[cpy];
                                            cnt++;
                                        }
                                    }
                                    platformServices.SendRasters(rgb, 0);
                                } else {
                                    platformServices.SendRasters(new byte[0], 0);
                                }
                                // send progress update to clients extern to the APDK.
                                if (row % (pageheight / 100) == 0 || row == pageheight - 1) {
                                    Message msg = Message.obtain();
                                    msg.obj = String.format("Progress");
                                    msg.arg1 = page + 1;
                                    msg.arg2 = (row + 1) * 100 / pageheight;
                                    if (m_handler != null) {
                                        m_handler.sendMessage(msg);
                                    }
                                }
                            }
                            render_bmap.recycle();
                            // if print range exists, check for end condition
                            if ((m_printrange == null && page < pagesinpdf-1) 
                            		|| (m_printrange != null && page < m_printrange.get(m_printrange.size()-1))) {
                                platformServices.NewPage();
                            }
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    sendFailure();
                }
            }
        }
    }

    /**
     * Send a file to the printer. If the destination type is "Bluetooth", the destination is the address of
     * the Bluetooth device to connect to, otherwise it is the path of the file to write to.
     *
     * @param filename the name of the file to send as data to the printer.
     * @param dest     the destination the file is written to.
     * @param type     the type of the destination.
     * @param nextPage task queued after the file has been sent.
     */
    public void SendData(String filename, String dest, String type, Runnable nextPage) {
        executor.execute(new SendDataTask(filename, dest, type, nextPage));
    }

    private class SendDataTask implements Runnable {
        String fileName;
        String destName;
        String destType;
        Runnable onNextPage;

        public SendDataTask(String file, String dest, String type, Runnable nextPage) {
            fileName = file;
            destName = dest;
            destType = type;
            onNextPage = nextPage;
        }

        @Override
        public void run() {
            OutputStream fs = null;
            InputStream fi = null;
            try {

                sendMessage(m_handler, "Sending file to printer...");
                if (destType.equals("Bluetooth")) {
                    // getRemoteDevice throws for a malformed address, and getDefaultAdapter
                    // returns null on devices without Bluetooth. Both end in the general catch as
                    // "Failure".
                    BluetoothDevice btdev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(destName);
                    // serial port profile
                    UUID spp_uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                    BluetoothSocket btsock;
                    
                    try {
                        btsock = btdev.createRfcommSocketToServiceRecord(spp_uuid);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        sendMessage(m_handler, "NoConnection");
                        return;
                    }
                    
                    try {
                        btsock.connect();
                    } catch (IOException ex) {
                        btsock.close();
                        throw ex;
                    }
                    fs = btsock.getOutputStream();

                } else {
                    fs = new FileOutputStream(new File(destName));
                }
                fi = new FileInputStream(new File(fileName));

                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of file, which ends the copy.
                while ((length = fi.read(buffer)) > 0) {
                    fs.write(buffer, 0, length);
                }

                // Queued from the worker thread, onNextPage runs after this task and after
                // anything already waiting. It is queued only when the whole file was copied. A
                // null onNextPage throws here, so "Failure" is reported after the data was sent.
                executor.execute(onNextPage);

            } catch (IOException ioe) {
                sendMessage(m_handler, "Failure");
                ioe.printStackTrace();
            } catch (Exception ex) {
                sendMessage(m_handler, "Failure");
                ex.printStackTrace();
            } finally {
                if (fs != null) {
                    try {
                        fs.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (fi != null) {
                    try {
                        fi.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Start a new job with the printing mode and paper size specified. The StartJob must be called first to
     * initialize the PrintService class and allow further processing to occur.
     *
     * @param PrintingMode specify the type of printing mode.
     * @param paperSize    PCL paper size.
     * @param orientation  Page orientation of the current job
     * @param scaling Enum for the type of scaling of the page image when sent to the page.
     * @param isMonochrome a boolean for whether this job is monchrome or color.
     */
    public void StartJob(final int PrintingMode, final int paperSize, PageOrientation orientation, PageScaling scaling, boolean isMonochrome) {
        executor.execute(new StartJobTask(PrintingMode, paperSize, orientation, scaling, isMonochrome));
    }

    /**
     * Inner class to perform start job task.
     */
    private class StartJobTask implements Runnable {

        int m_printmode = 0;
        int m_papersize = 0;
        PageOrientation m_pageorient;
        PageScaling m_pagescaling;
        boolean m_monochrome;

        public StartJobTask(int printMode, int p_size, PageOrientation pageorient, PageScaling pagescale, boolean monochrome) {
            m_printmode = printMode;
            m_papersize = p_size;
            // Kept until the task runs, on the worker thread, so tasks of an earlier job still
            // queued or running keep that job's orientation, scaling and monochrome values.
            m_pageorient = pageorient;
            m_pagescaling = pagescale;
            m_monochrome = monochrome;
        }

        @Override
        public void run() {
            pageorient = m_pageorient;
            pagescaling = m_pagescaling;
            isMonochrome = m_monochrome;
            // Every later task checks platformServices for null, so they do nothing until this has
            // run.
            platformServices = new PlatformServices(outstream);
            platformServices.StartJob(m_printmode, m_papersize);
            pagewidth = GetPrintableWidth();
            pageheight = GetPrintableHeight();
            leftmargin = GetLeftMargin();
            topmargin = GetTopMargin();
            // Right and bottom margins are what is left of the paper after the left margin and
            // printable area. For example, paper 2550, left 75 and printable 2400 give a right
            // margin of 75.
            rightmargin = GetPaperWidth() - leftmargin - pagewidth;
            bottommargin = GetPaperHeight() - topmargin - pageheight;

            Message msg = new Message();
            msg.obj = String.format("StartJob");
            if (m_handler != null)
                m_handler.sendMessage(msg);
        }
    }

    /**
     * Returns null for colour jobs, and Canvas.drawBitmap accepts a null paint. For monochrome
     * jobs, zero saturation maps every pixel to grey before it is rasterized.
     */
    public Paint getFilterPaint()
    {
        Paint paint = null;
        if (isMonochrome)
        {
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(cm));
        }
        return paint;
    }
}
