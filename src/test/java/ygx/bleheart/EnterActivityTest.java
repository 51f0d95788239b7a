package ygx.bleheart;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnterActivityTest {
    @Test
    public void splashWithoutAccountOpensLogin() {
        Host host = new Host();
        host.launch(EnterActivity.class);
        host.run(3500);
        assertTrue(host.follow() instanceof LoginActivity);
    }
}
