/*
 * Drives the document browser and the print screen under Robolectric, using real files made under
 * /sdcard/. The helper choose builds a browser and clicks one row per given name, treating every
 * name but the last as a folder and the last as a file. It returns the browser's result intent,
 * which chosenPdfIsPreviewed hands to the print screen as its browse result. Each test makes its
 * folder first and calls remove in a finally block, so the files go away even when an assertion
 * fails.
 */
package nl.zalretor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import nl.zalretor.activity.SelectDocumentActivity;

/** Job: a PDF chosen in the browser comes back to the print screen, which previews it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreBrowseTest {
    /** The browser's rows, as "name\nFolder" or "name\nFile". */
    private static List<String> rows(SelectDocumentActivity browser) {
        // Reads rows from the adapter, not from views, so no layout pass is needed; an empty
        // adapter gives an empty list.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < browser.getListAdapter().getCount(); i++)
            rows.add((String) browser.getListAdapter().getItem(i));
        return rows;
    }

    private static void click(SelectDocumentActivity browser, String row) {
        ListView list = browser.getListView();
        ListAdapter adapter = browser.getListAdapter();
        // indexOf gives -1 for a row that is not listed, so a wrong name or a wrong Folder/File
        // suffix makes getView fail here rather than click some other row.
        int position = rows(browser).indexOf(row);
        list.performItemClick(adapter.getView(position, null, list), position, position);
        // Idling the main looper lets any work posted by the click run, so the rows are refreshed
        // or the browser has finished before the next click or read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the browser at its root, /sdcard/, clicks each name in turn and returns its result. The
     * root is the device's; this host lacks it, so it is made here (root may).
     */
    public static Intent choose(String... names) {
        ActivityController<SelectDocumentActivity> controller =
                Robolectric.buildActivity(SelectDocumentActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // For choose("core-pdf", "two.pdf") the clicks are "core-pdf\nFolder" and then
        // "two.pdf\nFile".
        for (int i = 0; i < names.length; i++)
            click(controller.get(), names[i] + (i < names.length - 1 ? "\nFolder" : "\nFile"));
        return shadowOf(controller.get()).getResultIntent();
    }

    /** Removes a folder made under /sdcard/, and /sdcard/ itself once it is empty. */
    public static void remove(File folder) throws Exception {
        // The external rm runs to completion because waitFor blocks, so the folder's contents are
        // gone before the parent is touched.
        new ProcessBuilder("rm", "-r", folder.getPath()).start().waitFor();
        // File.delete on a directory succeeds only when it is empty, so /sdcard/ stays while other
        // folders remain in it.
        folder.getParentFile().delete();
    }

    @Test
    public void listsFoldersBeforeFilesAndReturnsTheChosenFile() throws Exception {
        File folder = new File("/sdcard/core-browse");
        new File(folder, "b").mkdirs();
        Files.write(new File(folder, "a.pdf").toPath(), new byte[1]);
        try {
            SelectDocumentActivity browser = Robolectric.buildActivity(SelectDocumentActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // At the root the browser offers no row for going up.
            assertEquals(false, rows(browser).contains("..\nFolder"));
            click(browser, "core-browse\nFolder");
            // Inside a folder the ".." row comes first, then folders, then files.
            assertEquals(Arrays.asList("..\nFolder", "b\nFolder", "a.pdf\nFile"), rows(browser));
            click(browser, "b\nFolder");
            // Going into b and back up with ".." must return to core-browse, where a.pdf is listed
            // again.
            click(browser, "..\nFolder");
            click(browser, "a.pdf\nFile");
            assertEquals(true, browser.isFinishing());
            assertEquals("file:///sdcard/core-browse/a.pdf", shadowOf(browser).getResultIntent().getStringExtra("Selected"));
        } finally {
            remove(folder);
        }
    }

    @Test
    public void chosenPdfIsPreviewed() throws Exception {
        File folder = new File("/sdcard/core-pdf");
        folder.mkdirs();
        // try-with-resources closes the document after save, so the two-page file is complete
        // before the browser lists it.
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.addPage(new PDPage());
            document.save(new File(folder, "two.pdf"));
        }
        try {
            ActivityController<PrintActivity> controller = Robolectric.buildActivity(PrintActivity.class).setup();
            PrintActivity print = controller.get();
            // onBrowse must start SelectDocumentActivity for a result; receiveResult then delivers
            // choose's intent as if that browser had finished.
            print.onBrowse();
            Intent browse = shadowOf(print).getNextStartedActivityForResult().intent;
            assertEquals(SelectDocumentActivity.class.getName(), browse.getComponent().getClassName());
            shadowOf(print).receiveResult(browse, Activity.RESULT_OK, choose("core-pdf", "two.pdf"));
            // Two seconds of looper time are given for the preview to load before the label is
            // read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Two saved pages mean the label must read the pageNN text for page 1 of 2.
            assertEquals(print.getString(R.string.pageNN, 1, 2),
                    ((TextView) print.findViewById(R.id.label_PageNumber)).getText().toString());
            // A rotation keeps the document.
            print = controller.recreate().get();
            // Idling again after recreate lets the new instance restore the document before its
            // label is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(print.getString(R.string.pageNN, 1, 2),
                    ((TextView) print.findViewById(R.id.label_PageNumber)).getText().toString());
        } finally {
            remove(folder);
        }
    }
}
