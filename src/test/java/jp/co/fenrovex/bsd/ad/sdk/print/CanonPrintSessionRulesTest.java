package jp.co.fenrovex.bsd.ad.sdk.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CanonPrintSessionRulesTest {
    /** A cancelled session ends as cancelled (5), not failed; later states read cancelled or cancelling (4). */
    @Test
    public void aCancelledSessionReportsCancelled() throws Exception {
        List<Integer> told = Collections.synchronizedList(new ArrayList<Integer>());
        PrintSession session = new PrintSession(RuntimeEnvironment.getApplication());
        session.cancel();
        assertEquals(0, session.start(new PrintJobListener() {
            public void onStatusChanged(int status) {
                told.add(status);
            }

            public void onPageSpooled(int pageSpooled) {
            }
        }));
        for (int i = 0; i < 100 && told.isEmpty(); i++) Thread.sleep(50);
        assertEquals(Collections.singletonList(5), told);
        session.updateState(7, 6);
        assertEquals(5, session.getStatus());
        assertEquals(0, session.getErrorCode());
        session.updateState(2, 0);
        assertEquals(4, session.getStatus());
        assertTrue(told.size() == 2 && told.get(1) == 4);
    }
}
