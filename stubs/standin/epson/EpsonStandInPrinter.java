// Stand-in for an Epson printer (a device, not available here): a plain TCP server on loopback
// that takes jobs from the Epson SDK stand-in (com.epson.isv.eprinterdriver.Ctrl.EPrintManager)
// and keeps every job's settings and page images in order, also as files when given a folder.
// Commands (DataOutputStream UTF strings, each answered by one): NAME, STATUS, JOB <settings>,
// PAGE <n> followed by an int length and the image bytes, END.
package standin.epson;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EpsonStandInPrinter implements AutoCloseable {
    public static final int IDLE = 0;
    public static final int PRINTING = 1;

    public static class Job {
        public final int number;
        public final String settings;
        public final List<byte[]> pages = Collections.synchronizedList(new ArrayList<>());
        public volatile boolean complete;

        Job(int number, String settings) {
            this.number = number;
            this.settings = settings;
        }
    }

    private final ServerSocket server;
    private final File folder;
    private final List<Job> jobs = new ArrayList<>();
    private volatile int state = IDLE;

    /** Listens on 127.0.0.1 at the given port (0: any free port); folder may be null. */
    public EpsonStandInPrinter(int port, File folder) throws IOException {
        this.folder = folder;
        if (folder != null) folder.mkdirs();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "EpsonStandInPrinter");
        thread.setDaemon(true);
        thread.start();
    }

    /** host:port, the value for EPrintManager.ADDRESS_SETTING. */
    public String getAddress() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    public synchronized List<Job> getJobs() {
        return new ArrayList<>(jobs);
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> handle(socket), "EpsonStandInPrinterClient").start();
            } catch (IOException e) {
                // the printer was closed
            }
        }
    }

    /** One client's commands; a job that ends without END leaves the printer idle again. */
    private void handle(Socket socket) {
        Job job = null;
        try (Socket client = socket) {
            DataInputStream input = new DataInputStream(client.getInputStream());
            DataOutputStream output = new DataOutputStream(client.getOutputStream());
            while (true) {
                job = answer(input.readUTF(), input, output, job);
            }
        } catch (IOException e) {
            // the client went away
        }
        if (job != null && !job.complete) state = IDLE;
    }

    private Job answer(String command, DataInputStream input, DataOutputStream output, Job job) throws IOException {
        String answer = "OK";
        if (command.equals("NAME")) {
            answer = "Epson stand-in";
        } else if (command.equals("STATUS")) {
            answer = state + " 0 0";
        } else if (command.startsWith("JOB ")) {
            synchronized (this) {
                job = new Job(jobs.size() + 1, command.substring(4));
                jobs.add(job);
            }
            state = PRINTING;
        } else if (command.startsWith("PAGE ") && job != null) {
            byte[] image = new byte[input.readInt()];
            input.readFully(image);
            job.pages.add(image);
            if (folder != null) {
                Files.write(new File(folder, "job" + job.number + "-page" + job.pages.size() + ".jpg").toPath(), image);
            }
        } else if (command.equals("END") && job != null) {
            job.complete = true;
            state = IDLE;
        } else {
            answer = "ERR unknown command " + command;
        }
        output.writeUTF(answer);
        output.flush();
        return job;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
