/*
 * Checks the splash screen's timer: with no stored account it opens the login screen after 3.5 s
 * of app time, and when it is left within three seconds it opens nothing.
 */
package ygx.bleheart;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EnterActivityTest {
    @Test
    public void splashWithoutAccountOpensLogin() {
        Host host = new Host();
        host.launch(EnterActivity.class);
        host.run(3500);
        assertTrue(host.follow() instanceof LoginActivity);
    }

    @Test
    public void splashLeftWithinThreeSecondsOpensNothing() {
        ActivityController<EnterActivity> splash = Robolectric.buildActivity(EnterActivity.class).setup();
        // A fresh Host is used here only to advance the main looper; the splash was built
        // directly, so no Host has it in its started list.
        new Host().run(1000);
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        new Host().run(3000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
