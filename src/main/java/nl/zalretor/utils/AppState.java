package nl.zalretor.utils;

import android.content.Context;
import android.net.Uri;

import com.hp.apdk.PAPER_SIZE;
import com.hp.apdkprintservice.APDKPrintService;
import com.hp.apdkprintservice.PageOrientation;
import com.hp.apdkprintservice.PageScaling;

import java.util.HashMap;
import java.util.Map;

/**
 * What the print screen shows and prints: the document, its pages' preview images (private files)
 * and the print settings. ps is set while a job runs.
 */
public class AppState {
    public enum DocType { ePDF, ePicture }

    /** Counts every image name ever given, so that names stay unique across resets. */
    private static int imageCount = 0;

    public Uri docToPrint;
    public DocType docType;
    public int docTotalPages;
    public int docCurrentPage;
    public Map<Integer, String> pageImages = new HashMap<>();
    public Map<Integer, Boolean> renderedImages = new HashMap<>();
    public APDKPrintService ps;
    public int printmode;
    public PAPER_SIZE destSize;
    public PageOrientation destOrient;
    public PageScaling destScaling;
    public boolean isMonochrome;
    public String destName;
    public String destType;

    /** Deletes the preview images and forgets them. */
    public void ResetImages(Context context) {
        for (String name : pageImages.values()) {
            context.deleteFile(name);
        }
        pageImages.clear();
        renderedImages.clear();
    }

    /** Gives the page a new image file name and returns it. */
    public String assignNewImage(int page) {
        String name;
        synchronized (AppState.class) {
            name = "page" + page + "_" + (++imageCount) + ".png";
        }
        pageImages.put(page, name);
        return name;
    }

    public String assignNewImageForCurrentPage() {
        return assignNewImage(docCurrentPage);
    }
}
