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

public final class PrintSession extends JobTask {

    private PrintJobParams params;
    private PrintJobListener listener;
    private static AtomicBoolean running = new AtomicBoolean();
    /** The number of the last job handed out. */
    public static final AtomicInteger jobIdCounter = new AtomicInteger();
    private WakeLockHelper jobTracker;
    private volatile boolean aborted;
    private volatile boolean cancelled;
    private CLSSMakeCommand command;
    private int lastStatusDetail;
    private int jobCount;
    private String supportCode;
    public final Context context;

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

    protected PrintSession(PrintJobParams params)
    {
        super(params);
        aborted = false;
        cancelled = false;
        jobCount = 0;
        supportCode = null;
        jobTracker = new WakeLockHelper();
        command = new CLSSMakeCommand();
        this.params = params;
        context = params.context;
    }

    /**
     * Classifies one status reply for the job jobId. A negative jobId accepts replies for any job.
     * Returns -1 when the printer reports statusDetail 2, which has already been recorded as state
     * 7/3. Returns 1 when the job goes on: the printer left statuses 3 and 4, or status 6
     * cancelled the session. Returns 0 for every other case, including replies that are ignored.
     */
    private int handleStatusResponse(int jobId, CLSSResponseCommon clssresponsecommon, String s){
        if(clssresponsecommon.jobID == null){
            return 0;
        }
        try{
            int k = Integer.valueOf(clssresponsecommon.jobID).intValue();
            if(k != jobId && jobId >= 0){
                return 0;
            }
        } catch(Exception exception){
            // a job id that cannot be parsed is treated as matching
        }

        CLSSStatusInfo clssstatusinfo = null;

        try{
            clssstatusinfo = new CLSSStatusResponsePrint(s);
        }
        catch(CLSS_Exception clss_exception)
        {
            Log2.log("");
        }

        if(clssstatusinfo == null)
            return 0;

        // The support code is stored before the response==2 check, so even an ignored reply
        // replaces it, possibly with null.
        supportCode = clssstatusinfo.support_codeID;
        int j = clssstatusinfo.status;

        if(clssresponsecommon.response == 2){
            return 0;
        }
        if(j == 6){
            cancel();
            return 1;
        }
        if(j != 3 && j != 4){
            setState(2);
            return 1;
        }

        int i = clssstatusinfo.statusDetail;
        // lastStatusDetail is only updated while the status is 3 or 4. waitForStatus and
        // sendCommand may therefore read a value left over from an earlier reply.
        lastStatusDetail = i;
        if(i != 1){
        if(i == 2){
            updateState(7, 3);
            return -1;
        }

        if(i == 3)
        {
            updateState(6, 4);
            return 0;
        }

        if(i == 4){
            updateState(6, 2);
            return 0;
        }

        if(i == 6){
            updateState(6, 1);
            return 0;
        }

        if(i == 65535){
            setState(2);
            return 0;
        }
        }

        // Detail 1 and any detail not listed above (for example 5 or 7) both end here as state
        // 6/7.
        updateState(6, 7);
        return 0;
    }

    /**
     * Returns the printer's job id, or 0 on any failure; callers treat a value <= 0 as failure.
     * Status replies are checked with jobId 0, so a reply carrying another non-zero job id is
     * skipped rather than failing the start. If waitForStatus throws after the id has been parsed,
     * the parsed id is still returned.
     */
    private int sendStartJob(BjnpClient bjnpclient, int i, int j){
        int jobId = 0;
        try
        {
            String s = command.getStartJob(0, j, null, i, "2", "1");
            byte abyte0[] = NetworkUtils.stringToBytes(s);
            if(abyte0 == null)
            {
                Log2.log("");
                return 0;
            }

            int k = 0;
            CLSSResponseCommon clssresponsecommon;
            do
            {
                if(aborted)
                    throw new Exception();
                // The loop keeps polling after the whole command has been written, until reply 8
                // arrives or a status reply returns -1.
                if(k < abyte0.length)
                {
                    int l = bjnpclient.write(abyte0, k, abyte0.length - k);
                    if(l < 0)
                    {
                        Log2.log("");
                        throw new Exception();
                    }
                    k += l;
                }
                NetworkUtils.sleepQuietly(500);
                byte abyte1[] = bjnpclient.read();
                if(abyte1 == null)
                {
                    Log2.log("");
                    throw new Exception();
                }
                s = new String(abyte1, 0, abyte1.length, "UTF-8");
                clssresponsecommon = new CLSSResponseCommon(s);
                if(clssresponsecommon.operationID == 8)
                {
                    jobId = Integer.valueOf(clssresponsecommon.jobID).intValue();
                    waitForStatus(bjnpclient, jobId);
                    return jobId;
                }
            } while(clssresponsecommon.operationID != 14 || -1 != handleStatusResponse(0, clssresponsecommon, s));
            throw new Exception();
        }
        catch(Exception exception)
        {
            Log2.log("");
        }
        return jobId;
    }

    /**
     * Sends one page as a single data block: a size header through sendJpegData, then the raw
     * bytes. The size must be exact before anything is sent.
     */
    private void sendPageData(BjnpClient bjnpclient, int jobId, PageItem pageItem){
        CipherInputStream instance = null;
        InputStream inputstream = null;
        int dataS = 0;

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
                dataS = inputstream.available();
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
                    dataS = page.size();
                } else{

                    // The content stream is opened first and the decrypting stream second. Both
                    // are closed after counting and reopened in the same order, so that sending
                    // starts again from the first byte.
                    instance = pageItem.source.openStream();
                    if(instance == null)
                    {
                        Log2.log("");
                        throw new Exception("");
                    }
                    // the decrypted size is only known after reading the whole stream
                    while(instance.read() >= 0)
                    {
                        dataS++;
                    }
                    instance.close();
                    inputstream.close();

                    inputstream = context.getContentResolver().openInputStream(Uri.parse(pageItem.uri));
                    if(inputstream == null)
                    {
                        Log2.log("");
                        throw new Exception("");
                    }
                    instance = pageItem.source.openStream();
                    if(instance == null)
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
            if(instance != null)
                try
                {
                    instance.close();
                }
                catch(Exception exception2) { }
            if(inputstream != null)
                try
                {
                    inputstream.close();
                }
                catch(Exception exception3) { }
            // A page that cannot be opened is skipped, not failed. The method waits up to 50 x 100
            // ms = 5 s (less if aborted) and returns without setting aborted, so the job goes on
            // with the next step.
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
                if(!sendJpegData(bjnpclient, jobId, dataS)){
                    Log2.log("");
                    throw new Exception();
                }

                byte buffer[] = new byte[4096];
                IntervalTimer intervaltimer = new IntervalTimer(4000);
                IntervalTimer intervaltimer1 = new IntervalTimer(1000);
                while(!aborted){
                    // Every 1000 ms of sending, the loop pauses 200 ms to slow the stream down.
                    if(intervaltimer1.elapsedAndReset()){
                        NetworkUtils.sleepQuietly(200);
                    }
                    int next;
                    if(instance == null){
                        next = inputstream.read(buffer);
                    } else {
                        next = instance.read(buffer);
                    }
                    // A read of 0 bytes is treated like end of stream.
                    if(next <= 0){
                        return;
                    }
                    int writeEachMax = 0;
                    do
                    {
                        final int writeRC = bjnpclient.write(buffer, writeEachMax, next - writeEachMax);
                        if(writeRC < 0){
                            Log2.log("");
                            throw new Exception();
                        }
                        writeEachMax += writeRC;

                        // Every 4000 ms the send stops and status replies are read until one
                        // returns 1. After a -1 reply, parsing stops but reading goes on, so only
                        // an abort or a read failure ends the wait.
                        if(intervaltimer.elapsedAndReset()){
                            // poll the printer status until it reports that the job goes on
                            boolean dontNeedStatus = false;
                            boolean resumed = false;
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
                                        intervaltimer.intervalMs = 4000L;
                                        resumed = true;
                                        break;
                                    }
                                }
                                NetworkUtils.sleepQuietly(500);
                            }
                            if(!resumed){
                                return;
                            }
                        }
                    } while(writeEachMax < next);
                }
                return;
            } catch(Exception exception1){
                updateState(7, 6);
                aborted = true;
            }
        } finally {
            try{
                if(inputstream != null){
                    inputstream.close();
                }

                if(instance != null){
                    instance.close();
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
        boolean twoPagesPerJob = mode != 1 && mode != 65535;
        // The padding goes into params.pages while the loop reads from pages. In the call from
        // PrintThread both are the same list.
        List jobPages = session.params.pages;
        // jobs with two pages need an even page count
        if(jobPages.size() % 2 == 1 && twoPagesPerJob){
            // The PageItem("") pad is sent as the blank JPEG page built in sendPageData.
            // With 3 pages, for example, a fourth is added, and the jobs become (index 3, 2) and
            // (index 1, 0).
            jobPages.add(new PageItem(""));
        }

        try{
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

                    int jobId = session.sendStartJob(bjnpclient, 1, session.params.jobType);
                    if(jobId <= 0){
                        throw new CLSS_Exception();
                    }
                    if(session.aborted){
                        return;
                    }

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
                        session.waitForStatus(bjnpclient, jobId);
                        if(!session.aborted){
                            // End-of-job bytes are written in pieces. Between partial writes, one
                            // reply is read and discarded to keep the exchange in step.
                            byte workingBuffer[] = NetworkUtils.stringToBytes(session.command.getEndJob(0, jobId));
                            if(workingBuffer == null){
                                throw new Exception();
                            }
                            int totalWritten = 0;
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
                            while(!session.aborted){
                                byte readByte[] = bjnpclient.read();
                                if(readByte == null){
                                    throw new Exception();
                                }
                                final String statusStr = new String(readByte, 0, readByte.length, "UTF-8");
                                final CLSSResponseCommon resp = new CLSSResponseCommon(statusStr);
                                if(resp.operationID == 10){
                                    try{
                                        // A matching end reply after an error status cancels the
                                        // session instead of counting the job as ended. cancel()
                                        // sets aborted, which ends this loop.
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
                    // A job that did not end cleanly aborts the session. Only exceptions set the
                    // error state; an abort or cancel keeps its own state.
                    if(!jobEnded){
                        if(failed){
                            session.updateState(7, 6);
                        }
                        session.aborted = true;
                    }
                    // The count is reported for every job attempt, including one that was just
                    // aborted.
                    session.listener.onPageSpooled(++session.jobCount);
                    pageIndex--;
                }
            }
        } catch(CLSS_Exception clss_exception){
            Log2.log("");
            // State 5 is left unchanged, so a cancel is not reported as a failure.
            if(session.getStatus() != 5){
                session.updateState(7, 6);
            }
            session.aborted = true;
        }
    }

    /**
     * Used only when directPrint is off. Runs a separate setup job (mode shift, control mode, end
     * job) before any pages are sent. An abort that happened before the start does not set the
     * error state.
     */
    private boolean beginJob(BjnpClient bjnpclient){
        boolean flag = false;
        boolean cancelledBefore = false;
        try{
            if(aborted){
                cancelledBefore = true;
                throw new CLSS_Exception();
            }
            int j = sendStartJob(bjnpclient, 1, params.jobType);
            if(j <= 0){
                Log2.log("");
                throw new CLSS_Exception();
            }
            sendCommand(bjnpclient, CommandType.MODE_SHIFT, j);
            sendCommand(bjnpclient, CommandType.CONTROL_MODE, j);
            sendCommand(bjnpclient, CommandType.END_JOB, j);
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
     * Sends the data header that announces dataSize bytes. Returns true only when the whole header
     * has been written. An abort, a failed write, a failed read or a -1 status gives false.
     * jpegMode 2 selects the plain JPEG header; every other value selects the page header.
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
     * Frames str between the fixed prefix and suffix byte arrays: prefix (16 bytes), then body,
     * then suffix (7 bytes). A 10-byte body gives 33 bytes. Returns null if str cannot be
     * converted.
     */
    private static byte[] wrapCommand(String str){
        byte abyte2[] = { 
            27, 91, 75, 2, 0, 0, 31, 66, 74, 76, 
            83, 84, 65, 82, 84, 10
        };
        byte abyte3[] = { 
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

        byte abyte1[] = new byte[abyte2.length + abyte3.length + body.length];
        System.arraycopy(abyte2, 0, abyte1, 0, abyte2.length);
        System.arraycopy(body, 0, abyte1, abyte2.length, body.length);
        System.arraycopy(abyte3, 0, abyte1, abyte2.length+body.length, abyte3.length);
        return abyte1;
    }

    /**
     * Sends one command and waits for its matching reply. Mode shift waits for reply 22. End job
     * waits for reply 10 with response 1 and the same job id. Set config waits for reply 6 with
     * the same job id. Set job config waits for reply 24 with response 1. Control mode needs no
     * reply: it succeeds once every byte has been written. Throws when no success is recorded.
     */
    private void sendCommand(BjnpClient bjnpclient, int type, int jobId) throws CLSS_Exception
    {
        byte abyte0[];
        boolean succeeded;

        String s2 = null;
        String s = null;

        if(type == CommandType.MODE_SHIFT){
            s = command.getModeShift(0, jobId, "1");
            abyte0 = null;
        } else if(type == CommandType.END_JOB){
            s = command.getEndJob(0, jobId);
            abyte0 = null;
        } else if(type == CommandType.CONTROL_MODE){
            String s3 = (new StringBuilder("ControlMode=Common\nSetTime=")).append(timestamp()).append("\n").toString();
            abyte0 = wrapCommand(s3);
        } else{
            if(type == CommandType.SET_CONFIG){
                s = command.getSetConfigurationNS(params.modelName, jobId, params.settings);
            } else {
                if(type != CommandType.SET_JOB_CONFIG)
                    throw new CLSS_Exception();
                s = command.getSetJobConfiguration(jobId, timestamp(), 0);
            }
            abyte0 = null;
        }

        if(s != null){
         abyte0 = NetworkUtils.stringToBytes(s);
        }
        if(abyte0 == null){
            Log2.log("");
            throw new CLSS_Exception();
        }

        int i1 = 0;
        succeeded = false;
        CLSSResponseInfo clssresponsecommon;
        do{
            if(aborted){
                throw new CLSS_Exception();
            }
            if(i1 < abyte0.length){
                int j1 = bjnpclient.write(abyte0, i1, abyte0.length - i1);
                if(j1 < 0){
                    throw new CLSS_Exception();
                }
                i1 += j1;
            }
            NetworkUtils.sleepQuietly(500);
            byte abyte1[] = bjnpclient.read();
            if(abyte1 == null){
                throw new CLSS_Exception();
            }

            s2 = null;
            try{
                s2 = new String(abyte1, 0, abyte1.length, Charsets.DEFAULT_CHARSET);
            } catch(Exception exception){}

            clssresponsecommon = new CLSSResponseCommon(s2);
            // Every branch below ends in continue or break, so the check for reply 22 is only
            // reached for MODE_SHIFT.
            if(type != CommandType.MODE_SHIFT){
                if(type == CommandType.END_JOB){
                    if(clssresponsecommon.operationID != 10){
                        continue;
                    }
                    if(clssresponsecommon.response == 1){
                        try{
                            if(Integer.valueOf(clssresponsecommon.jobID).intValue() == jobId){
                                succeeded = true;
                            }
                        } catch(Exception exception){}
                    }
                    // Any reply 10 ends the wait. A wrong job id or response leaves succeeded
                    // false, and the command then fails.
                    break;
                }
                if(type == CommandType.CONTROL_MODE){
                    if(i1 < abyte0.length)
                        continue;
                    succeeded = true;
                    break;
                }
                if(type == CommandType.SET_CONFIG){
                    if(clssresponsecommon.operationID != 6){
                        continue;
                    }
                    if(clssresponsecommon.response != 1){
                        if(clssresponsecommon.responseDetail != 2)
                            Log2.log("");
                    } else {
                        try{
                            if(Integer.valueOf(clssresponsecommon.jobID).intValue() == jobId){
                                succeeded = true;
                            }
                        } catch(Exception exception){}
                    }
                    break;
                }
                if(type != CommandType.SET_JOB_CONFIG){
                    continue;
                }
                if(clssresponsecommon.operationID != 24){
                    continue;
                }

                if(clssresponsecommon.response != 1){
                    continue;
                }
                succeeded = true;
                break;
            }

            if(clssresponsecommon.operationID != 22){
                continue;
            }
            succeeded = true;
            break;
        } while(true);

        // A status read follows every command, so that lastStatusDetail is current for the check
        // below.
        try{
            waitForStatus(bjnpclient, jobId);
        } catch(Exception e) {
            throw new CLSS_Exception();
        }

        // A set-config reply with detail 2, while the printer's last detail was 1 or 7, is
        // reported as state 7/5 and fails the command.
        if(type == CommandType.SET_CONFIG && clssresponsecommon.responseDetail == 2){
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
     * Waits up to 10 x 100 ms = 1 s and returns early once aborted.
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
     * Only sets flags. The print thread notices them at its next check, so the job stops between
     * steps, not at once.
     */
    @Override
    public final int cancel(){
        aborted = true;
        cancelled = true;
        return 0;
    }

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
     * Retries the connection until it succeeds or the session is aborted; there is no retry limit.
     * An open result of -1 reports state 6/1; any other failure reports 6/6. Between tries it
     * waits 5 x 100 ms = 500 ms, checking for an abort.
     */
    public final BjnpClient openConnection(String host)
        throws Exception
    {
        BjnpClient bjnpclient = new BjnpClient();
        if(aborted)
            throw new Exception();
        int i = 0;
        do
        {
            i = bjnpclient.open(host);
            if(i == 0)
                return bjnpclient;
            if(i == -1)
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

    @Override
    protected final synchronized void updateState(int par1, int j)
    {
        int k = getStatus();
        int l = getErrorCode();
        if(cancelled)
        {
            // After a cancel, states 1, 3, 5, 6 and 7 become 5 and all others become 4, always
            // with detail 0.
            par1 = par1 != 1 && par1 != 3 && par1 != 5 && par1 != 6 && par1 != 7 ? 4 : 5;
            j = 0;
        }
        super.updateState(par1, j);
        // The listener is told only when the new pair differs from the values read before the
        // update.
        if(listener != null && (par1 != k || j != l))
            listener.onStatusChanged(par1);
    }

    @Override
    public final String getStatusText()
    {
        return supportCode;
    }

    /**
     * Returns true on the first status reply whose detail was not 1. Returns false on detail 1, or
     * once the 2000 ms timer reports elapsed. Throws on a -1 status or an abort. Empty reads are
     * retried every 200 ms.
     */
    private boolean waitForStatus(BjnpClient bjnpclient, int j) throws Exception {
        IntervalTimer intervaltimer = new IntervalTimer(2000);
        while(!aborted){
            if(intervaltimer.elapsedAndReset())
                return false;
            byte abyte0[] = bjnpclient.read();
            if(abyte0 == null)
            {
                NetworkUtils.sleepQuietly(200);
                continue;
            }
            String s = new String(abyte0, 0, abyte0.length, "UTF-8");
            CLSSResponseCommon clssresponsecommon = new CLSSResponseCommon(s);
            if(clssresponsecommon.operationID == 14){
                if(-1 == handleStatusResponse(j, clssresponsecommon, s))
                    throw new Exception();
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

        @Override
        public final void run(){
            jobTracker.acquire(context, "print");
            BjnpClient bjnpclient = null;
            try
            {
                try
                {
                    bjnpclient = openConnection(params.ipAddress);
                    // Direct print skips the setup job.
                    if(!params.directPrint && !beginJob(bjnpclient)){
                        Log2.log("");
                        throw new Exception();
                    }
                    if(aborted){
                        throw new Exception();
                    }
                    setState(2);
                    printPages(PrintSession.this, bjnpclient, params.pages, params.settings.duplexPrint);

                    // State 6 set during printing is kept, instead of being replaced by done (3)
                    // or cancelled (5).
                    if(PrintSession.this.getStatus() != 6){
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
                    // The 500 ms pause, taken only after an aborted job when startScan returns
                    // true, lets that exchange run before the connection is closed.
                    if(aborted && bjnpclient.startScan())
                        NetworkUtils.sleepQuietly(500);
                    bjnpclient.close();
                }
            }
            jobTracker.release();
            // This runs after the connection is closed, so a cancel is reported last, after any
            // state set during printing.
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
