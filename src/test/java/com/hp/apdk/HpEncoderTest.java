/*
 * Unit tests that run PlatformServices against an in-memory, buffered or failing stream and read
 * back the PCL raster job it writes. Each job is StartJob with a first argument and a paper size,
 * then SendRasters for each printable row, then EndJob. walkPage parses the rows of the page and
 * checks how the job ends. It is public so the print service tests can reuse it. Bytes are decoded
 * as ISO-8859-1, so string offsets equal byte offsets.
 */
package com.hp.apdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/** The PCL raster job that PlatformServices writes. */
public class HpEncoderTest {
    /**
     * The bytes that open the page's raster data; both walkPage and the assertions on where the
     * first row command sits start from here.
     */
    private static final String PAGE_START = "\033*p0x0Y\033*r1A";
    /**
     * What has to follow the last row: the end-raster command, a form feed, then a reset.
     */
    private static final String PAGE_AND_JOB_END = "\033*rC\f\033E";

    private static String text(byte[] bytes) {
        // ISO-8859-1 maps every byte 0 to 255 to the char with the same code, so binary row data
        // survives decoding and indexes into the string match indexes into the byte array.
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /** Walks the rows of the one page in job: {rows accounted for, data rows}. Checks the end. */
    public static int[] walkPage(byte[] job, int rowBytes, byte[][] dataRows) {
        String s = text(job);
        int at = s.indexOf(PAGE_START) + PAGE_START.length();
        int rows = 0;
        int data = 0;
        // Each row command is ESC*b, a decimal count and a letter, so parsing stops at the first
        // byte that starts anything else.
        while (s.startsWith("\033*b", at)) {
            int end = at + 3;
            while (Character.isDigit(s.charAt(end)))
                end++;
            int n = Integer.parseInt(s.substring(at + 3, end));
            // at now points past the letter, which for a W command is where its n data bytes
            // begin.
            at = end + 1;
            if (s.charAt(end) == 'Y') {
                // A Y command accounts for n rows that carry no data, e.g. "\033*b5Y" adds 5 rows.
                rows += n;
            } else {
                assertEquals('W', s.charAt(end));
                // Every data row must be exactly rowBytes long, i.e. 3 bytes per pixel across the
                // printable width.
                assertEquals(rowBytes, n);
                if (dataRows != null)
                    assertArrayEquals(dataRows[data], Arrays.copyOfRange(job, at, at + n));
                at += n;
                rows++;
                data++;
            }
        }
        // Everything after the last row has to be exactly the end sequence, so extra bytes fail
        // the test.
        assertEquals(PAGE_AND_JOB_END, s.substring(at));
        return new int[] { rows, data };
    }

    @Test
    public void blankAndWhiteRowsMoveDownAndDataRowsGoOneCommandEach() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PlatformServices ps = new PlatformServices(out);
        ps.StartJob(1, PAPER_SIZE.A6.getValue());
        int width = ps.GetPrintableWidth();
        int height = ps.GetPrintableHeight();
        byte[] white = new byte[width * 3];
        Arrays.fill(white, (byte) 0xFF);
        byte[][] dataRows = new byte[3][];
        for (int row = 0; row < height; row++) {
            // Rows 5, 6 and 40 get one byte set to 0, so they are not white. They fill dataRows
            // slots 0, 1 and 2 in the order they are sent.
            if (row == 5 || row == 6 || row == 40) {
                byte[] rgb = white.clone();
                rgb[row] = 0;
                dataRows[row == 40 ? 2 : row - 5] = rgb;
                ps.SendRasters(rgb, 0);
            } else {
                // Even rows send an empty array and odd rows send all-white pixels. Both should
                // come out as skipped rows, not data.
                ps.SendRasters(row % 2 == 0 ? new byte[0] : white, 0);
            }
        }
        ps.EndJob();
        String job = text(out.toByteArray());
        // Rows 0 to 4 are all blank or white, so the page starts with one 5-row skip and then row
        // 5's data.
        assertTrue(job.contains(PAGE_START + "\033*b5Y\033*b" + (width * 3) + "W"));
        // Rows 7 to 39 make one 33-row skip between the second and third data rows.
        assertTrue(job.contains("\033*b33Y"));
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of form feeds. The row bytes here are only 0x00 and 0xFF, so no row data can add
        // one.
        assertEquals(1, job.split("\f", -1).length - 1);
        int[] counted = walkPage(out.toByteArray(), width * 3, dataRows);
        assertEquals(height, counted[0]);
        assertEquals(3, counted[1]);
    }

    @Test
    public void paperSizesGiveTheirPclCodeAndSizeAt300Dpi() {
        PAPER_SIZE[] sizes = { PAPER_SIZE.LETTER, PAPER_SIZE.A4, PAPER_SIZE.LEGAL, PAPER_SIZE.A5,
                PAPER_SIZE.EXECUTIVE, PAPER_SIZE.A6 };
        // Each entry is {PCL paper code, width, height} in dots at 300 dpi, e.g. Letter 8.5 × 11
        // in gives 2550 × 3300, and A4 210 × 297 mm gives 2480 × 3508.
        int[][] expected = { { 2, 2550, 3300 }, { 26, 2480, 3508 }, { 3, 2550, 4200 }, { 25, 1748, 2480 },
                { 1, 2175, 3150 }, { 24, 1240, 1748 } };
        for (int i = 0; i < sizes.length; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PlatformServices ps = new PlatformServices(out);
            // The first argument alternates between 1 and 8, so both header forms checked below
            // are covered.
            ps.StartJob(i % 2 == 0 ? 1 : 8, sizes[i].getValue());
            String header = text(out.toByteArray());
            assertTrue(header, header.startsWith("\033E\033&l" + expected[i][0] + "A"));
            assertTrue(header.contains(i % 2 == 0 ? "\033*o0M" : "\033*o-1M"));
            assertTrue(header.contains("\033*r" + expected[i][1] + "S\033*r" + expected[i][2] + "T"));
            assertEquals(expected[i][1], ps.GetPaperWidth());
            // Printable width equals paper width and the left margin is 0, so the printable area
            // spans the whole sheet width.
            assertEquals(expected[i][1], ps.GetPrintableWidth());
            assertEquals(expected[i][2], ps.GetPrintableHeight());
            assertEquals(300, ps.GetResX());
            assertEquals(0, ps.GetLeftMargin());
        }
    }

    @Test
    public void endJobEjectsThePageAndFlushesTheStream() throws IOException {
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        // BufferedOutputStream holds bytes until it is flushed, which makes it visible whether
        // EndJob flushes.
        PlatformServices ps = new PlatformServices(new BufferedOutputStream(sink));
        ps.StartJob(1, PAPER_SIZE.A4.getValue());
        for (int row = 0; row < ps.GetPrintableHeight(); row++)
            ps.SendRasters(new byte[0], 0);
        // All 3508 A4 rows have been sent, yet nothing has reached the sink: the output so far
        // sits in the buffer.
        assertEquals(0, sink.size());
        ps.EndJob();
        // Every A4 row was empty, so the whole page shrinks to a single 3508-row skip.
        assertTrue(text(sink.toByteArray()).endsWith(PAGE_START + "\033*b3508Y" + PAGE_AND_JOB_END));
    }

    @Test
    public void aFailedWriteFailsTheJob() throws IOException {
        PlatformServices ps = new PlatformServices(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // Every write fails, and OutputStream's array write methods call this single-byte
                // write by default.
                throw new IOException("gone");
            }
        });
        ps.StartJob(1, PAPER_SIZE.A4.getValue());
        try {
            // StartJob returned without an exception, so the failure has to come out of EndJob
            // with its own message.
            ps.EndJob();
            fail();
        } catch (IOException expected) {
            assertEquals("gone", expected.getMessage());
        }
    }
}
