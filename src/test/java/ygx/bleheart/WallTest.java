/*
 * Drives MainActivity under Robolectric against ServerStandIn, which serves the account's groups
 * and users, and DongleStandIn, which plugs in the USB dongle and queues packets for the app's own
 * reader thread. Each test then reads the GridView tiles back as strings. Before every test setUp
 * starts the server and signs in. Most tests call openWall so that the chosen group's users show
 * as silent tiles, then send frames and wait with host.until for the grid to change before
 * comparing. Tile time stamps are wall-clock seconds, so a test that sends a second frame to a
 * band first waits with nextSecond.
 */
package ygx.bleheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;

import stubs.DongleStandIn;
import stubs.ServerStandIn;
import ygx.bleheart.bean.HeartBean;
import ygx.bleheart.usbhid.UsbHidUtil;
import ygx.bleheart.utils.DateUtil;
import ygx.bleheart.utils.MySqlUtil;

/** The live heart-rate wall fed by the dongle, and the group menu. */
@RunWith(RobolectricTestRunner.class)
public class WallTest {
    /**
     * JUnit builds a new instance for each test, and the ServerStandIn constructor reads the seed
     * file afresh, so changes one test makes through data() never reach the next. The fixed
     * DEFAULT_PORT is why tearDown must stop the server.
     */
    ServerStandIn server = new ServerStandIn(ServerStandIn.DEFAULT_PORT);
    Host host = new Host();
    MainActivity main;
    GridView grid;
    UsbDevice dongle;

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
        openWall();
        // 一组's users are on the wall before their bands speak: silent, with the connect icon.
        assertEquals(Arrays.asList("1|张伟|boy_4x4|-|||100_4x4|lev1_4x4|connect",
                "2|李娜|girl_4x4|-|||100_4x4|lev1_4x4|connect",
                "3|王强|boy_4x4|-|||100_4x4|lev1_4x4|connect"), tiles());
        // The start-up tiles already carry this second's time stamp, so frames sent in the same
        // second could be dropped by the one-frame-a-second rule that
        // aTileTakesAtMostOneFrameASecond checks.
        nextSecond();
        DongleStandIn.send("C1:00:00:00:00:01", 120, 80);
        DongleStandIn.send("C1:00:00:00:00:02", 150, 50);
        DongleStandIn.send("C1:00:00:00:00:03", 251, 60);
        DongleStandIn.send("C1:00:00:00:00:06", 100, 0);
        // Four children are the three users plus one new tile for the unbound band 06. 王强's 251
        // frame adds no tile. Worked numbers: 120 / 192 = 62.5, shown as 62%; 150 / 192 = 78.1,
        // shown as 78%; 100 / 199 = 50.3, shown as 50%.
        host.until(() -> grid.getChildCount() == 4);
        // Zone % of the person's maximum (张伟 28 y, 72.5 kg, man: 192; 李娜 25 y, 52 kg: 192;
        // an unbound band: 199), the level picture follows the zone; 王强's 251 changed nothing.
        assertEquals(Arrays.asList("1|张伟|boy_4x4|62%|120|0|100_4x4|lev3_4x4|",
                "2|李娜|girl_4x4|78%|150|0|50_4x4|lev4_4x4|",
                "3|王强|boy_4x4|-|||100_4x4|lev1_4x4|connect",
                "06|未绑定|boy_4x4|50%|100|0|0_4x4|lev2_4x4|"), tiles());
        assertEquals(4, grid.getNumColumns());
        // Each frame's calorie query closes its cursor.
        assertEquals(0, ShadowCloseGuard.getErrors().stream().filter(e -> Arrays.stream(e.getStackTrace())
                .anyMatch(f -> f.getMethodName().equals("getTotalTimeAndCalor"))).count());
    }

    @Test
    public void choosingAGroupInTheMenuShowsItsUsers() {
        JSONObject third = new JSONObject();
        third.put("id", "3");
        third.put("account", "demo");
        third.put("GroupNumber", "三组");
        // The group goes into the live store before launch, so the app's group request at start-up
        // already returns it.
        server.data().getJSONArray("groups").add(third);
        openWall();
        View menu = main.findViewById(R.id.RelativeLayout_menu);
        TextView label = main.findViewById(R.id.TextView_group);
        assertEquals("一组", label.getText().toString());
        label.performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        // The menu is filled from the server after the click, so the test waits for 三组 to appear
        // before checking all three names.
        host.until(() -> Host.texts(main).contains("三组"));
        assertTrue(Host.texts(main).containsAll(Arrays.asList("一组", "二组", "三组")));
        choose(1);
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals("二组", label.getText().toString());
        assertEquals(Arrays.asList("1|刘芳|girl_4x4|-|||100_4x4|lev1_4x4|connect",
                "2|陈杰|boy_4x4|-|||100_4x4|lev1_4x4|connect"), tiles());
        // 张伟's band belongs to 一组 only: on 二组's wall it is an unbound band ("01" sorts before "1").
        DongleStandIn.send("C1:00:00:00:00:01", 120, 80);
        // Three children are 刘芳, 陈杰 and the unbound band 01. Its 60% comes from 120 / 199 = 60.3.
        host.until(() -> grid.getChildCount() == 3);
        assertEquals("01|未绑定|boy_4x4|60%|120|0|100_4x4|lev3_4x4|", tiles().get(0));
    }

    @Test
    public void wellFormedFramesFromThirtyToTwoFiftyBecomeTilesWithZoneAndBattery() {
        openWall();
        DongleStandIn.send("D1:00:00:00:00:01", 29, 80);
        DongleStandIn.send("D1:00:00:00:00:02", 251, 80);
        // The fourth byte here is 0x00, where frame() always writes 0xFF. The test expects the app
        // to show the frame as a toast in hex, not as a tile. Together with the 29 and 251 frames,
        // this is why only five of the eight sends make tiles.
        DongleStandIn.sendPacket(new byte[] {0x0B, 0x01, 0x02, 0x00, 100, 80, (byte) 0xD1, 0, 0, 0, 0, 3});
        // A frame split over two packets, the second also carrying the next frame.
        byte[] split = DongleStandIn.frame("D1:00:00:00:00:04", 30, 76);
        // The first packet holds only the first 6 of the frame's 12 bytes.
        DongleStandIn.sendPacket(Arrays.copyOf(split, 6));
        // copyOfRange past the end pads with zeros, giving 18 bytes: the frame's last 6 bytes,
        // then 12 zeros that the next line overwrites with band 09's whole frame.
        byte[] rest = Arrays.copyOfRange(split, 6, 24);
        System.arraycopy(DongleStandIn.frame("D1:00:00:00:00:09", 100, 80), 0, rest, 6, 12);
        DongleStandIn.sendPacket(rest);
        DongleStandIn.send("D1:00:00:00:00:05", 99, 60);
        DongleStandIn.send("D1:00:00:00:00:07", 100, 26);
        DongleStandIn.send("D1:00:00:00:00:08", 250, 25);
        host.until(() -> grid.getChildCount() == 8);
        // The expected text is "s:" plus the payload bytes in hex, with 100 as 64 and 80 as 50.
        assertTrue(ShadowToast.showedToast("s:0B010200" + "6450D10000000003"));
        // Zones of an unbound band's maximum 199: under 50% zone 0, 50% zone 1, 90% and up zone 5;
        // battery icons: above 75, 50, 25, and 1..25.
        assertEquals(Arrays.asList("04|未绑定|boy_4x4|15%|30|0|100_4x4|lev1_4x4|",
                "05|未绑定|boy_4x4|49%|99|0|75_4x4|lev1_4x4|",
                "07|未绑定|boy_4x4|50%|100|0|50_4x4|lev2_4x4|",
                "08|未绑定|boy_4x4|125%|250|0|25_4x4|lev6_4x4|",
                "09|未绑定|boy_4x4|50%|100|0|100_4x4|lev2_4x4|"), tiles().subList(3, 8));
    }

    @Test
    public void anUnpluggedDongleEndsItsReaderAndIsReadAgainWhenPluggedIn() {
        // Reader threads already alive, possibly from earlier tests, are taken away below, so only
        // the one this wall started is left.
        Set<Thread> before = readers();
        openWall();
        DongleStandIn.send("D1:00:00:00:00:01", 100, 80);
        host.until(() -> grid.getChildCount() == 4);
        Set<Thread> reader = readers();
        reader.removeAll(before);
        assertEquals(1, reader.size());
        DongleStandIn.detach(RuntimeEnvironment.getApplication(), dongle);
        // The wait ends only when the disconnect toast has shown and the reader thread has also
        // ended.
        host.until(() -> ShadowToast.showedToast("设备断开连接") && !reader.iterator().next().isAlive());
        DongleStandIn.attach(RuntimeEnvironment.getApplication());
        DongleStandIn.send("D1:00:00:00:00:02", 100, 80);
        // A fifth tile proves that a fresh reader picked up the replugged dongle.
        host.until(() -> grid.getChildCount() == 5);
    }

    @Test
    public void closingTheWallReleasesTheDongleAndEndsItsReader() {
        Set<Thread> before = readers();
        DongleStandIn.attach(RuntimeEnvironment.getApplication());
        // The activity is built by hand, rather than through openWall, so that the test holds its
        // controller and can drive it to destroy.
        ActivityController<MainActivity> wall = Robolectric.buildActivity(MainActivity.class).setup();
        // send waits until the app has opened the dongle, so opened() below refers to this
        // activity's connection.
        host.run(2500);
        DongleStandIn.send("D1:00:00:00:00:01", 100, 80);
        Set<Thread> reader = readers();
        reader.removeAll(before);
        DongleStandIn.Connection connection = Shadow.extract(DongleStandIn.opened());
        wall.pause().stop().destroy();
        assertTrue(connection.released && connection.closed);
        // The release and close checks run right after destroy, but the reader thread may take a
        // while to see its read end, hence the wait.
        host.until(() -> reader.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void caloriesComeFromTodaysStoredSamples() {
        String today = DateUtil.getStringDate();
        // Exactly 24 hours back, in the same pattern as the stored times, so these samples fall on
        // the previous calendar day.
        String yesterday = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));
        store("C1:00:00:00:00:01", 90, 100, today);
        store("C1:00:00:00:00:01", 120, 100, today);
        store("C1:00:00:00:00:02", 80, 300, today);
        store("D1:00:00:00:00:06", 100, 100, today);
        store("D1:00:00:00:00:06", 120, 100, today);
        store("D1:00:00:00:00:06", 140, 100, today);
        store("D1:00:00:00:00:06", 120, 100, yesterday);
        openWall();
        // The frames below must land in a new second, or they would be dropped next to the
        // start-up tiles' stamps.
        nextSecond();
        DongleStandIn.send("C1:00:00:00:00:01", 120, 80);
        DongleStandIn.send("C1:00:00:00:00:02", 80, 80);
        DongleStandIn.send("D1:00:00:00:00:06", 120, 80);
        host.until(() -> grid.getChildCount() == 4);
        List<String> tiles = tiles();
        // 张伟, man: 5 min resting at 1.1 x (13.75 W + 5 H - 6.76 A + 66) / 24 per hour, plus
        // 5 min in zone 2 at 0.1797 x W per minute: 6.7 + 65.1.
        assertEquals("1|张伟|boy_4x4|62%|120|71|100_4x4|lev3_4x4|", tiles.get(0));
        // 李娜, woman: 15 min resting at 1.1 x (9.56 W + 1.85 H - 4.68 A + 665) / 24 per hour.
        assertEquals("2|李娜|girl_4x4|41%|80|15|100_4x4|lev1_4x4|", tiles.get(1));
        // An unbound band counts as 50 kg: today 15 min in thirds in zones 1, 2 and 3 (the shares
        // 33% each, the first raised to 34% so they sum to 100) at 0.1355, 0.1797 and 0.1797 x W
        // per minute; yesterday's samples don't count.
        assertEquals("06|未绑定|boy_4x4|60%|120|124|100_4x4|lev3_4x4|", tiles.get(3));
    }

    @Test
    public void aTileTakesAtMostOneFrameASecond() {
        openWall();
        // stamp starts empty, so the loop body runs at least once.
        String band = "";
        String stamp = "";
        for (int i = 1; !stamp.equals(DateUtil.getStringDate()); i++) {
            // Both frames must fall in one wall-clock second; on a slow machine, again.
            while (System.currentTimeMillis() % 1000 > 100) {
                sleep(5);
            }
            // Each attempt uses a new band, so a retry never meets a tile that already holds a
            // stamp.
            band = String.format("D1:00:00:00:00:%02X", i);
            DongleStandIn.send(band, 100, 80);
            DongleStandIn.send(band, 140, 80);
            // This frame goes out after the 140 frame on the same FIFO pipe, so once its tile
            // exists, the earlier frames have been handled too.
            DongleStandIn.send(String.format("D1:00:00:00:00:%02X", 0x80 + i), 100, 80);
            // Each attempt adds two tiles to the three users: 5 after the first attempt, 7 after
            // the second.
            int count = 3 + 2 * i;
            host.until(() -> grid.getAdapter().getCount() == count);
            // If the clock has already moved past this stamp, the frames may have crossed a second
            // boundary, and the loop tries again with the next band.
            stamp = tile(band).getTime();
        }
        // The 140 frame arrived in the same second as the 100 frame and was dropped.
        assertEquals("100", tile(band).getHeartValue());
        nextSecond();
        String again = band;
        DongleStandIn.send(band, 140, 80);
        // Once the second has moved on, the same band takes the 140 frame.
        host.until(() -> tile(again).getHeartValue().equals("140"));
    }

    @Test
    public void heartRateModeAndABandSilentForTwoMinutes() {
        openWall();
        DongleStandIn.send("D1:00:00:00:00:06", 100, 80);
        host.until(() -> grid.getChildCount() == 4);
        TextView showType = main.findViewById(R.id.TextView_showType);
        assertEquals("极限", showType.getText().toString());
        showType.performClick();
        assertEquals("心率", showType.getText().toString());
        // The big field now shows the heart rate, the small one the zone %.
        assertEquals("06|未绑定|boy_4x4|100|50%|0|100_4x4|lev2_4x4|", tiles().get(3));
        // The band falls silent: its tile's last frame is dated 121 s back (no test waits 2 minutes),
        // and the next frame of any band redraws the wall.
        ((HeartBean) grid.getAdapter().getItem(3)).setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.US).format(new Date(System.currentTimeMillis() - 121 * 1000L)));
        DongleStandIn.send("D1:00:00:00:00:07", 100, 80);
        host.until(() -> grid.getChildCount() == 5);
        assertEquals("06|未绑定|boy_4x4|-|50%|0|100_4x4|lev2_4x4|connect", tiles().get(3));
    }

    @Test
    public void aboveSixteenTilesFiveColumnsInDisplayNumberOrder() {
        openWall();
        for (String o : new String[] {"0B", "19", "05", "0A", "10", "11", "12", "13", "14", "15", "16",
                "17", "18", "09"}) {
            // These 14 bands join the three users, making 17 tiles, above the sixteen that keep
            // four columns.
            DongleStandIn.send("D1:00:00:00:00:" + o, 100, 80);
        }
        host.until(() -> grid.getAdapter().getCount() == 17);
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < 17; i++) {
            numbers.add(((HeartBean) grid.getAdapter().getItem(i)).getShowNumber());
        }
        // The expected order is by the display number's value: "05" after "3", then "10" to "19",
        // and the numbers that are not decimal ("0A", "0B") last.
        assertEquals(Arrays.asList("1", "2", "3", "05", "09", "10", "11", "12", "13", "14", "15", "16",
                "17", "18", "19", "0A", "0B"), numbers);
        assertEquals(5, grid.getNumColumns());
        assertEquals("1|张伟|boy_5x5|-|||100_5x5|lev1_5x5|connect", tiles().get(0));
        main.findViewById(R.id.TextView_group).performClick();
        choose(1);
        // 二组 has only two users, so the wall goes back to four columns and the 4x4 pictures.
        assertEquals(4, grid.getNumColumns());
        assertEquals("1|刘芳|girl_4x4|-|||100_4x4|lev1_4x4|connect", tiles().get(0));
    }

    /** Dongle in, main screen up with groups and users synced, the 2 s start-up tiles built. */
    private void openWall() {
        // Each call plugs in a new device; detach in the unplug test needs this instance.
        dongle = DongleStandIn.attach(RuntimeEnvironment.getApplication());
        main = (MainActivity) host.launch(MainActivity.class);
        grid = main.findViewById(R.id.GridView_content);
        // The wait is for 一组's three users to be synced from the server before the 2.5 s run
        // covers the start-up tile build.
        host.until(() -> main.listUser.size() == 3);
        host.run(2500);
        host.until(() -> grid.getChildCount() == 3);
    }

    private void choose(int position) {
        ListView list = main.findViewById(R.id.ListView_menu);
        // Rows exist only after the list lays out its adapter, so the click waits for the wanted
        // row.
        host.until(() -> list.getChildCount() > position);
        list.performItemClick(list.getChildAt(position), position, 0);
        // A short run lets the handlers posted by the click finish before callers check the menu
        // or the grid.
        host.run(50);
    }

    /** Each tile as number|name|sex icon|big value|small value|calories|battery|level|connect. */
    private List<String> tiles() {
        // Pending layout passes run first, so the children read below match the adapter.
        host.run(50);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View v = grid.getChildAt(i);
            TextView value = v.findViewById(R.id.TextView_value);
            // A hidden value shows as "-", and "%" is appended only while the percent sign's view
            // is shown, which tells zone % from heart rate.
            String big = !value.isShown() ? "-"
                    : value.getText() + (v.findViewById(R.id.TextView_value_pre).isShown() ? "%" : "");
            out.add(text(v, R.id.TextView_number) + "|" + text(v, R.id.TextView_user) + "|"
                    + res(((TextView) v.findViewById(R.id.TextView_user)).getCompoundDrawables()[0]) + "|"
                    + big + "|" + text(v, R.id.TextView_value3) + "|" + text(v, R.id.TextView_value4) + "|"
                    + res(((TextView) v.findViewById(R.id.TextView_value2)).getCompoundDrawables()[0])
                    .replace("battery_", "") + "|"
                    + res(((ImageView) v.findViewById(R.id.ImageView_img)).getDrawable())
                    .replace("grid_selector_", "") + "|"
                    + (v.findViewById(R.id.ImageView_connect).isShown() ? "connect" : ""));
        }
        return out;
    }

    private static String text(View tile, int id) {
        return ((TextView) tile.findViewById(id)).getText().toString();
    }

    private static String res(Drawable d) {
        return RuntimeEnvironment.getApplication().getResources()
                .getResourceEntryName(shadowOf(d).getCreatedFromResId());
    }

    private HeartBean tile(String mac) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // The MAC must match exactly, case included. A band without a tile gives null.
            if (((HeartBean) grid.getAdapter().getItem(i)).getDeviceNumber().equals(mac)) {
                return (HeartBean) grid.getAdapter().getItem(i);
            }
        }
        return null;
    }

    /** Waits in real time until the wall clock (seconds) has moved past every tile's time stamp. */
    private void nextSecond() {
        String last = "";
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            String time = ((HeartBean) grid.getAdapter().getItem(i)).getTime();
            // The fixed-width time pattern makes string order match time order. With no tiles,
            // last stays empty and the wait below ends at once.
            last = time.compareTo(last) > 0 ? time : last;
        }
        while (DateUtil.getStringDate().compareTo(last) <= 0) {
            sleep(10);
        }
    }

    /** The threads now reading the dongle for the app. */
    private static Set<Thread> readers() {
        Set<Thread> out = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            for (StackTraceElement frame : stack) {
                // The prefix also matches nested classes of UsbHidUtil. A thread with several such
                // frames is added once, because the set removes duplicates.
                if (frame.getClassName().startsWith(UsbHidUtil.class.getName())) {
                    out.add(thread);
                }
            }
        });
        return out;
    }

    /** Stores heart-rate samples of a band, as a running session would. */
    private static void store(String mac, int heartRate, int count, String time) {
        MySqlUtil db = new MySqlUtil(RuntimeEnvironment.getApplication());
        // The recursive query yields count rows, 1 to count, so one call stores count identical
        // samples with the same time.
        db.exec("insert into DeviceData(UserID,Account,"
                + "DeviceNumber,SysNumber,DataValue,ModifyTime) with recursive n(i) as (select 1 union all"
                + " select i + 1 from n where i < ?) select '', 'demo', ?, 's', ?, ? from n",
                new Object[] {count, mac, "" + heartRate, time});
        db.close();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
