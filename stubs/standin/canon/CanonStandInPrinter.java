/*
 * Unlike a real Canon printer, it puts nothing on paper: each job's CLSS commands and page JPEGs
 * are only recorded in its Job objects and, when outputDir is set, written as files. Datagram
 * threads answer search, device-id and session requests. Each TCP connection gets its own thread
 * and Connection, whose take splits the written bytes into CLSS documents and page data, while
 * nextReply hands back queued answers or a fresh status. The current job, the error fields and the
 * job and session counters are shared by all these threads and guarded by the printer's own
 * monitor.
 */
package standin.canon;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSXml;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;

import static jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSXml.element;
import static jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSXml.entry;

/**
 * Stands in for a Canon inkjet printer on the LAN, which can't be had here. It runs on this machine
 * at the address it is given (a loopback address taken from a setting) and speaks BJNP on UDP and
 * TCP port 8611 as the SDK's BjnpSearch, BjnpNameLookup and BjnpClient do: the search probe, its
 * IEEE-1284 device id, sessions, job requests, writes and reads. The writes carry CLSS commands in
 * the project's format (CLSSXml); it answers them from the state it keeps: its paper sizes and
 * media, its configuration, its status, and the jobs it holds. Each print job keeps its commands
 * and the JPEG of every page, also written under outputDir when one is given. While an error is
 * set (out of paper) a job's end waits until it is cleared.
 */
public final class CanonStandInPrinter {
    public static final int PORT = 8611;

    /** A paper size and its print areas in pixels at 300 dpi, 0 where the mode is not supported. */
    public static final class Paper {
        public final int id, borderWidth, borderLength, borderlessWidth, borderlessLength, duplexWidth, duplexLength;

        public Paper(int id, int borderWidth, int borderLength, int borderlessWidth, int borderlessLength, int duplexWidth, int duplexLength) {
            this.id = id;
            this.borderWidth = borderWidth;
            this.borderLength = borderLength;
            this.borderlessWidth = borderlessWidth;
            this.borderlessLength = borderlessLength;
            this.duplexWidth = duplexWidth;
            this.duplexLength = duplexLength;
        }
    }

    /** A media type, whether it prints with and without border, and its colour and duplex modes. */
    public static final class Media {
        public final int id;
        public final boolean border, borderless;
        public final int[] colorModes, duplexModes;

        public Media(int id, boolean border, boolean borderless, int[] colorModes, int[] duplexModes) {
            this.id = id;
            this.border = border;
            this.borderless = borderless;
            this.colorModes = colorModes;
            this.duplexModes = duplexModes;
        }
    }

    /** One print job as received. */
    public static final class Job {
        public final int number;
        public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
        public final List<byte[]> pages = Collections.synchronizedList(new ArrayList<byte[]>());
        public volatile boolean ended;
        public volatile boolean cancelled;

        Job(int number) {
            this.number = number;
        }
    }

    public final String address;
    public final String modelName;
    public final byte[] mac;
    private final String broadcast;
    public final File outputDir;

    public final List<Paper> papers = new ArrayList<>();
    public final List<Media> media = new ArrayList<>();
    public volatile String pdrID = "4";
    /** The printer's own configuration: paper size, media type, borderless, colour, duplex. */
    public volatile int[] configuration = {4, 1, 1, 1, 1};

    /** Status: 1 idle, 2 printing, 3|4 error (see detail), 5 busy, 6 cancelled. */
    private int errorStatus;
    private int errorDetail = 65535;
    private String supportCode;
    public volatile boolean poweredOff;

    public final List<Job> jobs = Collections.synchronizedList(new ArrayList<Job>());
    private Job currentJob;
    private int nextJobNumber = 1;
    private int nextSession = 1;

    private final List<DatagramSocket> datagramSockets = new ArrayList<>();
    private DatagramSocket unicast;
    private ServerSocket serverSocket;
    private volatile boolean running;

    /**
     * @param address   the loopback address it listens on (one per stand-in)
     * @param broadcast the broadcast address of that network whose search probes it answers, or null
     * @param outputDir where each job's commands and pages are written, or null
     */
    public CanonStandInPrinter(String address, String broadcast, String modelName, byte[] mac, File outputDir) {
        this.address = address;
        this.broadcast = broadcast;
        this.modelName = modelName;
        this.mac = mac;
        this.outputDir = outputDir;
        // The paper sizes and media are fixed here and change only when a caller edits these
        // public lists, whereas a real printer reports the sizes and media its own model supports.
        papers.add(new Paper(4, 2400, 3425, 2480, 3508, 2400, 3425));   // A4
        papers.add(new Paper(1, 2470, 3200, 2550, 3300, 2470, 3200));   // Letter
        media.add(new Media(1, true, false, new int[]{1, 2}, new int[]{1, 2}));   // plain
        media.add(new Media(2, true, true, new int[]{1}, new int[]{1}));          // photo
    }

    /** The IEEE-1284 device id it gives. */
    public String deviceId() {
        return "MFG:Canon;CMD:BJL,BJRaster3,IVEC;MDL:" + modelName + ";CLS:PRINTER;";
    }

    /**
     * An error such as out of paper exists here only when a caller sets it, whereas a physical
     * printer raises it from its own state; until setError is called, status() reports only idle
     * or printing.
     */
    public synchronized void setError(int status, int detail, String supportCode) {
        this.errorStatus = status;
        this.errorDetail = detail;
        this.supportCode = supportCode;
    }

    public synchronized void clearError() {
        setError(0, 65535, null);
    }

    /** The status it reports: an error set on it, else printing while a job is open, else idle. */
    public synchronized int status() {
        if (errorStatus != 0) {
            return errorStatus;
        }
        return currentJob != null ? 2 : 1;
    }

    public synchronized void start() throws IOException {
        running = true;
        unicast = new DatagramSocket(null);
        unicast.setReuseAddress(true);
        unicast.bind(new InetSocketAddress(address, PORT));
        datagramSockets.add(unicast);
        if (broadcast != null) {
            DatagramSocket probes = new DatagramSocket(null);
            probes.setReuseAddress(true);
            probes.bind(new InetSocketAddress(broadcast, PORT));
            datagramSockets.add(probes);
        }
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(address, PORT));
        for (final DatagramSocket socket : datagramSockets) {
            daemon(() -> serveDatagrams(socket));
        }
        daemon(this::acceptConnections);
    }

    public synchronized void stop() {
        running = false;
        for (DatagramSocket socket : datagramSockets) {
            socket.close();
        }
        datagramSockets.clear();
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
        }
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "CanonStandInPrinter");
        thread.setDaemon(true);
        thread.start();
    }

    // ---- BJNP over UDP ----

    private void serveDatagrams(DatagramSocket socket) {
        byte[] buffer = new byte[4096];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                byte[] reply = answerDatagram(buffer, packet.getLength());
                if (reply != null) {
                    // replies go out from the printer's own address
                    unicast.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    /** A BJNP header: "BJNP", type, command, error 0, sequence, session, payload length. */
    static byte[] header(int type, int command, int sequence, int session, int length) {
        return new byte[]{'B', 'J', 'N', 'P', (byte) type, (byte) command, 0, 0,
                (byte) (sequence >> 8), (byte) sequence, (byte) (session >> 8), (byte) session,
                (byte) (length >>> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length};
    }

    static byte[] concat(byte[] first, byte[] second) {
        byte[] all = new byte[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    byte[] answerDatagram(byte[] data, int length) throws IOException {
        if (length < 16 || data[0] != 'B' || data[1] != 'J' || data[2] != 'N' || data[3] != 'P' || data[4] != 1) {
            return null;
        }
        int sequence = (data[8] & 255) << 8 | (data[9] & 255);
        int session = (data[10] & 255) << 8 | (data[11] & 255);
        switch (data[5]) {
            case 0x01: { // search: MAC and IPv4 address
                byte[] body = new byte[16];
                body[1] = 1;
                body[2] = 8;
                body[4] = 6;
                body[5] = 4;
                System.arraycopy(mac, 0, body, 6, 6);
                System.arraycopy(InetAddress.getByName(address).getAddress(), 0, body, 12, 4);
                return concat(header(0x81, 0x01, sequence, 0, 16), body);
            }
            case 0x30: { // device id, after a 2-byte length
                byte[] id = deviceId().getBytes(StandardCharsets.US_ASCII);
                byte[] body = new byte[id.length + 2];
                body[0] = (byte) (body.length >> 8);
                body[1] = (byte) body.length;
                System.arraycopy(id, 0, body, 2, id.length);
                return concat(header(0x81, 0x30, sequence, 0, body.length), body);
            }
            case 0x10: { // open a session
                int id;
                synchronized (this) {
                    id = nextSession++ & 0x7fff;
                    if (id == 0) {
                        id = nextSession++;
                    }
                }
                return header(0x81, 0x10, sequence, id, 0);
            }
            case 0x11: // close a session
                return header(0x81, 0x11, sequence, session, 0);
            default:
                return null;
        }
    }

    // ---- BJNP over TCP ----

    private void acceptConnections() {
        while (running) {
            try {
                final Socket socket = serverSocket.accept();
                daemon(() -> serveConnection(socket));
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private void serveConnection(Socket socket) {
        Connection connection = new Connection();
        try (Socket ignored = socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] head = new byte[16];
            while (running) {
                in.readFully(head);
                int length = (head[12] & 255) << 24 | (head[13] & 255) << 16 | (head[14] & 255) << 8 | (head[15] & 255);
                byte[] payload = new byte[length];
                in.readFully(payload);
                int sequence = (head[8] & 255) << 8 | (head[9] & 255);
                int session = (head[10] & 255) << 8 | (head[11] & 255);
                byte[] reply;
                switch (head[5]) {
                    case 0x14: // job request
                        reply = header(0x82, 0x14, sequence, session, 0);
                        break;
                    case 0x21: { // write: take the bytes, then say how many
                        connection.take(payload);
                        reply = concat(header(0x81, 0x21, sequence, session, 4),
                                new byte[]{(byte) (length >>> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length});
                        break;
                    }
                    case 0x20: { // read: one reply document
                        byte[] body = connection.nextReply().getBytes(StandardCharsets.UTF_8);
                        reply = concat(header(0x81, 0x20, sequence, session, body.length), body);
                        break;
                    }
                    case 0x31: // scan start
                        reply = header(0x81, 0x31, sequence, session, 0);
                        break;
                    default:
                        reply = null;
                        break;
                }
                if (reply != null) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the client closed the connection
        }
        // a job left open when its session closes is cancelled, so the printer goes back to idle
        synchronized (this) {
            if (currentJob != null && currentJob == connection.started) {
                endJob(true);
            }
        }
    }

    /** What one connection has written but not yet been taken, and its replies not yet read. */
    private final class Connection {
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        private final ArrayDeque<String> replies = new ArrayDeque<>();
        private ByteArrayOutputStream page;
        private int pageRemaining;
        private Job started;
        /** An end-job command held while the printer reports an error (out of paper), else 0. */
        private int heldEnd;

        void take(byte[] bytes) {
            pending.write(bytes, 0, bytes.length);
            byte[] data = pending.toByteArray();
            int at = 0;
            while (at < data.length) {
                if (pageRemaining > 0) {
                    int n = Math.min(pageRemaining, data.length - at);
                    page.write(data, at, n);
                    at += n;
                    pageRemaining -= n;
                    if (pageRemaining == 0) {
                        pageReceived(page.toByteArray());
                    }
                    continue;
                }
                String rest = new String(data, at, data.length - at, StandardCharsets.ISO_8859_1);
                if (data[at] == 0x1b) { // a BJL block: skipped
                    int end = rest.indexOf("BJLEND\n");
                    if (end < 0) {
                        break;
                    }
                    at += end + "BJLEND\n".length();
                } else if (data[at] == '<') { // one CLSS document
                    String close = "</" + CLSSXml.ROOT + ">";
                    int end = rest.indexOf(close);
                    if (end < 0) {
                        break;
                    }
                    int length = end + close.length();
                    command(new String(data, at, length, StandardCharsets.UTF_8));
                    at += length;
                } else {
                    at++; // anything else, such as keep-alive bytes
                }
            }
            pending.reset();
            pending.write(data, at, data.length - at);
        }

        String nextReply() {
            // once the error is cleared (paper loaded) it prints again, then ends the held job
            if (heldEnd != 0 && status() <= 2) {
                String printing = statusReply();
                reply(heldEnd, 0);
                heldEnd = 0;
                endJob(false);
                return printing;
            }
            synchronized (replies) {
                if (!replies.isEmpty()) {
                    return replies.poll();
                }
            }
            return statusReply();
        }

        private void reply(int operation, int service, String... fields) {
            String[] children = new String[fields.length + 5];
            Job job = CanonStandInPrinter.this.currentJob();
            children[0] = element(CLSSXml.OPERATION_ID, operation + 1);
            children[1] = element(CLSSXml.SERVICE_TYPE, service);
            children[2] = element(CLSSXml.RESPONSE, 1);
            children[3] = element(CLSSXml.RESPONSE_DETAIL, 0);
            children[4] = element(CLSSXml.JOB_ID, job != null ? String.valueOf(job.number) : null);
            System.arraycopy(fields, 0, children, 5, fields.length);
            synchronized (replies) {
                replies.add(CLSSXml.document(children));
            }
        }

        private void command(String xml) {
            Element root;
            int operation;
            int service;
            try {
                root = CLSSXml.parse(xml);
                operation = CLSSXml.intValue(root, CLSSXml.OPERATION_ID, 0);
                service = CLSSXml.intValue(root, CLSSXml.SERVICE_TYPE, 0);
            } catch (CLSS_Exception e) {
                return;
            }
            Job job = currentJob();
            if (operation == CLSSXml.START_JOB) {
                job = startJob();
                started = job;
            }
            if (job != null) {
                job.commands.add(xml);
            }
            switch (operation) {
                case CLSSXml.GET_CAPABILITY:
                    reply(operation, service, service == 0 ? printCapability() : deviceCapability());
                    break;
                case CLSSXml.GET_CONFIGURATION:
                    reply(operation, service, service == 0 ? printConfiguration() : element("pli_agreement", 0));
                    break;
                case CLSSXml.GET_STATUS:
                    synchronized (replies) {
                        replies.add(statusReply());
                    }
                    break;
                case CLSSXml.POWER_OFF:
                    poweredOff = true;
                    reply(operation, service);
                    break;
                case CLSSXml.SEND_DATA:
                    try {
                        pageRemaining = CLSSXml.intValue(root, "size", 0);
                    } catch (CLSS_Exception e) {
                        pageRemaining = 0;
                    }
                    page = new ByteArrayOutputStream();
                    if (pageRemaining == 0) {
                        pageReceived(new byte[0]);
                    }
                    break;
                case CLSSXml.END_JOB:
                case CLSSXml.CANCEL_JOB:
                    if (operation == CLSSXml.END_JOB && status() > 2) {
                        heldEnd = operation; // a printer in error finishes the job only when it is back
                        break;
                    }
                    reply(operation, service);
                    endJob(operation == CLSSXml.CANCEL_JOB);
                    break;
                default: // start job, configurations, mode shift
                    reply(operation, service);
                    break;
            }
        }
    }

    private synchronized Job currentJob() {
        return currentJob;
    }

    private synchronized Job startJob() {
        currentJob = new Job(nextJobNumber++);
        jobs.add(currentJob);
        return currentJob;
    }

    private void endJob(boolean cancelled) {
        Job job;
        synchronized (this) {
            job = currentJob;
            currentJob = null;
        }
        if (job != null) {
            job.cancelled = cancelled;
            job.ended = true;
            save(job, "commands.xml", String.join("\n", job.commands).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void pageReceived(byte[] jpeg) {
        Job job = currentJob();
        if (job != null) {
            job.pages.add(jpeg);
            save(job, "page-" + job.pages.size() + ".jpg", jpeg);
        }
    }

    private void save(Job job, String name, byte[] bytes) {
        if (outputDir == null) {
            return;
        }
        File dir = new File(outputDir, "job-" + job.number);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(bytes);
        } catch (IOException ignored) {
        }
    }

    // ---- CLSS replies from the state it keeps ----

    private String printCapability() {
        List<String> fields = new ArrayList<>();
        for (Paper paper : papers) {
            fields.add(entry(CLSSXml.PAPER_SIZE, element("papersizeID", paper.id),
                    element("borderprintWidth", paper.borderWidth), element("borderprintLength", paper.borderLength),
                    element("borderlessprintWidth", paper.borderlessWidth), element("borderlessprintLength", paper.borderlessLength),
                    element("duplexprintWidth", paper.duplexWidth), element("duplexprintLength", paper.duplexLength)));
        }
        for (Media medium : media) {
            fields.add(entry(CLSSXml.MEDIA, element("papertypeID", medium.id),
                    element("borderprintAvailable", medium.border), element("borderlessprintAvailable", medium.borderless),
                    element("colormodeID", CLSSXml.list(medium.colorModes)), element("duplexID", CLSSXml.list(medium.duplexModes))));
        }
        fields.add(element("jpeg", true));
        fields.add(element("jpegpage", true));
        fields.add(element("raw", false));
        fields.add(element("support_datetime", 2));
        return String.join("", fields);
    }

    private String deviceCapability() {
        return element("pdrID", pdrID) + element(CLSSXml.SERVICE, CLSSXml.list(0, 1)) + element("flg_bininfo_settable", false);
    }

    private String printConfiguration() {
        int[] c = configuration;
        return element("papersize", c[0]) + element("mediatype", c[1]) + element("borderlessprint", c[2])
                + element("colormode", c[3]) + element("duplexprint", c[4]);
    }

    private String statusReply() {
        Job job;
        int status;
        int detail;
        String code;
        synchronized (this) {
            job = currentJob;
            status = status();
            detail = errorStatus != 0 ? errorDetail : 65535;
            code = supportCode;
        }
        return CLSSXml.document(element(CLSSXml.OPERATION_ID, CLSSXml.GET_STATUS + 1), element(CLSSXml.SERVICE_TYPE, 0),
                element(CLSSXml.RESPONSE, 1), element(CLSSXml.RESPONSE_DETAIL, 0),
                element(CLSSXml.JOB_ID, job != null ? String.valueOf(job.number) : null),
                element("status", status), element("statusDetail", detail), element("support_codeID", code),
                element("complete_impression", job != null ? job.pages.size() : 0));
    }
}
