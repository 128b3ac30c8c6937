/*
 * Inflates each XML file listed in src/main/res/layout under AppTheme, finding its id by
 * reflection on R.layout; a layout that throws fails the test with its name.
 */
package com.cymeto.gps_dispatch;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertNotNull;

/** Every layout of the app (src/main/res/layout) inflates with its view classes and resources. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    @Test
    public void everyLayoutInflates() throws Exception {
        // The theme wrapper lets attributes the layouts reference resolve against AppTheme.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        // The path is relative to the working directory, so the test runs from the module folder.
        for (String file : new File("src/main/res/layout").list()) {
            // For example, activity_main.xml maps to the field activity_main of R.layout.
            String name = file.replace(".xml", "");
            try {
                // A parent with attachToRoot false gives the root its layout params without adding
                // it.
                assertNotNull(inflater.inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(context), false));
            } catch (RuntimeException e) {
                throw new AssertionError("layout " + name, e);
            }
        }
    }
}
