package jp.co.fenrovex.bsd.ad.sdk.print;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.cache.PrintSettings;

/**
 * What a print job needs: the printer, its settings and the pages.
 */
public final class PrintJobParams {
    public final Context context;
    public final int jobNumber;
    public String ipAddress;
    public String macAddress;
    public String modelName;
    public String printerName;
    public PrintSettings settings = new PrintSettings();
    public List pages = new ArrayList();
    public int hostEnvironment;
    public int binInfoMode;
    public boolean supportsDateTime;
    public int nextPage;
    public int deviceSideGuide;
    public int dvdPrintPreparation;
    /** The job type of StartJob. */
    public int jobType;
    /** 2 sends pages as JPEG files, anything else as JPEG pages. */
    public int jpegMode;
    /** Sends each page's job configuration and skips the setup job. */
    public boolean directPrint;
    /** Parameters of the job and page configuration commands over port 9100 (0 = none). */
    public int jobParam;
    public int pageParamA;
    public int pageParamB;
    /** The task running the job, once started. */
    public JobTask task;

    public PrintJobParams(Context context, int jobNumber) {
        this.context = context;
        this.jobNumber = jobNumber;
    }

    /** Starts the job over BJNP; 0 when started, -1 when the printer is busy with another. */
    public int start(PrintJobListener listener) {
        task = new PrintSession(this);
        return task.start(listener);
    }
}
