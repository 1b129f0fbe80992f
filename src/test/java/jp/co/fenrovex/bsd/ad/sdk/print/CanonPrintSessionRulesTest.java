package jp.co.fenrovex.bsd.ad.sdk.print;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CanonPrintSessionRulesTest {
    /** Once cancelled, a session's end reads cancelled (5), never failed, and a running state cancelling (4). */
    @Test
    public void aCancelledSessionReportsCancelledNotFailed() {
        PrintSession session = new PrintSession(RuntimeEnvironment.getApplication());
        session.updateState(6, 2);
        assertEquals(6, session.getStatus());
        assertEquals(2, session.getErrorCode());
        session.cancel();
        session.updateState(7, 6);
        assertEquals(5, session.getStatus());
        assertEquals(0, session.getErrorCode());
        session.updateState(2, 0);
        assertEquals(4, session.getStatus());
    }

    /** A session that is not ready refuses to start and leaves the printer free for the next. */
    @Test
    public void aRefusedStartLeavesThePrinterFree() throws Exception {
        PrintSession done = new PrintSession(RuntimeEnvironment.getApplication());
        done.updateState(3, 0);
        assertEquals(-1, done.start(null));
        PrintSession next = new PrintSession(RuntimeEnvironment.getApplication());
        next.cancel();
        assertEquals(0, next.start(null));
        for (int i = 0; i < 50 && next.getStatus() != 5; i++) {
            Thread.sleep(100);
        }
        assertEquals(5, next.getStatus());
    }
}
