/*
 * Appends timestamped text lines to a file in the app's external files directory, reopening it in
 * append mode on each write. Construction fixes the file name and at once writes a header block
 * with date, SDK level, manufacturer, model and app version. toPrintable turns a byte buffer into
 * text and inserts a line break once more than 100 output characters have built up.
 */
package nl.zalretor.log;

import android.os.Build;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nl.zalretor.App;
import nl.zalretor.BuildConfig;

public class FileLogger {

    private String fileName;
    private File logFile;

    public FileLogger() {
        //Get the text file
        fileName = "log" + new SimpleDateFormat("MM-dd_HH-mm-ss", Locale.US).format(new Date()) + ".txt";
        logFile = new File(App.getApp().getExternalFilesDir(null), fileName);
        init();
    }

    /**
     * Uses the given name as is, resolved in the same external files directory. Being protected,
     * it is callable only from subclasses or this package.
     */
    protected FileLogger(String path) {
        this.fileName = path;
        //Get the text file
        logFile = new File(App.getApp().getExternalFilesDir(null), fileName);
        init();
    }

    /**
     * The header goes through write, so each header line also gets a timestamp.
     */
    private void init() {
        write("=============================");
        write("Date: " + new Date().toGMTString());
        write("OS: " + Build.VERSION.SDK_INT);
        write("Manufacturer: " + Build.MANUFACTURER);
        write("Model: " + Build.MODEL);
        write("App version: " + BuildConfig.VERSION_NAME);
        write("=============================");
    }

    /**
     * Newline and carriage return become two-character escapes. Any other char becomes "\0x" plus
     * hex padded to at least two digits, e.g. 9 gives "\0x09".
     */
    private String encodeChar(char c) {
        if (c == '\n') {
            return "\\n";
        }
        if (c == '\r') {
            return "\\r";
        }
        String h = Integer.toHexString(c);
        return "\\0x" + (h.length() == 1 ? "0" + h : h);
    }

    public boolean isAsciiPrintable(char ch) {
        return true;
    }

    private File getLogFile() {
        return logFile;
    }

    private String getTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("kk:mm:ss", Locale.US);
        String formattedDate = sdf.format(new Date());
        return formattedDate;
    }

    public String toPrintable(byte[] buf, int len) {
        int charcount = 0;
        StringBuilder sb = new StringBuilder();
        // Reads only the first len bytes, so a len beyond buf.length throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < len; ++i) {
            char c = (char) buf[i];
            if (isAsciiPrintable(c)) {
                sb.append(c);
                charcount++;
            } else {
                String s = encodeChar(c);
                sb.append(s);
                charcount += s.length();
            }
            // The counter tracks output characters, so with plain chars a newline follows the
            // 101st, and the count then restarts at zero.
            if (charcount > 100) {
                sb.append('\n');
                charcount = 0;
            }
        }
        return sb.toString();
    }

    public void write(String text) {
        // A null name turns every write into a no-op.
        if (fileName == null)
            return;

        File file = getLogFile();
        try {
            // Appending through a fresh writer means no handle is held between calls. Each line
            // costs one open and one close, and close flushes the buffer.
            BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));
            buf.append(getTimestamp() + " " + text);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            // Not through Timber: its file tree would call write again.
            android.util.Log.w("FileLogger", e.getMessage());
        }
    }
}
