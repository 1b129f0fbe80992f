/*
 * Runs one print job against a network printer over a BjnpClient connection on its own thread,
 * exchanging XML commands and replies and reporting progress to a PrintJobListener. start claims a
 * process-wide flag and launches PrintThread, which opens the connection, runs a
 * start/mode/control/end setup job unless printing directly, then calls printPages. Each page job
 * goes through sendStartJob, the configuration commands of sendCommand, sendPageData and an
 * end-job exchange. The send loops write in pieces, sleep, read a reply and hand status replies
 * (operation 14) to handleStatusResponse, which updates state and records the support code and
 * last status detail. The volatile aborted flag, set by cancel and by failures, is polled by the
 * loops so the thread winds down, while cancelled makes updateState report cancellation states
 * instead of errors.
 */
package jp.co.fenrovex.bsd.ad.sdk.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.CipherInputStream;

import jp.co.fenrovex.bsd.ad.sdk.core.charset.Charsets;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSResponseCommon;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSStatusResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSResponseInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSStatusInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.error.IntervalTimer;
import jp.co.fenrovex.bsd.ad.sdk.core.error.Log2;
import jp.co.fenrovex.bsd.ad.sdk.core.error.NetworkUtils;
import jp.co.fenrovex.bsd.ad.sdk.core.error.WakeLockHelper;
import jp.co.fenrovex.bsd.ad.sdk.core.network.BjnpClient;

/**
 * Extends JobTask, whose inherited getStatus, getErrorCode, setState and updateState hold the job
 * state that this class reads and reports.
 */
public final class PrintSession extends JobTask {

    /**
     * Job description, built from the context or passed in: pages, settings, printer address,
     * model name, job type, JPEG mode and the directPrint switch.
     */
    private PrintJobParams params;
    /**
     * Receives status changes and page-spooled counts; start sets it before the thread runs, and
     * updateState skips notifying while it is null.
     */
    private PrintJobListener listener;
    /**
     * Static, so it is shared by every instance: true from a successful start until the end of
     * that session's PrintThread.run.
     */
    private static AtomicBoolean running = new AtomicBoolean();
    /** The number of the last job handed out. */
    public static final AtomicInteger jobIdCounter = new AtomicInteger();
    /**
     * Acquired at the start of PrintThread.run and released after the connection is closed.
     */
    private WakeLockHelper wakeLock;
    /**
     * Set by cancel and by the failure paths; the send, read and wait loops check it to stop
     * early. Volatile so a change made on another thread is seen by the print thread.
     */
    private volatile boolean aborted;
    /**
     * Set only by cancel; makes updateState turn every reported state into a cancellation state
     * and makes run finish in state 5.
     */
    private volatile boolean cancelled;
    private CLSSMakeCommand command;
    /**
     * Detail code from the last status reply that handleStatusResponse got past its job and status
     * checks; read by waitForStatus and sendCommand.
     */
    private int lastStatusDetail;
    /**
     * Count of page jobs reached, incremented just before each onPageSpooled call.
     */
    private int jobCount;
    /**
     * Support code of the last parsed status reply; getStatusText returns it, and it stays null
     * until one arrives.
     */
    private String supportCode;
    public final Context context;

    /**
     * Codes for sendCommand's type argument; each picks the payload sent and the reply operation
     * that ends the wait.
     */
    public static final class CommandType
    {
        public static final int MODE_SHIFT;
        public static final int END_JOB;
        public static final int CONTROL_MODE;
        public static final int SET_CONFIG;
        public static final int SET_JOB_CONFIG;
        private static final int[] VALUES;

        static
        {
            MODE_SHIFT = 1;
            END_JOB = 2;
            CONTROL_MODE = 3;
            SET_CONFIG = 4;
            SET_JOB_CONFIG = 5;
            VALUES = new int[]{1, 2, 3, 4, 5};
        }

        protected CommandType()
        {
        }
    }


    /** A session that only holds the context, from which the job's params are made. */
    public PrintSession(Context context)
    {
        this(new PrintJobParams(context, 0));
    }

    /**
     * Shares params with JobTask and takes the context from it; the command builder and wake-lock
     * helper are new for each session.
     */
    protected PrintSession(PrintJobParams params)
    {
        super(params);
        aborted = false;
        cancelled = false;
        jobCount = 0;
        supportCode = null;
        wakeLock = new WakeLockHelper();
        command = new CLSSMakeCommand();
        this.params = params;
        context = params.context;
    }

    /**
     * Interprets one status reply for jobId and returns 1 when the printer has left states 3 and 4
     * or cancelled the job, -1 when the detail code is 2, and 0 otherwise, including replies for
     * another job. A negative jobId accepts replies for any job. Worked example: status 3 with
     * detail 4 calls updateState(6, 2) and returns 0, so the caller keeps waiting.
     */
    private int handleStatusResponse(int jobId, CLSSResponseCommon reply, String xml){
        if(reply.jobID == null){
            return 0;
        }
        try{
            int replyJobId = Integer.valueOf(reply.jobID).intValue();
            // Only a reply whose ID parses and differs is skipped; jobId 0, as sendStartJob passes
            // it, matches only replies for job 0.
            if(replyJobId != jobId && jobId >= 0){
                return 0;
            }
        } catch(Exception exception){
            // a job id that cannot be parsed is treated as matching
        }

        CLSSStatusInfo statusInfo = null;

        try{
            // A status body that fails to parse leaves statusInfo null, and the reply is ignored.
            statusInfo = new CLSSStatusResponsePrint(xml);
        }
        catch(CLSS_Exception clss_exception)
        {
            Log2.log("");
        }

        if(statusInfo == null)
            return 0;

        // Recorded before the response check, so even a reply with response 2 changes what
        // getStatusText returns.
        supportCode = statusInfo.support_codeID;
        int status = statusInfo.status;

        if(reply.response == 2){
            return 0;
        }
        // Status 6 calls cancel, which sets aborted and cancelled, so every loop stops at its next
        // check.
        if(status == 6){
            cancel();
            return 1;
        }
        // Any status other than 3 or 4 puts the job back into state 2 and returns 1, which is what
        // the sendPageData poll waits for.
        if(status != 3 && status != 4){
            setState(2);
            return 1;
        }

        int detail = statusInfo.statusDetail;
        lastStatusDetail = detail;
        // Detail 1 and any code not listed below fall through to updateState(6, 7).
        if(detail != 1){
        // Detail 2 is the only case that returns -1; sendStartJob, sendJpegData and waitForStatus
        // fail on it, while sendPageData and the end-job wait in printPages only note it in a
        // flag.
        if(detail == 2){
            updateState(7, 3);
            return -1;
        }

        if(detail == 3)
        {
            updateState(6, 4);
            return 0;
        }

        if(detail == 4){
            updateState(6, 2);
            return 0;
        }

        if(detail == 6){
            updateState(6, 1);
            return 0;
        }

        // 65535 restores state 2 but returns 0, so a caller waiting for 1 keeps polling.
        if(detail == 65535){
            setState(2);
            return 0;
        }
        }

        updateState(6, 7);
        return 0;
    }

    /**
     * Opens a printer job and returns the ID the printer assigns, or 0 when it fails before
     * parsing one; callers treat an ID of 0 or less as failure. The request is written in as many
     * pieces as write accepts, and after each round a reply is read 500 ms later, so once
     * everything is written the loop only reads. It ends on the start reply (operation 8) or on a
     * status reply rated -1.
     */
    private int sendStartJob(BjnpClient bjnpclient, int copies, int jobType){
        int jobId = 0;
        try
        {
            String xml = command.getStartJob(0, jobType, null, copies, "2", "1");
            byte data[] = NetworkUtils.stringToBytes(xml);
            if(data == null)
            {
                Log2.log("");
                return 0;
            }

            int written = 0;
            CLSSResponseCommon reply;
            do
            {
                if(aborted)
                    throw new Exception();
                if(written < data.length)
                {
                    int count = bjnpclient.write(data, written, data.length - written);
                    if(count < 0)
                    {
                        Log2.log("");
                        throw new Exception();
                    }
                    written += count;
                }
                NetworkUtils.sleepQuietly(500);
                byte replyData[] = bjnpclient.read();
                if(replyData == null)
                {
                    Log2.log("");
                    throw new Exception();
                }
                xml = new String(replyData, 0, replyData.length, "UTF-8");
                reply = new CLSSResponseCommon(xml);
                if(reply.operationID == 8)
                {
                    jobId = Integer.valueOf(reply.jobID).intValue();
                    // Consumes the first status reply after the start; if this throws, the catch
                    // below still returns the parsed jobId rather than 0.
                    waitForStatus(bjnpclient, jobId);
                    return jobId;
                }
            } while(reply.operationID != 14 || -1 != handleStatusResponse(0, reply, xml));
            throw new Exception();
        }
        catch(Exception exception)
        {
            Log2.log("");
        }
        return jobId;
    }

    /**
     * Streams one page's JPEG bytes into an open job after announcing their exact count with
     * sendJpegData. Preparation picks one of three sources: a generated blank page for an empty
     * URI, the plain content read fully into memory, or a decrypted stream whose size is counted
     * in a first pass. A failure while preparing only closes the streams and waits up to 5 s
     * unless aborted, without changing state; a failure while sending sets error (7, 6) and
     * aborted.
     */
    private void sendPageData(BjnpClient bjnpclient, int jobId, PageItem pageItem){
        CipherInputStream decrypted = null;
        InputStream inputstream = null;
        int dataSize = 0;

        // Counts the 100 ms wait steps after a preparation failure.
        int i = 0;

        try
        {
            if(pageItem.uri.equals("")){
                // blank white page
                Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.argb(255, 255, 255, 255));
                // sent as the JPEG that the data command announces
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
                inputstream = new ByteArrayInputStream(jpeg.toByteArray());
                // available() is exact here because the source is an in-memory array.
                dataSize = inputstream.available();
            } else{

                inputstream = context.getContentResolver().openInputStream(Uri.parse(pageItem.uri));
                if(inputstream == null)
                {
                    Log2.log("");
                    throw new Exception("");
                }

                if(!pageItem.isEncrypted()){
                    // available() is only an estimate for a stream that is not a plain file, so
                    // the page is read whole and sent from memory with its exact size
                    ByteArrayOutputStream page = new ByteArrayOutputStream();
                    byte chunk[] = new byte[4096];
                    for(int n; (n = inputstream.read(chunk)) >= 0; ){
                        page.write(chunk, 0, n);
                    }
                    inputstream.close();
                    inputstream = new ByteArrayInputStream(page.toByteArray());
                    dataSize = page.size();
                } else{

                    // The bytes sent come from this decrypting stream, not from inputstream;
                    // inputstream stays open beside it and is closed in the finally block.
                    decrypted = pageItem.source.openStream();
                    if(decrypted == null)
                    {
                        Log2.log("");
                        throw new Exception("");
                    }
                    // the decrypted size is only known after reading the whole stream
                    while(decrypted.read() >= 0)
                    {
                        dataSize++;
                    }
                    decrypted.close();
                    inputstream.close();

                    // Both streams are reopened because the counting pass consumed them; this
                    // second pair is the one sent.
                    inputstream = context.getContentResolver().openInputStream(Uri.parse(pageItem.uri));
                    if(inputstream == null)
                    {
                        Log2.log("");
                        throw new Exception("");
                    }
                    decrypted = pageItem.source.openStream();
                    if(decrypted == null)
                    {
                        Log2.log("");
                        throw new Exception("");
                    }
                }
            }
        }
        catch(Exception exception)
        {
            Log2.log(exception.toString());
            if(decrypted != null)
                try
                {
                    decrypted.close();
                }
                catch(Exception exception2) { }
            if(inputstream != null)
                try
                {
                    inputstream.close();
                }
                catch(Exception exception3) { }
            // Waits about 5 s (50 × 100 ms), returning at once on abort; if not aborted,
            // printPages continues with this job after the return.
            for(; i < 50 ; i ++){
                if(aborted){
                    return;
                }
                NetworkUtils.sleepQuietly(100);
            }
            return;
        }

        try{
            try{
                // The data command carries dataSize, so the bytes streamed below must add up to
                // exactly that count.
                if(!sendJpegData(bjnpclient, jobId, dataSize)){
                    Log2.log("");
                    throw new Exception();
                }

                byte buffer[] = new byte[4096];
                // statusTimer decides when to stop and poll the printer, about every 4 s of
                // sending; pauseTimer inserts a 200 ms pause about once a second.
                IntervalTimer statusTimer = new IntervalTimer(4000);
                IntervalTimer pauseTimer = new IntervalTimer(1000);
                while(!aborted){
                    if(pauseTimer.elapsedAndReset()){
                        NetworkUtils.sleepQuietly(200);
                    }
                    int next;
                    if(decrypted == null){
                        next = inputstream.read(buffer);
                    } else {
                        next = decrypted.read(buffer);
                    }
                    // End of stream ends the page normally; the finally block closes the streams.
                    if(next <= 0){
                        return;
                    }
                    int written = 0;
                    // Repeats write until the whole chunk is accepted, since write may take fewer
                    // bytes than offered.
                    do
                    {
                        final int writeRC = bjnpclient.write(buffer, written, next - written);
                        if(writeRC < 0){
                            Log2.log("");
                            throw new Exception();
                        }
                        written += writeRC;

                        if(statusTimer.elapsedAndReset()){
                            // poll the printer status until it reports that the job goes on
                            boolean dontNeedStatus = false;
                            boolean resumed = false;
                            // Reads replies 500 ms apart until one is rated 1, meaning the printer
                            // left states 3 and 4 or cancelled; replies rated 0 keep it waiting.
                            // After a -1, later replies are read but no longer parsed, so only an
                            // abort or a failed read ends the wait.
                            while(!aborted){
                                byte readBuffer[] = bjnpclient.read();
                                if(readBuffer == null){
                                    Log2.log("");
                                    throw new Exception();
                                }
                                if(!dontNeedStatus){
                                    String statusStr = new String(readBuffer, 0, readBuffer.length, "UTF-8");
                                    int statusRet = handleStatusResponse(jobId, new CLSSResponseCommon(statusStr), statusStr);
                                    if(statusRet == -1){
                                        dontNeedStatus = true;
                                    }
                                    if(statusRet == 1){
                                        statusTimer.intervalMs = 4000L;
                                        resumed = true;
                                        break;
                                    }
                                }
                                NetworkUtils.sleepQuietly(500);
                            }
                            // The poll only exits without a resume when aborted, so the page ends
                            // here.
                            if(!resumed){
                                return;
                            }
                        }
                    } while(written < next);
                }
                return;
            } catch(Exception exception1){
                // Any write, read or reply failure while sending marks error (7, 6) and aborts the
                // whole session.
                updateState(7, 6);
                aborted = true;
            }
        } finally {
            try{
                if(inputstream != null){
                    inputstream.close();
                }

                if(decrypted != null){
                    decrypted.close();
                }

            } catch(IOException ioe){
            }
        }
    }

    /**
     * Prints every page params.settings.copies times, from the last list index down to the first,
     * one printer job per page. In modes other than 1 and 65535, one job carries two pages:
     * pageIndex and pageIndex-1.
     */
    static void printPages(PrintSession session, BjnpClient bjnpclient, List pages, int mode){
        // Modes 1 and 65535 send one page per job; run passes duplexPrint as the mode, and any
        // other value pairs pages.
        boolean twoPagesPerJob = mode != 1 && mode != 65535;
        // The pad goes into params.pages; run passes that same list as pages, so the loop below
        // sees it.
        List jobPages = session.params.pages;
        // jobs with two pages need an even page count
        if(jobPages.size() % 2 == 1 && twoPagesPerJob){
            // The PageItem("") pad is sent as the blank JPEG page built in sendPageData.
            // With 3 pages, for example, a fourth is added, and the jobs become (index 3, 2) and
            // (index 1, 0).
            jobPages.add(new PageItem(""));
        }

        try{
            // Each copy repeats the whole backward walk, and copies of 0 or less prints nothing.
            // With copies 2 and four paired pages the jobs are (3, 2), (1, 0), (3, 2), (1, 0).
            for(int copyCount = session.params.settings.copies; copyCount-- > 0; ){
                int pageIndex = pages.size() - 1;
                while(pageIndex >= 0){
                    if(session.aborted){
                        return;
                    }

                    // wait until the page is ready
                    while(!((PageItem) pages.get(pageIndex)).ready.get()){
                        NetworkUtils.sleepQuietly(200);
                        if(session.aborted){
                            return;
                        }
                    }

                    // Each printer job starts with a copy count of 1; further copies come from the
                    // outer loop.
                    int jobId = session.sendStartJob(bjnpclient, 1, session.params.jobType);
                    if(jobId <= 0){
                        // Caught at the end of this method, which marks error (7, 6) unless status
                        // is 5 and sets aborted.
                        throw new CLSS_Exception();
                    }
                    if(session.aborted){
                        return;
                    }

                    // Direct printing adds a job configuration command; both configuration
                    // commands wait for their own replies and throw CLSS_Exception on failure.
                    if(session.params.directPrint){
                        session.sendCommand(bjnpclient, CommandType.SET_JOB_CONFIG, jobId);
                    }

                    if(session.aborted){
                        return;
                    }

                    session.sendCommand(bjnpclient, CommandType.SET_CONFIG, jobId);
                    if(session.aborted){
                        return;
                    }

                    session.sendPageData(bjnpclient, jobId, (PageItem) pages.get(pageIndex));
                    if(session.aborted){
                        return;
                    }

                    // The second page of the pair goes into the same job after a short pause;
                    // pageIndex now points at it, and the decrement at the bottom moves past it.
                    if(mode != 1 && mode != 65535){
                        session.waitBriefly();
                        pageIndex--;
                        while(!((PageItem) pages.get(pageIndex)).ready.get()){
                            NetworkUtils.sleepQuietly(200);
                            if(session.aborted){
                                return;
                            }
                        }
                        session.sendPageData(bjnpclient, jobId, (PageItem) pages.get(pageIndex));
                    }
                    if(session.aborted){
                        return;
                    }

                    session.waitBriefly();
                    boolean jobEnded = false;
                    boolean failed = false;
                    try{
                        // Drains one status reply before the end-job request; a status rated -1
                        // throws and marks the job failed.
                        session.waitForStatus(bjnpclient, jobId);
                        if(!session.aborted){
                            byte workingBuffer[] = NetworkUtils.stringToBytes(session.command.getEndJob(0, jobId));
                            if(workingBuffer == null){
                                throw new Exception();
                            }
                            int totalWritten = 0;
                            // Writes the end-job request in pieces; between pieces a reply is read
                            // and discarded, and a failed read throws.
                            while(true){
                                final int writeRC = bjnpclient.write(workingBuffer, totalWritten, workingBuffer.length - totalWritten);
                                if(writeRC < 0){
                                    throw new Exception();
                                }
                                if(session.aborted){
                                    break;
                                }

                                totalWritten += writeRC;
                                if(totalWritten >= workingBuffer.length){
                                    break;
                                }
                                NetworkUtils.sleepQuietly(500);
                                if(bjnpclient.read() == null){
                                    throw new Exception();
                                }
                            }
                            boolean errorReported = false;
                            // Waits for the end-job reply (operation 10) for this job with
                            // response 1. If a status reply rated -1 came first, that reply calls
                            // cancel instead of ending the job cleanly, and the loop ends through
                            // aborted. A reply whose ID does not parse is skipped.
                            while(!session.aborted){
                                byte readByte[] = bjnpclient.read();
                                if(readByte == null){
                                    throw new Exception();
                                }
                                final String statusStr = new String(readByte, 0, readByte.length, "UTF-8");
                                final CLSSResponseCommon resp = new CLSSResponseCommon(statusStr);
                                if(resp.operationID == 10){
                                    try{
                                        if(Integer.valueOf(resp.jobID).intValue() == jobId && resp.response == 1){
                                            if(!errorReported){
                                                jobEnded = true;
                                                break;
                                            }
                                            session.cancel();
                                        }
                                    } catch(Exception toss) {
                                    }
                                } else if(resp.operationID == 14 && -1 == session.handleStatusResponse(jobId, resp, statusStr)){
                                    errorReported = true;
                                }
                                NetworkUtils.sleepQuietly(500);
                            }
                        }
                    }
                    catch(Exception exception2)
                    {
                        failed = true;
                    }
                    // A job that did not end cleanly stops the remaining pages and copies; only a
                    // thrown failure sets error (7, 6), so a cancel keeps its cancellation state.
                    if(!jobEnded){
                        if(failed){
                            session.updateState(7, 6);
                        }
                        session.aborted = true;
                    }
                    // Runs for each job that reaches this point, ended cleanly or not, so the
                    // listener also hears of the last job before an abort.
                    session.listener.onPageSpooled(++session.jobCount);
                    pageIndex--;
                }
            }
        } catch(CLSS_Exception clss_exception){
            Log2.log("");
            // Status 5, the state a cancel leads to, is not overwritten by the error.
            if(session.getStatus() != 5){
                session.updateState(7, 6);
            }
            session.aborted = true;
        }
    }

    /**
     * Runs a setup job before the pages when not printing directly: it starts a job, then sends
     * the mode shift, the timestamped control-mode command and the end-job command, each waiting
     * for its reply. Returns true only if all four succeed; on failure it marks error (7, 6),
     * unless the session was already aborted on entry, and sets aborted.
     */
    private boolean beginJob(BjnpClient bjnpclient){
        boolean flag = false;
        boolean cancelledBefore = false;
        try{
            if(aborted){
                cancelledBefore = true;
                throw new CLSS_Exception();
            }
            int jobId = sendStartJob(bjnpclient, 1, params.jobType);
            if(jobId <= 0){
                Log2.log("");
                throw new CLSS_Exception();
            }
            sendCommand(bjnpclient, CommandType.MODE_SHIFT, jobId);
            sendCommand(bjnpclient, CommandType.CONTROL_MODE, jobId);
            sendCommand(bjnpclient, CommandType.END_JOB, jobId);
            flag = true;
        } catch(CLSS_Exception clss_exception){
            if(!cancelledBefore){
                updateState(7, 6);
            }
            aborted = true;
        }
        return flag;
    }

    /**
     * Announces a JPEG of dataSize bytes for jobId and returns true once the whole command is
     * written; jpegMode 2 chooses one command form and any other value the page form. Between
     * partial writes it sleeps 500 ms and reads a reply; a failed read, an abort or a status reply
     * rated -1 ends with false.
     */
    private boolean sendJpegData(BjnpClient bjnpclient, int jobId, int dataSize){
        boolean flag = false;
        try {
            String s;
            if(params.jpegMode == 2){
                s = command.getSendDataJPEG(jobId, dataSize);
            } else{
                s = command.getSendDataJPEGPAGE(jobId, dataSize);
            }


            byte buffer[] = NetworkUtils.stringToBytes(s);
            if(buffer == null){
            throw new Exception();
            }
            int totalWritten = 0;
            int nextWriteSize = 0;

            do{
                nextWriteSize = buffer.length - totalWritten;
                final int writeRC = bjnpclient.write(buffer, totalWritten, nextWriteSize);
                if(writeRC < 0){
                    Log2.log("");
                    throw new Exception();
                }
                // Checked before the completion test, so an abort wins even when this write
                // finished the command.
                if(aborted){
                    throw new Exception();
                }

                totalWritten += writeRC;
                if (totalWritten >= buffer.length) {
                    return true;
                }

                NetworkUtils.sleepQuietly(500);
                byte statusData[] = null;
                statusData = bjnpclient.read();
                if(statusData == null){
                    Log2.log("");
                    throw new Exception();
                }

                final String statusStr = new String(statusData, 0, statusData.length, "UTF-8");
                final CLSSResponseCommon resp = new CLSSResponseCommon(statusStr);
                if(resp.operationID == 14){
                    if(-1 == handleStatusResponse(jobId, resp, statusStr)){
                        throw new Exception();
                    }
                }


            } while(true);
        } catch(Exception e){
            Log2.log(e.toString());
        }

        return flag;
    }

    /**
     * Frames a plain-text command between a fixed 16-byte prefix and a fixed 7-byte suffix,
     * returning null if the text can't be converted. For a 40-byte body the result is 63 bytes:
     * prefix at 0, body at 16, suffix at 56.
     */
    private static byte[] wrapCommand(String str){
        byte prefix[] = { 
            27, 91, 75, 2, 0, 0, 31, 66, 74, 76, 
            83, 84, 65, 82, 84, 10
        };
        byte suffix[] = { 
            66, 74, 76, 69, 78, 68, 10
        };
        byte body[] = null;

        try{
            body = NetworkUtils.stringToBytes(str);
            if(body == null){
                throw new Exception();
            }
        }catch(Exception e){
            return null;
        }

        byte framed[] = new byte[prefix.length + suffix.length + body.length];
        System.arraycopy(prefix, 0, framed, 0, prefix.length);
        System.arraycopy(body, 0, framed, prefix.length, body.length);
        System.arraycopy(suffix, 0, framed, prefix.length+body.length, suffix.length);
        return framed;
    }

    /**
     * Sends one command of the given CommandType for jobId, waits for its reply, then drains one
     * status reply with waitForStatus; throws CLSS_Exception on abort, on any write or read
     * failure, or when the reply does not confirm success. Each round writes what is still unsent,
     * sleeps 500 ms and reads one reply, so replies that don't match are skipped until the
     * expected operation arrives.
     */
    private void sendCommand(BjnpClient bjnpclient, int type, int jobId) throws CLSS_Exception
    {
        byte data[];
        boolean succeeded;

        String replyXml = null;
        String xml = null;

        if(type == CommandType.MODE_SHIFT){
            xml = command.getModeShift(0, jobId, "1");
            data = null;
        } else if(type == CommandType.END_JOB){
            xml = command.getEndJob(0, jobId);
            data = null;
        } else if(type == CommandType.CONTROL_MODE){
            // The control-mode command is plain text with the current timestamp, framed by
            // wrapCommand rather than built as XML.
            String controlMode = (new StringBuilder("ControlMode=Common\nSetTime=")).append(timestamp()).append("\n").toString();
            data = wrapCommand(controlMode);
        } else{
            if(type == CommandType.SET_CONFIG){
                xml = command.getSetConfigurationNS(params.modelName, jobId, params.settings);
            } else {
                // Any type other than the five codes fails before anything is sent.
                if(type != CommandType.SET_JOB_CONFIG)
                    throw new CLSS_Exception();
                xml = command.getSetJobConfiguration(jobId, timestamp(), 0);
            }
            data = null;
        }

        if(xml != null){
         data = NetworkUtils.stringToBytes(xml);
        }
        if(data == null){
            Log2.log("");
            throw new CLSS_Exception();
        }

        int written = 0;
        succeeded = false;
        CLSSResponseInfo reply;
        do{
            if(aborted){
                throw new CLSS_Exception();
            }
            if(written < data.length){
                int count = bjnpclient.write(data, written, data.length - written);
                if(count < 0){
                    throw new CLSS_Exception();
                }
                written += count;
            }
            NetworkUtils.sleepQuietly(500);
            byte replyData[] = bjnpclient.read();
            if(replyData == null){
                throw new CLSS_Exception();
            }

            replyXml = null;
            try{
                replyXml = new String(replyData, 0, replyData.length, Charsets.DEFAULT_CHARSET);
            } catch(Exception exception){}

            reply = new CLSSResponseCommon(replyXml);
            // Reply matching: MODE_SHIFT waits for operation 22, END_JOB for 10, SET_CONFIG for 6,
            // SET_JOB_CONFIG for 24 with response 1, and CONTROL_MODE accepts any reply once every
            // byte is written.
            if(type != CommandType.MODE_SHIFT){
                // An end-job reply stops the wait whatever its result; success also needs response
                // 1 and this job's ID.
                if(type == CommandType.END_JOB){
                    if(reply.operationID != 10){
                        continue;
                    }
                    if(reply.response == 1){
                        try{
                            if(Integer.valueOf(reply.jobID).intValue() == jobId){
                                succeeded = true;
                            }
                        } catch(Exception exception){}
                    }
                    break;
                }
                if(type == CommandType.CONTROL_MODE){
                    if(written < data.length)
                        continue;
                    succeeded = true;
                    break;
                }
                if(type == CommandType.SET_CONFIG){
                    if(reply.operationID != 6){
                        continue;
                    }
                    // A refusal with detail 2 is not logged here; it is judged after the status
                    // wait below.
                    if(reply.response != 1){
                        if(reply.responseDetail != 2)
                            Log2.log("");
                    } else {
                        try{
                            if(Integer.valueOf(reply.jobID).intValue() == jobId){
                                succeeded = true;
                            }
                        } catch(Exception exception){}
                    }
                    break;
                }
                if(type != CommandType.SET_JOB_CONFIG){
                    continue;
                }
                if(reply.operationID != 24){
                    continue;
                }

                if(reply.response != 1){
                    continue;
                }
                succeeded = true;
                break;
            }

            // MODE_SHIFT path: only operation 22 ends the wait.
            if(reply.operationID != 22){
                continue;
            }
            succeeded = true;
            break;
        } while(true);

        try{
            // Consumes the status reply that follows, updating lastStatusDetail when it matches
            // the job.
            waitForStatus(bjnpclient, jobId);
        } catch(Exception e) {
            throw new CLSS_Exception();
        }

        // Example: SET_CONFIG refused with detail 2 while the last status detail is 1 or 7 reports
        // error (7, 5) before failing; with any other detail it fails without that state.
        if(type == CommandType.SET_CONFIG && reply.responseDetail == 2){
            if(lastStatusDetail == 1 || lastStatusDetail == 7){
                updateState(7, 5);
                throw new CLSS_Exception();
            }
        }

        if(succeeded){
            return;
        } else {
            throw new CLSS_Exception();
        }
    }

    /**
     * Pauses about 1 s in 100 ms steps, cut short by an abort.
     */
    private void waitBriefly(){
        for(int i = 0; i < 10; i ++){
            if(!aborted){
                NetworkUtils.sleepQuietly(100);
            } else {
                break;
            }
        }
    }

    /**
     * 14 ASCII digits in the device's default time zone. A new formatter is made on each call, which
     * also keeps this usable from more than one thread.
     */
    private static String timestamp(){
        Date date = new Date();
        SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        return simpledateformat.format(date);
    }

    /**
     * Only raises the two flags and returns 0; the print thread notices aborted at its next check,
     * and run then settles on state 5.
     */
    @Override
    public final int cancel(){
        aborted = true;
        cancelled = true;
        return 0;
    }

    /**
     * Returns 0 when the print thread was launched, -1 if another session holds the flag or this
     * one's status is not 1. The listener is stored before the thread starts.
     */
    @Override
    public final int start(PrintJobListener printjoblistener){
        // running is static, so only one session in the process can print at a time. It is cleared
        // at the end of PrintThread.run, or here when this session can't start.
        if(!running.compareAndSet(false, true)){
            return -1;
        }
        if(getStatus() == 1){
            listener = printjoblistener;
            (new PrintThread()).start();
            return 0;
        } else {
            running.set(false);
            return -1;
        }
    }

    /**
     * Keeps trying to open host until open returns 0, reporting state (6, 1) for a result of -1
     * and (6, 6) for any other failure, with about 500 ms between tries. There is no retry limit:
     * only an abort ends it, by throwing.
     */
    public final BjnpClient openConnection(String host)
        throws Exception
    {
        BjnpClient bjnpclient = new BjnpClient();
        if(aborted)
            throw new Exception();
        int result = 0;
        do
        {
            result = bjnpclient.open(host);
            if(result == 0)
                return bjnpclient;
            if(result == -1)
                updateState(6, 1);
            else
                updateState(6, 6);
            for(int k = 0; k < 5; k++){
                if(aborted)
                    throw new Exception();
                NetworkUtils.sleepQuietly(100);
            }

        } while(true);
    }

    /**
     * Synchronized, so concurrent calls apply and notify one at a time. When cancelled, states 1,
     * 3, 5, 6 and 7 become 5 and any other becomes 4, with error code 0, so a failure reported as
     * (7, 6) after a cancel appears as (5, 0). The listener hears only of real changes, judged
     * against the values before this call, and receives the mapped state.
     */
    @Override
    protected final synchronized void updateState(int state, int errorCode)
    {
        int oldState = getStatus();
        int oldErrorCode = getErrorCode();
        if(cancelled)
        {
            state = state != 1 && state != 3 && state != 5 && state != 6 && state != 7 ? 4 : 5;
            errorCode = 0;
        }
        super.updateState(state, errorCode);
        if(listener != null && (state != oldState || errorCode != oldErrorCode))
            listener.onStatusChanged(state);
    }

    @Override
    public final String getStatusText()
    {
        return supportCode;
    }

    /**
     * Reads replies until the first status reply (operation 14), returning true unless
     * lastStatusDetail is 1, or returns false once the 2-second timer reports elapsed. A null read
     * is retried after 200 ms and other operations are skipped. It throws when aborted or when the
     * status is rated -1; callers in this class ignore the boolean and rely only on the exception.
     */
    private boolean waitForStatus(BjnpClient bjnpclient, int jobId) throws Exception {
        IntervalTimer intervaltimer = new IntervalTimer(2000);
        while(!aborted){
            if(intervaltimer.elapsedAndReset())
                return false;
            byte replyData[] = bjnpclient.read();
            if(replyData == null)
            {
                NetworkUtils.sleepQuietly(200);
                continue;
            }
            String xml = new String(replyData, 0, replyData.length, "UTF-8");
            CLSSResponseCommon reply = new CLSSResponseCommon(xml);
            if(reply.operationID == 14){
                if(-1 == handleStatusResponse(jobId, reply, xml))
                    throw new Exception();
                // lastStatusDetail is only refreshed when this reply got past
                // handleStatusResponse's checks, so it can still hold an earlier reply's detail.
                if(lastStatusDetail == 1){
                    return false;
                } else{
                    return true;
                }
            }
        }
        throw new Exception();
    }

    private final class PrintThread extends Thread
    {

        /**
         * Holds the wake lock for the whole job, opens the connection, runs beginJob unless
         * printing directly, sets state 2 and prints the pages. Final state: 3 on success, 5 when
         * cancelled, unchanged when the status is 6, and (7, 6) for an exception unless already
         * aborted. The running flag is cleared at the end so another session can start.
         */
        @Override
        public final void run(){
            wakeLock.acquire(context, "print");
            BjnpClient bjnpclient = null;
            try
            {
                try
                {
                    bjnpclient = openConnection(params.ipAddress);
                    if(!params.directPrint && !beginJob(bjnpclient)){
                        Log2.log("");
                        throw new Exception();
                    }
                    if(aborted){
                        throw new Exception();
                    }
                    setState(2);
                    printPages(PrintSession.this, bjnpclient, params.pages, params.settings.duplexPrint);

                    // A state 6 left by the last status reply is kept as the final state.
                    if(PrintSession.this.getStatus() != 6){
                        // An abort without cancel keeps whatever error state the failure set.
                        if(!aborted && !cancelled){
                            setState(3);
                        } else if(cancelled){
                            setState(5);
                        }
                    }
                }
                catch(Exception exception)
                {
                    if(!aborted){
                        updateState(7, 6);
                    }
                }
            }
            finally
            {
                if(bjnpclient != null)
                {
                    // After an abort, a 500 ms pause follows a successful startScan before the
                    // connection is closed.
                    if(aborted && bjnpclient.startScan())
                        NetworkUtils.sleepQuietly(500);
                    bjnpclient.close();
                }
            }
            wakeLock.release();
            // Repeated here so a cancel that arrived after the checks above still ends in state 5.
            if(cancelled)
                setState(5);
            running.set(false);
        }

        private PrintThread()
        {
            super();
        }

    }

}
