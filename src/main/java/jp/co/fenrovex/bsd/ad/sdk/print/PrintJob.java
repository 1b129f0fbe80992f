/*
 * Runs one print job over a raw port-9100 connection while a separate thread polls the printer for
 * that job's status. start claims a process-wide flag and launches PrintThread. PrintThread opens
 * the data socket, starts StatusPoller and calls sendPages, which sends start job, configuration,
 * each page's data and end job in that order. The poller learns the printer's job number and hands
 * it to sendStartJob through remoteJobId and a notify on lock, then turns status answers into
 * state changes and page reports. The two threads and cancel share the stopped, cancelled,
 * jobStarted and cancelSent flags and the two per-job maps.
 */
package jp.co.fenrovex.bsd.ad.sdk.print;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.fenrovex.bsd.ad.sdk.core.charset.Charsets;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSStatusResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.error.Log2;
import jp.co.fenrovex.bsd.ad.sdk.core.error.IntervalTimer;
import jp.co.fenrovex.bsd.ad.sdk.core.error.NetworkUtils;
import jp.co.fenrovex.bsd.ad.sdk.core.error.WakeLockHelper;
import jp.co.fenrovex.bsd.ad.sdk.core.network.CHMPSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.Port9100Socket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.Transport;

/**
 * Job states go through updateState and setState inherited from JobTask; start must succeed before
 * anything is sent, and cancel may be called from any thread afterwards.
 */
public final class PrintJob extends JobTask {
    /**
     * Monitor shared by three threads: sendStartJob waits on it for the printer job number, the
     * poller and cancel notify it, and every onPageSpooled call is made while holding it.
     */
    private final Object lock = new Object();
    private final CLSSMakeCommand commandBuilder = new CLSSMakeCommand();
    private PrintJobListener listener;
    /**
     * Highest page number passed to onPageSpooled; both the poller and PrintThread's finally raise
     * it one step at a time, so a number is never reported twice.
     */
    private int pagesReported;
    private boolean colorJob;
    private boolean jobStarted;
    private String supportCode;
    /**
     * Set by cancel, by a failed send, or by the poller; every send and wait loop checks it and
     * returns, and this class never clears it.
     */
    private boolean stopped;
    /**
     * Set only by cancel or by printer status 6; it makes updateState report only cancelled states
     * and makes PrintThread end with setState(5).
     */
    private boolean cancelled;
    private StatusPoller statusThread;
    /**
     * Set by the poller when a status write returns a negative result, so sendStartJob stops
     * waiting for a job number.
     */
    private boolean connectFailed;
    /**
     * Printer-side job number, 0 until the poller reads a positive one; it goes into every status
     * request and the cancel command, and sendStartJob returns it as the session id.
     */
    private AtomicInteger remoteJobId = new AtomicInteger(0);
    /**
     * Local id, a new UUID per sendPages call; the poller captures it to parse each answer and to
     * key the two maps.
     */
    private String jobId;
    /**
     * Keyed by local id: true while the printer's answers carry the job, false once an answer with
     * a nonzero result arrives; sendPages waits for false after the end job.
     */
    private Map<String, Boolean> jobFinished = new HashMap<>();
    /**
     * Keyed by local id: false from sendPages until the poller reads a positive printer job
     * number, then true; it decides whether the poller handles full status or looks for the
     * number.
     */
    private Map<String, Boolean> jobRegistered = new HashMap<>();
    /**
     * Set once the poller writes the cancel command or PrintThread sends its closing end job, so
     * neither is sent more than once.
     */
    private boolean cancelSent;

    /**
     * Single byte written every 15 s while sendPages waits for the printer to drop the job.
     */
    private static final byte[] ZERO_BYTE = new byte[1];
    /**
     * Static, so at most one PrintJob in the process runs at a time; start claims it and the
     * PrintThread finally always releases it.
     */
    private static AtomicBoolean running = new AtomicBoolean();

    /**
     * Only stores the parameters in JobTask; nothing is sent until start.
     */
    public PrintJob(PrintJobParams params) {
        super(params);
    }

    // background thread polling printer for status updates to this JOB;
    // it will update internal state for the user as well as manage
    // the remote job ID as well as when to send the remote cancel.
    private final class StatusPoller extends Thread {
        /**
         * Set in PrintThread's finally; the sleep loop checks it every 100 ms, so the poller ends
         * after at most its current request plus 100 ms.
         */
        boolean stopRequested = false;
        /**
         * Milliseconds between polls, used in whole 100 ms steps: 100 until the job starts, 1000
         * while the printer reports status 3 or 4, 4000 otherwise.
         */
        private int pollInterval = 100;
        private String address;

        public StatusPoller(String address) {
            this.address = address;
        }

        /**
         * Turns one parsed answer into job state; a stop it sets here is turned into a cancel
         * command by run right after the call.
         */
        private void handleStatus(CLSSStatusResponsePrint status) {
            if (status.jobID == null)
                return;     // no status for this job in this response

            supportCode = status.support_codeID; // keep this in case the user wants to read it
            switch (status.status) {
                // Status 6 ends the job as cancelled: stopped makes the send loops return and
                // makes run write the cancel command.
                case 6:
                    stopped = true;
                    cancelled = true;
                    setState(4);
                    break;
                // Statuses 3 and 4 are polled every second; detail 2 also stops the job, 65535
                // returns to state 2, and every other detail only updates the state.
                case 3:
                case 4:
                    pollInterval = 1000;
                    switch (status.statusDetail) {
                        case 2:
                            updateState(7, 3);
                            stopped = true;
                            break;
                        case 3:
                            updateState(6, 4);
                            break;
                        case 4:
                            updateState(6, 2);
                            break;
                        case 6:
                            updateState(6, 1);
                            break;
                        case 7:
                            updateState(7, 5);
                            break;
                        case 65535:
                            setState(2);
                            break;
                        case 1:
                        default:
                            updateState(6, 7);
                    }
                    break;
                // Any other status counts as printing; complete_impression is halved with integer
                // division for two-sided jobs. Example: 5 two-sided with pagesReported at 0 gives
                // 2, so the listener gets onPageSpooled(1) then onPageSpooled(2).
                default:
                    setState(2);
                    pollInterval = 4000;
                    int pagesCompleted = status.complete_impression;
                    if (isTwoSided())
                        pagesCompleted /= 2;
                    synchronized (lock) {
                        while (pagesReported < pagesCompleted) {
                            pagesReported++;
                            listener.onPageSpooled(pagesReported);
                        }
                    }
            }
        }

        @Override
        public void run() {
            // Each pass opens a fresh CHMPSocket, sends one status request and reads one answer;
            // every failure path continues to the next pass, and the socket is closed in finally.
            while (true) {
                // loop in 100ms steps instead of a single
                // big sleep so the user can stop this.
                for (int j = pollInterval / 100; j > 0; j--) {
                    NetworkUtils.sleepQuietly(100);
                    if (stopRequested)
                        return;
                    if (!jobStarted)
                        break;
                }

                // Before sendStartJob sets jobStarted no request is sent; resetting the interval
                // to 100 makes polling begin within about 100 ms of the start command.
                if (!jobStarted) {
                    pollInterval = 100;
                    continue;
                }

                CHMPSocket connection = new CHMPSocket(0);
                if (connection.open(address) != 0) {
                    Log2.log("");
                    continue;
                }

                try {
                    // Still 0 until a positive job number has been read from an earlier answer.
                    int jobId = remoteJobId.get();
                    String cmd = commandBuilder.getGetStatusPrint(jobId);
                    if (cmd == null) {
                        continue;
                    }

                    byte[] cmdBytes = cmd.getBytes(Charsets.UTF8);
                    int result = connection.write(cmdBytes, 0, cmdBytes.length);
                    // A short write is retried on the next pass; only a negative result counts as
                    // a lost connection and wakes the waiting sendStartJob.
                    if (result != cmdBytes.length) {
                        if (result < 0) {
                            Log2.log("");
                            connectFailed = true; // wakes up sendStartJob
                            synchronized (lock) {
                                lock.notify();
                            }
                        }
                        continue;
                    }

                    byte[] responseData = connection.read();
                    if (responseData == null) {
                        Log2.log("");
                        continue;
                    }

                    String response = new String(responseData, 0, responseData.length, Charsets.UTF8);
                    String thisJobId = PrintJob.this.jobId; // capture before it might change

                    CLSSStatusResponsePrint parsed = new CLSSStatusResponsePrint(response, thisJobId);
                    if (parsed.result == 0) {
                        // Once the job is registered, answers drive state through handleStatus,
                        // and a stop becomes one cancel command on this same connection.
                        if (jobRegistered.get(thisJobId)) {
                            handleStatus(parsed);

                            if (stopped && !cancelSent) {
                                try {
                                    String cancelCommand = commandBuilder.getCancelJob(0, jobId);
                                    connection.write(cancelCommand.getBytes(Charsets.UTF8), 0, cancelCommand.length());
                                    cancelSent = true;
                                } catch (CLSS_Exception e) {
                                    Log2.log("");
                                }
                            }
                            continue;
                        }
                        // Before registration, a positive job number registers the job, marks it
                        // as reported and wakes sendStartJob; a missing or non-numeric number
                        // throws NumberFormatException and falls through to the log call.
                        try {
                            int gotJobId = Integer.valueOf(parsed.jobID);
                            if (gotJobId > 0) {
                                remoteJobId.set(gotJobId);
                                jobFinished.put(thisJobId, true);
                                jobRegistered.put(thisJobId, true);
                                synchronized (lock) {
                                    lock.notify();
                                }
                            }
                            continue;
                        } catch (NumberFormatException e) {
                            // no job number in this answer
                        }
                    } else {
                        // A nonzero result means the answer does not carry this job; this false
                        // ends the wait after the end job in sendPages.
                        jobFinished.put(thisJobId, false);
                        // Before registration, result 1 is reparsed without the job id so
                        // printer-wide state can be reported while sendStartJob waits: detail 3
                        // gives (6, 4), any other detail gives (6, 1).
                        if (parsed.result == 1 && !jobRegistered.get(thisJobId)) {
                            parsed = new CLSSStatusResponsePrint(response);
                            if (parsed.result == 0) {
                                switch (parsed.statusDetail) {
                                    case 3:
                                        updateState(6, 4);
                                        break;
                                    default:
                                        updateState(6, 1);
                                }
                                continue;
                            }
                        }
                    }
                    Log2.log("");
                } catch (CLSS_Exception e) {
                    Log2.log("");
                } finally {
                    // Runs on every continue inside the try as well, so each pass closes its own
                    // socket.
                    connection.close();
                }
            }
        }
    }

    // sends the START_JOB CLSS command and blocks until reply or stopped.
    // returns the printer's job id (0 if none arrived) or -1 on failure.
    private int sendStartJob(Port9100Socket connection, int copies, int jobType) {
        String cmd;
        try {
            cmd = commandBuilder.getStartJob(0, jobType, jobId, copies, "2", "1");
        } catch (CLSS_Exception e) {
            Log2.log("");
            return -1;
        }

        byte[] cmdBytes = cmd.getBytes(Charsets.UTF8);
        // A short write resends the whole command after 100 ms; a negative result or a stop
        // returns -1 at once.
        while (true) {
            int result = connection.write(cmdBytes, 0, cmdBytes.length);
            if (result == cmdBytes.length)
                break;
            if (result < 0) {
                Log2.log("");
                return -1;
            }
            if (stopped)
                return -1;
            NetworkUtils.sleepQuietly(100);
        }

        // Lets the poller start sending status requests; the printer's job number can only come
        // back through remoteJobId and a notify on lock.
        jobStarted = true;

        synchronized (lock) {
            // A notify from cancel or from a failed status write ends the wait without a number,
            // and 0 is returned, which sendPages treats as failure; the wait has no timeout, so it
            // ends only on one of these notifies.
            while (!stopped && !connectFailed && remoteJobId.get() <= 0) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Log2.log("");
                }
            }
        }

        return remoteJobId.get();
    }

    private boolean isTwoSided() {
        // Duplex values 1 and 65535 are one-sided; every other value counts as two-sided, which
        // halves page counts and pads odd page lists.
        switch (params.settings.duplexPrint) {
            case 1:
            case 65535:
                return false;
            default:
                return true;
        }
    }

    // sends the whole job; returns 0 when it ended without error, else -1.
    private int sendPages(Port9100Socket connection, List<PageItem> pages) {
        // Commands go out on the port-9100 connection in this order: start job, optional job
        // configuration, NS configuration, then per page an optional page configuration, the data
        // command and the bytes, and finally end job. A CLSS_Exception anywhere lands in the catch
        // at the bottom.
        try {
            PrintJobParams config = params;

            // new local job id; the status poller maps it to the printer's job id
            jobId = UUID.randomUUID().toString();
            jobRegistered.put(jobId, false);
            remoteJobId.set(0);

            // The printer's job number serves as the session id in every later command; 0 or -1
            // takes the failure path.
            int sessionId = sendStartJob(connection, config.settings.copies, config.jobType);
            if (sessionId <= 0) {
                throw new CLSS_Exception();
            }

            if (stopped)
                return -1;

            setState(2);

            // Color modes 19 and 20 make a color job, which changes both the job configuration and
            // the per-page parameters.
            colorJob = config.settings.colorMode == 19 ||
                    config.settings.colorMode == 20;

            if (config.supportsDateTime || (colorJob && config.jobParam != 0)) {
                sendConfiguration(connection, 3, sessionId);
                if (stopped)
                    return -1;
            }

            sendConfiguration(connection, 4, sessionId);
            if (stopped)
                return -1;

            // pad an odd number of pages with a blank page for two-sided printing
            if (pages.size() % 2 == 1 && isTwoSided()) {
                // The blank page is added to the caller's list, so PrintThread's page count
                // includes it. Example: 3 pages two-sided become 4.
                pages.add(new PageItem(""));
            }

            // Each copy sends every page again, from the last index down to 0, so pages go out in
            // reverse list order.
            int copiesLeft = config.settings.copies;
            while (copiesLeft-- > 0) {
                int pageIdx = pages.size() - 1;
                while (true) {
                    if (pageIdx < 0) {
                        break;
                    }
                    if (stopped)
                        return -1;

                    // wait until the page is ready
                    while (!pages.get(pageIdx).ready.get()) {
                        NetworkUtils.sleepQuietly(200);
                        if (stopped)
                            return -1;
                    }

                    // false only for the last page of the last copy
                    boolean notLastPage = copiesLeft != 0 || pageIdx != 0;

                    // Parameter A goes only on non-color pages other than the job's final one;
                    // parameter B goes on every page of a color job. Example: 2 copies of 2 mono
                    // pages send A with indexes 1, 0 and 1, but not with the final index 0.
                    int colorParam = !colorJob && notLastPage ? config.pageParamA : 0;
                    int mirrorParam = colorJob ? config.pageParamB : 0;

                    if (colorParam != 0 || mirrorParam != 0) {
                        String cmd = commandBuilder.getSetPageConfiguration(sessionId, colorParam, mirrorParam);
                        byte[] cmdBytes = cmd.getBytes(Charsets.UTF8);
                        int result = connection.write(cmdBytes, 0, cmdBytes.length);
                        if (result < 0) {
                            Log2.log("");
                            throw new CLSS_Exception();
                        }
                    }

                    PageItem image = pages.get(pageIdx);
                    InputStream pageStream = null, decrypted = null;
                    String path;
                    int fileLength = 0;
                    // Set only after every stream the page needs is open and fileLength is known;
                    // if not set, the page is skipped and the loop moves to the next index.
                    boolean opened = false;
                    ContentResolver cr;
                    try {
                        path = image.uri;
                        if (path.equals("")) {
                            // blank white page
                            Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                            // The 100 x 100 white image is compressed at quality 100, and the byte
                            // array's size becomes fileLength.
                            bitmap.eraseColor(Color.argb(255, 255, 255, 255));
                            // sent as the JPEG that the data command announces
                            ByteArrayOutputStream blankPage = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, blankPage);
                            pageStream = new ByteArrayInputStream(blankPage.toByteArray());
                            fileLength = pageStream.available();
                        } else {
                            cr = params.context.getContentResolver();
                            pageStream = cr.openInputStream(Uri.parse(path));
                            if (pageStream == null) {
                                Log2.log("");
                                throw new Exception("");
                            }

                            if (image.isEncrypted()) {
                                // count the decrypted length, then reopen both streams for sending
                                decrypted = image.source.openStream();
                                if (decrypted == null) {
                                    Log2.log("");
                                    throw new Exception("");
                                }

                                fileLength = 0;
                                // Counted one byte at a time so the length announced in the data
                                // command equals the number of decrypted bytes sent later.
                                while (decrypted.read() >= 0) {
                                    fileLength++;
                                }
                                decrypted.close();
                                pageStream.close();

                                // Both streams are reopened because counting consumed the
                                // decrypted one; the page bytes are then read only from decrypted.
                                pageStream = cr.openInputStream(Uri.parse(path));
                                if (pageStream == null) {
                                    Log2.log("");
                                    throw new Exception("");
                                }
                                decrypted = image.source.openStream();
                                if (decrypted == null) {
                                    Log2.log("");
                                    throw new Exception("");
                                }
                            } else {
                                // available() is only an estimate for a stream that is not a
                                // plain file, so the page is read whole and sent from memory
                                ByteArrayOutputStream page = new ByteArrayOutputStream();
                                byte[] chunk = new byte[4096];
                                for (int n; (n = pageStream.read(chunk)) >= 0; ) {
                                    page.write(chunk, 0, n);
                                }
                                pageStream.close();
                                pageStream = new ByteArrayInputStream(page.toByteArray());
                                fileLength = page.size();
                            }
                        }
                        opened = true;
                    } catch (Exception e) {
                        // the page is skipped
                        Log2.log(e.toString());
                        if (decrypted != null) {
                            try {
                                decrypted.close();
                            } catch (IOException e1) {
                                Log2.log(e1.toString());
                            }
                        }
                        if (pageStream != null) {
                            try {
                                pageStream.close();
                            } catch (IOException e1) {
                                Log2.log(e1.toString());
                            }
                        }
                    }

                    if (opened) {
                        boolean aborted = false;
                        try {
                            // The data command announces fileLength in the format chosen by
                            // jpegMode; if it fails, the catch reports (7, 6) and stops the job.
                            if (!sendPageData(connection, sessionId, fileLength, config.jpegMode)) {
                                Log2.log("");
                                throw new Exception();
                            }

                            byte[] buffer = new byte[1024 * 4];
                            IntervalTimer feedbackTimer = new IntervalTimer(1000);
                            while (true) {
                                if (stopped) {
                                    aborted = true;
                                    throw new Exception();
                                }
                                // About once per second of sending, the loop pauses 200 ms before
                                // the next chunk.
                                if (feedbackTimer.elapsedAndReset()) {
                                    NetworkUtils.sleepQuietly(200);
                                }

                                int count;
                                // An encrypted page is read from the decrypted stream, so the
                                // bytes sent match the counted length.
                                if (decrypted == null)
                                    count = pageStream.read(buffer);
                                else
                                    count = decrypted.read(buffer);
                                if (count <= 0)
                                    break;

                                int offset = 0;
                                // The socket may accept fewer bytes than asked, so the chunk is
                                // written until offset reaches count; a negative result fails the
                                // page.
                                while (true) {
                                    int result = connection.write(buffer, offset, count - offset);
                                    if (result < 0) {
                                        Log2.log("");
                                        throw new Exception();
                                    }
                                    offset += result;
                                    if (offset >= count) {
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // a stop by the user is not reported as an error
                            if (!aborted) {
                                updateState(7, 6);
                            }
                            // A failure while sending stops the whole job, while a page that could
                            // not be opened is only skipped.
                            stopped = true;
                        } finally {
                            try {
                                // pageStream is non-null here, since opened is set only after it was
                                // opened.
                                pageStream.close();
                                if (decrypted != null)
                                    decrypted.close();
                            } catch (IOException e) {
                                Log2.log(e.toString());
                            }
                        }
                    }
                    if (stopped)
                        return -1;
                    pageIdx--;
                }
            }

            // A failed end job sets stopped, which makes the loop below return -1.
            sendEndJob(connection, sessionId);

            // keep the connection alive until the printer no longer reports the job
            IntervalTimer timer = new IntervalTimer(15000);
            while (true) {
                if (stopped)
                    return -1;
                // False once the poller gets an answer with a nonzero result; clearing jobStarted
                // makes the poller stop sending requests.
                if (!jobFinished.get(jobId)) {
                    jobStarted = false;
                    break;
                }
                if (timer.elapsedAndReset() && connection.write(ZERO_BYTE, 0, ZERO_BYTE.length) != ZERO_BYTE.length) {
                    Log2.log("");
                }
                NetworkUtils.sleepQuietly(200);
            }

            // Success means no step left the state at 7 during the job.
            if (getStatus() != 7)
                return 0;
            return -1;
        } catch (CLSS_Exception e) {
            Log2.log("");
            // An error already carrying detail 5 is kept instead of being replaced by (7, 6).
            if (getErrorCode() != 5) {
                updateState(7, 6);
            }
            stopped = true;
        }
        return -1;
    }

    // open up a connection to the printer
    private int openPrinter(Transport connection, String address) {
        // Retries until the open succeeds or stopped is set. A result of -1 reports (6, 1) each
        // time the one-minute timer reports elapsed; any other failure reports (7, 6) on every
        // attempt.
        IntervalTimer timer = new IntervalTimer(1 * 60 * 1000);
        while (true) {
            int result = connection.open(address);
            if (result == 0)
                return 0;

            if (result == -1) {
                if (timer.elapsedAndReset()) {
                    updateState(6, 1);
                }
            } else {
                updateState(7, 6);
            }

            // wait 500 ms before retrying, unless the user stopped us
            for (int i = 0; i < 5; i++) {
                if (stopped)
                    return -1;
                NetworkUtils.sleepQuietly(100);
            }
        }
    }

    /**
     * Writes the end-job command until every byte is out; a null command or a negative write
     * reports (7, 6) and sets stopped, which callers see through their own checks.
     */
    private void sendEndJob(Port9100Socket connection, int sessionId) {
        try {
            byte[] data = NetworkUtils.stringToBytes(commandBuilder.getEndJob(0, sessionId));
            if (data == null)
                throw new Exception();
            int offset = 0;
            int result;
            while (offset < data.length) {
                result = connection.write(data, offset, data.length - offset);
                if (result < 0) {
                    Log2.log("");
                    throw new Exception();
                }
                offset += result;
            }
        } catch (Exception e) {
            updateState(7, 6);
            stopped = true;
        }
    }

    // sends the SendData command for the page (JPEG or JPEGPAGE)
    private boolean sendPageData(Port9100Socket socket, int sessionId, int contentLength, int dataFormat) {
        // jpegMode 2 selects the JPEG data command, any other value JPEGPAGE; a stop between
        // partial writes returns false, so the page bytes are not sent.
        try {
            String cmd = dataFormat == 2
                    ? commandBuilder.getSendDataJPEG(sessionId, contentLength)
                    : commandBuilder.getSendDataJPEGPAGE(sessionId, contentLength);

            byte[] cmdBytes = cmd.getBytes(Charsets.UTF8);
            int offset = 0;
            do {
                int result = socket.write(cmdBytes, offset, cmdBytes.length - offset);
                if (result < 0) {
                    Log2.log("");
                    throw new Exception();
                }
                if (stopped)
                    throw new Exception();
                offset += result;
            } while (offset < cmdBytes.length);
        } catch (Exception e) {
            Log2.log(e.toString());
            return false;
        }
        return true;
    }

    // 1: mode shift, 2: end job, 3: job configuration, 4: NS configuration
    private void sendConfiguration(Port9100Socket connection, int command, int sessionId) throws CLSS_Exception {
        // sendPages uses only commands 3 and 4. The command goes out in one write: a negative
        // result throws, and a short write is not retried.
        String cmd;
        PrintJobParams p = params;
        switch (command) {
            case 1:
                cmd = commandBuilder.getModeShift(0, sessionId, "1");
                break;
            case 2:
                cmd = commandBuilder.getEndJob(0, sessionId);
                break;
            case 3:
                String format = null;
                // Local time in the device's zone, formatted with a fixed English locale so the
                // digits do not depend on the device locale; null is passed when the printer does
                // not take a date.
                if (p.supportsDateTime) {
                    Date date = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
                    format = sdf.format(date);
                }
                // The job parameter is used only for color jobs, so sendPages must set colorJob
                // before this call.
                int param = this.colorJob ? p.jobParam : 0;
                cmd = commandBuilder.getSetJobConfiguration(sessionId, format, param);
                break;
            case 4:
                cmd = commandBuilder.getSetConfigurationNS(p.modelName, sessionId, p.settings);
                break;
            default:
                throw new CLSS_Exception();
        }

        byte[] data = cmd.getBytes(Charsets.UTF8);
        if (connection.write(data, 0, data.length) < 0) {
            Log2.log("");
            throw new CLSS_Exception();
        }
    }

    // executed on the background thread to send a full print job
    private final class PrintThread extends Thread {

        @Override
        public void run() {
            // The wake lock is held for the whole job and released in finally, together with the
            // socket, the poller and the running flag.
            WakeLockHelper wakeLock = new WakeLockHelper();
            Port9100Socket connection = null;
            PrintJobParams config = params;
            boolean printed = false;

            try {
                wakeLock.acquire(config.context, "print");

                String address;
                // Without an IP address, or when openPrinter returns because of a stop, connection
                // stays null and the job ends with (7, 6).
                if ((address = config.ipAddress) != null) {
                    connection = new Port9100Socket();
                    if (openPrinter(connection, address) != 0) {
                        connection = null;
                    }
                }

                if (connection == null) {
                    updateState(7, 6);
                    return;
                } else {
                    // The poller opens its own connection to the same address for each request,
                    // separate from the data socket.
                    statusThread = new StatusPoller(config.ipAddress);
                    statusThread.start();
                }

                if (sendPages(connection, config.pages) == 0) {
                    printed = true;
                    return;
                }

                // after a stop, end a job the printer never registered, or wait for it to end
                final IntervalTimer timer = new IntervalTimer(5000);
                // After a stop, once the start command has gone out and no cancel was sent: a job
                // never registered gets an end job, while a registered job the printer still
                // reports gets up to about 5 s for the poller to send the cancel.
                while (stopped && jobStarted && !cancelSent
                        && (!jobRegistered.get(jobId) || jobFinished.get(jobId))) {
                    if (jobStarted && !jobRegistered.get(jobId)) {
                        sendEndJob(connection, 2);
                        cancelSent = true;
                        break;
                    }
                    if (timer.elapsedAndReset()) {
                        Log2.log("");
                        break;
                    }
                    NetworkUtils.sleepQuietly(100);
                }
            } finally {
                // statusThread exists exactly when connection is non-null, since both are set
                // together above.
                if (connection != null) {
                    statusThread.stopRequested = true;
                    connection.close();
                }
                wakeLock.release();

                // Final state: 5 after a cancel, 3 after a successful send; after any other
                // failure the state set by the failing step stays.
                if (cancelled) {
                    setState(5);
                } else if (printed) {
                    // Example: 2 copies of 3 pages two-sided; the pad made 4 pages, 8 sides halve
                    // to 4, and the listener gets every number up to 4 not yet reported.
                    int expectedImpressions = config.settings.copies * config.pages.size();
                    if (isTwoSided())
                        expectedImpressions /= 2;

                    // report the pages the status poller has not reported yet
                    synchronized (lock) {
                        while (pagesReported < expectedImpressions) {
                            pagesReported++;
                            listener.onPageSpooled(pagesReported);
                        }
                    }

                    setState(3);
                }

                // Released last, so another start can succeed only after this job's final state is
                // set.
                running.set(false);
            }
        }
    }

    @Override
    protected final synchronized void updateState(int superState, int detailState) {
        int priorSuperState = getStatus();
        int priorDetailState = getErrorCode();

        if (cancelled) {
            // after a cancel only the cancelled states are reported, without detail
            switch (superState) {
                case 1:
                case 3:
                case 5:
                case 6:
                case 7:
                    superState = 5;
                    break;
                default:
                    superState = 4;
            }
            detailState = 0;
        }
        // The listener is compared against the state before this call, so repeating the same state
        // and detail does not call it again.
        super.updateState(superState, detailState);
        // don't spam the listener w/ reports
        if (listener != null && (priorSuperState != superState || detailState != priorDetailState)) {
            listener.onStatusChanged(superState);
        }
    }

    @Override
    public final String getStatusText() {
        // Last support code the poller read from an answer carrying a job id; null until such an
        // answer arrives.
        return supportCode;
    }

    @Override
    public final int cancel() {
        // Returns 0 at once; the job stops later as each loop sees stopped, and the notify only
        // matters while sendStartJob waits for the job number.
        cancelled = true;
        stopped = true;
        synchronized (lock) {
            lock.notify();
        }
        return 0;
    }

    @Override
    public final int start(@NonNull PrintJobListener observer) {
        // The static flag is claimed first and given back on the failing path; a status other than
        // 1 refuses the start.
        if (!running.compareAndSet(false, true)) {
            return -1;
        }
        if (getStatus() != 1) {
            running.set(false);
            return -1;
        }
        this.listener = observer;
        new PrintThread().start();

        return 0;
    }
}
