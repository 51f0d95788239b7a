/*
 * Drives the settings, picture chooser, screensaver and update flows of MainActivity against
 * ServerStandIn. Results are read from stored preferences, the wall and screensaver bitmaps, files
 * in external storage, and the dialogs and toasts shown. setUp starts the server, signs in and
 * loads the reference APK that the download checks compare against. openSettings walks from the
 * main screen through the user centre to SysInfoActivity. settle waits until no HTTP call is left
 * before checks that depend on the replies.
 */
package ygx.bleheart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.DongleStandIn;
import stubs.ServerStandIn;
import ygx.bleheart.bean.HeartBean;
import ygx.bleheart.utils.FastBlurUtil;
import ygx.bleheart.utils.HttpUtil;
import ygx.bleheart.utils.SharedPreferencesUtil;

/** Settings, picture chooser, screensaver and app update. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Each test gets a new server on the fixed default port, and tearDown stops it so the next
     * test can bind the same port.
     */
    ServerStandIn server = new ServerStandIn(ServerStandIn.DEFAULT_PORT);
    Host host = new Host();
    Context context = RuntimeEnvironment.getApplication();
    /**
     * The app saves downloads here; the tests place files in this directory and read them back.
     */
    File ext = Environment.getExternalStorageDirectory();
    byte[] apk;

    @Before
    public void setUp() throws Exception {
        server.start();
        Host.signIn();
        // These bytes are what the update tests expect the app's download to contain.
        apk = Files.readAllBytes(new File("stubs/files/heart_app_v2.apk").toPath());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String pref(String key) {
        return SharedPreferencesUtil.get(context, key);
    }

    private SysInfoActivity openSettings(MainActivity main) {
        main.findViewById(R.id.TextView_user).performClick();
        Activity centre = host.follow();
        centre.findViewById(R.id.TextView_lable_sys).performClick();
        return (SysInfoActivity) host.follow();
    }

    /**
     * Sends only the key-down event, with no matching key-up.
     */
    private void key(Activity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /**
     * Throws ClassCastException when the view's drawable is not a BitmapDrawable.
     */
    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** Runs the main looper until every request sent to the server has been answered. */
    private void settle() {
        // Casts HttpUtil's call factory to OkHttpClient to reach its dispatcher. The wait ends
        // only when both running and queued calls reach zero, and idling the looper afterwards
        // runs the callbacks those replies posted.
        okhttp3.Dispatcher dispatcher = ((OkHttpClient) HttpUtil.getinstance().callFactory()).dispatcher();
        host.until(() -> dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Button dialogButton(String text) {
        // Searches the latest dialog's view tree; the result is null when no button has the given
        // text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return find(dialog.getWindow().getDecorView(), text);
    }

    /**
     * Returns the first match in depth-first order, with children visited by index.
     */
    private static Button find(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void settingsChangeModesBlurAndBackgroundOfTheWall() throws Exception {
        // Writes a 320×180 all-red PNG and stores its path and a blur radius of 1 before launch,
        // so the wall reads both when it starts.
        File red = new File(ext, "red.png");
        Bitmap solid = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        solid.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(red)) {
            solid.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SharedPreferencesUtil.set(context, "bg_url", red.getPath());
        SharedPreferencesUtil.set(context, "BlurRadius", "1");
        DongleStandIn.attach(context);
        MainActivity main = (MainActivity) host.launch(MainActivity.class);
        host.run(2500);
        ImageView wall = main.findViewById(R.id.ImageView_content);
        // The wall applies the stored, blurred background when it starts.
        assertEquals(context.getResources().getDisplayMetrics().widthPixels / 3, shown(wall).getWidth());
        assertEquals(Color.RED, shown(wall).getPixel(50, 50));

        SysInfoActivity sys = openSettings(main);
        assertTrue(Host.texts(sys).contains("蓝牙模式:低延时模式")); // the stored mode, unset
        Object before = main.usbHidUtil;
        // The first option stores bleModel "1" and replaces usbHidUtil with a new object. A
        // 111-bpm frame from M6 then showing on a tile proves the new object reads frames.
        sys.findViewById(R.id.TextView_lable_1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", pref("bleModel"));
        assertTrue(Host.texts(sys).contains("蓝牙模式:低电量模式"));
        assertNotSame(before, main.usbHidUtil);
        DongleStandIn.send("C1:00:00:00:00:06", 111, 90); // read through the new connection
        GridView grid = main.findViewById(R.id.GridView_content);
        host.until(() -> {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if (((HeartBean) grid.getAdapter().getItem(i)).getHeartValue().equals("111")) {
                    return true;
                }
            }
            return false;
        });

        // The second option turns the screensaver on, stored as ScreenModel "1".
        sys.findViewById(R.id.TextView_lable_2).performClick();
        assertEquals("1", pref("ScreenModel"));
        assertTrue(Host.texts(sys).contains("屏保已开启"));

        TextView radius = sys.findViewById(R.id.TextView_blurRadius);
        assertEquals("1", radius.getText().toString());
        // The previous button moves the radius from 1 to 0, and DPAD_LEFT at 0 leaves it at 0.
        // From 0, 101 DPAD_RIGHT presses stop at 100, so the range is 0 to 100, and each value is
        // stored in BlurRadius.
        sys.findViewById(R.id.ImageView_previous).performClick();
        assertEquals("0", radius.getText().toString());
        // The radius view must hold focus for the arrow keys dispatched to the activity to reach
        // it.
        radius.setFocusableInTouchMode(true);
        assertTrue(radius.requestFocus());
        key(sys, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("0", radius.getText().toString());
        assertEquals("0", pref("BlurRadius"));
        for (int i = 0; i < 101; i++) {
            key(sys, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        assertEquals("100", radius.getText().toString());
        assertEquals("100", pref("BlurRadius"));

        // Picking the first picture finishes the chooser. Its result is delivered to the settings
        // screen by hand, after which bg_url is empty.
        sys.findViewById(R.id.TextView_pic).performClick();
        Activity pics = host.follow();
        assertTrue(pics instanceof PicListActivity);
        GridView choices = pics.findViewById(R.id.GridView_content);
        choices.performItemClick(null, 0, 0);
        assertTrue(pics.isFinishing());
        shadowOf(sys).receiveResult(new Intent(sys, PicListActivity.class),
                shadowOf(pics).getResultCode(), shadowOf(pics).getResultIntent());
        assertEquals("", pref("bg_url"));

        // Back finishes the settings screen, and its pause, stop and destroy are driven by hand.
        // The expected wall is then built the same way: R.drawable.bg scaled to a third in each
        // dimension and blurred with radius 100.
        sys.findViewById(R.id.TextView_back).performClick();
        assertTrue(sys.isFinishing());
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(sys);
        instrumentation.callActivityOnStop(sys);
        instrumentation.callActivityOnDestroy(sys);
        shadowOf(Looper.getMainLooper()).idle();
        // Message 2: the wall now shows the chosen picture with the new blur.
        Bitmap bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Bitmap expected = FastBlurUtil.doBlur(Bitmap.createScaledBitmap(bg, dm.widthPixels / 3, dm.heightPixels / 3, false), 100, true);
        assertTrue(shown(wall).sameAs(expected));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // compares the pictures' real pixels
    public void screensaverShowsTheDownloadedPicturesAfterFiveIdleMinutes() throws Exception {
        MainActivity main = (MainActivity) host.launch(MainActivity.class);
        // Waits until the three downloaded pictures are listed in ScreenList; screen1 must match
        // the server's file byte for byte.
        host.until(() -> pref("ScreenList").contains("screen3.png") && pref("ScreenList").contains("screen1.png")
                && pref("ScreenList").contains("screen2.png"));
        assertArrayEquals(Files.readAllBytes(new File("stubs/files/screen1.png").toPath()),
                Files.readAllBytes(new File(ext, "screen1.png").toPath()));
        // Turns the screensaver on. After 2 s it is still not visible, because the last key press
        // is recent.
        openSettings(main).findViewById(R.id.TextView_lable_2).performClick();
        View saver = main.findViewById(R.id.kenBurnsView);
        host.run(2000);
        assertFalse(saver.getVisibility() == View.VISIBLE);

        // Moves the last key time 5 minutes and 1 second into the past, so it shows within the
        // next 1.1 s.
        main.keyTime = System.currentTimeMillis() - 5 * 60 * 1000 - 1000;
        host.run(1100);
        assertEquals(View.VISIBLE, saver.getVisibility());
        // In turn, in the order of ScreenList: the first now, the next 19 ticks later.
        Object[] files = JSONObject.parseObject(pref("ScreenList"), LinkedHashMap.class).values().toArray();
        assertTrue(shown((ImageView) saver).sameAs(BitmapFactory.decodeFile(files[0].toString())));
        // After 20 s the second picture is showing instead of the first.
        host.run(20000);
        assertTrue(shown((ImageView) saver).sameAs(BitmapFactory.decodeFile(files[1].toString())));
        assertFalse(shown((ImageView) saver).sameAs(BitmapFactory.decodeFile(files[0].toString())));

        // A key press hides the screensaver, and it stays hidden for the next 2 s.
        key(main, KeyEvent.KEYCODE_MENU);
        assertEquals(View.GONE, saver.getVisibility());
        host.run(2000);
        assertEquals(View.GONE, saver.getVisibility());
    }

    @Test
    public void screenListKeepsOtherEntriesAndRenewsAnExistingFile() throws Exception {
        // screen1 already exists locally, and ScreenList holds a stale path for key 1 and an extra
        // key 9.
        Files.copy(new File("stubs/files/screen1.png").toPath(), new File(ext, "screen1.png").toPath());
        SharedPreferencesUtil.set(context, "ScreenList", "{\"1\":\"/stale/screen1.png\",\"9\":\"/kept.png\"}");
        host.launch(MainActivity.class);
        // After the downloads, keys 1 to 3 point at the external-storage files, replacing the
        // stale path, and key 9 is kept, giving four entries.
        host.until(() -> JSONObject.parseObject(pref("ScreenList")).size() == 4);
        Map<String, Object> list = JSONObject.parseObject(pref("ScreenList"));
        assertEquals(ext + "/screen1.png", list.get("1"));
        assertEquals(ext + "/screen2.png", list.get("2"));
        assertEquals(ext + "/screen3.png", list.get("3"));
        assertEquals("/kept.png", list.get("9"));
    }

    @Test
    public void updateIsOfferedDownloadedAndRefusedByTheSignatureCheck() throws Exception {
        MainActivity main = (MainActivity) host.launch(MainActivity.class);
        // The update dialog appears because the server offers a newer version.
        host.until(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("最新版本:V2.0,是否升级?", main.txtProgress.getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Confirming starts the download. When it ends, progress reads 8KB/8KB, the dialog is
        // closed and the file matches the reference bytes, but the signature check fails.
        dialogButton("确定").performClick();
        host.until(() -> "安装包校验失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("正在下载：(8KB/8KB)", main.txtProgress.getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertArrayEquals(apk, Files.readAllBytes(new File(ext, "heart_app_v2.apk").toPath()));
        // Drains every activity the main screen started and checks that none is a VIEW intent, so
        // no install is launched.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertFalse(Intent.ACTION_VIEW.equals(started.getAction())); // nothing is installed
        }
    }

    @Test
    public void aPartialDownloadResumesWithRange() throws Exception {
        File part = new File(ext, "heart_app_v2.apk");
        // A 3000-byte file of zeros stands in the download's place before launch. Afterwards its
        // first 3000 bytes are still zero and the rest equals the reference, so only bytes from
        // offset 3000 onward were fetched and appended.
        Files.write(part.toPath(), new byte[3000]);
        MainActivity main = (MainActivity) host.launch(MainActivity.class);
        host.until(() -> ShadowDialog.getLatestDialog() != null);
        dialogButton("确定").performClick();
        host.until(() -> "安装包校验失败".equals(ShadowToast.getTextOfLatestToast()));
        byte[] expected = apk.clone();
        Arrays.fill(expected, 0, 3000, (byte) 0);
        assertArrayEquals(expected, Files.readAllBytes(part.toPath()));
        // The progress text still reports the full size.
        assertEquals("正在下载：(8KB/8KB)", main.txtProgress.getText().toString());
    }

    @Test
    public void noUpdateIsOfferedWhenTheServerVersionIsNotNewer() {
        // Sets the first appVersions entry to version 1. settle lets the version reply be handled
        // before the test asserts that there is no dialog and no builder.
        server.data().getJSONArray("appVersions").getJSONObject(0).put("VersionValue", "1");
        MainActivity main = (MainActivity) host.launch(MainActivity.class);
        settle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(main.hDialogBuilder);
    }
}
