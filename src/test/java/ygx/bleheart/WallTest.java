package ygx.bleheart;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DongleStandIn;
import stubs.ServerStandIn;
import ygx.bleheart.bean.HeartBean;

@RunWith(RobolectricTestRunner.class)
public class WallTest {
    ServerStandIn server = new ServerStandIn(ServerStandIn.DEFAULT_PORT);
    Host host = new Host();

    @Before
    public void setUp() throws Exception {
        server.start();
        Host.signIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void framesFromTheDongleBecomeTiles() {
        DongleStandIn.attach(RuntimeEnvironment.getApplication());
        MainActivity main = (MainActivity) host.launch(MainActivity.class);
        host.run(2500);
        DongleStandIn.send("C1:00:00:00:00:01", 120, 80);
        GridView grid = main.findViewById(R.id.GridView_content);
        host.until(() -> {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if (((HeartBean) grid.getAdapter().getItem(i)).getHeartValue().equals("120")) {
                    return true;
                }
            }
            return false;
        });
        System.out.println("tiles: " + grid.getAdapter().getCount());
    }
}
