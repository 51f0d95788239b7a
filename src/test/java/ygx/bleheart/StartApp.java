package ygx.bleheart;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.GridView;

import dalvik.system.CloseGuard;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubs.DongleStandIn;
import stubs.ServerStandIn;
import ygx.bleheart.utils.DateUtil;

/**
 * The start example: starts the server stand-in, plugs in the dongle stand-in, starts the
 * manifest's launcher activity in the host and lets the 3 s splash run. Given -Daccount and
 * -Dpassword it types them into the login screen and presses its button; on the wall the dongle
 * sends frames for three bands. It prints the screen that shows with its texts and writes its
 * picture to target/start.png. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        CloseGuard.setEnabled(false); // the app leaves cursors open; keep the console readable
        ServerStandIn server = new ServerStandIn(ServerStandIn.DEFAULT_PORT);
        server.start();
        DongleStandIn.attach(RuntimeEnvironment.getApplication());
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);

        Host host = new Host();
        Activity screen = host.launch(main);
        host.run(3500);
        String account = System.getProperty("account");
        for (Activity next = host.follow(); next != null; next = host.follow()) {
            screen = next;
            host.run(500);
            if (screen instanceof LoginActivity && account != null) {
                ((EditText) screen.findViewById(R.id.EditText_account)).setText(account);
                ((EditText) screen.findViewById(R.id.EditText_password)).setText(System.getProperty("password", ""));
                screen.findViewById(R.id.Button_finish).performClick();
                Activity login = screen;
                host.until(() -> login.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
                account = null;
            }
        }
        if (screen instanceof MainActivity) {
            host.run(2500);
            // A tile takes at most one frame a second: the frames follow in the next second.
            String shown = DateUtil.getStringDate();
            host.until(() -> !DateUtil.getStringDate().equals(shown));
            DongleStandIn.send("C1:00:00:00:00:01", 128, 90);
            DongleStandIn.send("C1:00:00:00:00:02", 156, 40);
            DongleStandIn.send("C1:00:00:00:00:06", 97, 10);
            GridView grid = screen.findViewById(R.id.GridView_content);
            host.until(() -> grid.getAdapter().getCount() == 4);
            host.run(500);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : Host.texts(screen)) {
            System.out.println("  " + text);
        }
        File picture = new File("target/start.png");
        Host.picture(screen, picture);
        System.out.println("Picture: " + picture.getAbsolutePath());
        server.stop();
    }
}
