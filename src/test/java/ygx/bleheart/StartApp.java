package ygx.bleheart;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example: starts the manifest's launcher activity in the host, lets the 3 s splash run,
 * then prints the screen that shows with its texts and writes its picture to target/start.png.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);

        Host host = new Host();
        Activity screen = host.launch(main);
        host.run(3500);
        for (Activity next = host.follow(); next != null; next = host.follow()) {
            screen = next;
            host.run(500);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : Host.texts(screen)) {
            System.out.println("  " + text);
        }
        File picture = new File("target/start.png");
        Host.picture(screen, picture);
        System.out.println("Picture: " + picture.getAbsolutePath());
    }
}
