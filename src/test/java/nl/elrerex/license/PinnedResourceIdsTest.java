/*
 * Checks under Robolectric that the plain int constants in LayoutRes, StringRes and ViewIds equal
 * the generated R fields of the same names, and that those ints resolve to real resources.
 * assertPinned reflects over every public field of a pinned class and compares its static value
 * with the same-named field of the generated class. A pinned name that the generated class lacks
 * makes getField throw, so the test fails.
 */
package nl.elrerex.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The ids the licence code holds as plain ints are the ids the build gives, and they load. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinnedResourceIdsTest {
    private static void assertPinned(Class<?> pinned, Class<?> generated) throws Exception {
        for (Field field : pinned.getFields()) {
            // getInt(null) reads a static field, and the field name is the failure message, so a
            // mismatch names the constant that drifted.
            assertEquals(field.getName(), generated.getField(field.getName()).getInt(null), field.getInt(null));
        }
    }

    @Test
    public void pinnedIdsEqualTheGeneratedOnes() throws Exception {
        assertPinned(LayoutRes.class, R.layout.class);
        assertPinned(StringRes.class, R.string.class);
        assertPinned(ViewIds.class, R.id.class);
        // StringRes.cancel must also equal the id in the app package's own R.
        assertEquals(nl.zalretor.R.string.cancel, StringRes.cancel);
    }

    @Test
    public void pinnedResourcesLoadFromTheAppsResources() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(app.getString(StringRes.wrong_activation_code).isEmpty());
        View dialog = LayoutInflater.from(app).inflate(LayoutRes.dialog_activate, null);
        // The layout is inflated with no parent, and findViewById returns null if codeEdit is not
        // in it, so getId would throw.
        assertEquals(ViewIds.codeEdit, dialog.findViewById(ViewIds.codeEdit).getId());
    }
}
