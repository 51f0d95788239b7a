/*
 * Exercises the session flow of the main screen. DongleStandIn feeds heart-rate frames for each
 * band address, ServerStandIn answers the app's requests, and the assertions read the app's SQLite
 * tables through MySqlUtil: DeviceData holds one row per stored sample, and UserData holds one
 * summary per user and session. Every test starts from setUp, which starts the server, signs in
 * and opens the database, and then builds the main screen with main(). Samples reach a tile in two
 * ways: through frame() or through a real-time sending loop. summary() writes UserData rows
 * directly, so the ranking and upload screens can be checked without recording first.
 */
package ygx.bleheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.LineChartView;
import lecho.lib.hellocharts.view.PieChartView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.DongleStandIn;
import stubs.ServerStandIn;
import ygx.bleheart.bean.HeartBean;
import ygx.bleheart.bean.UserDataBean;
import ygx.bleheart.utils.DateUtil;
import ygx.bleheart.utils.MySqlUtil;

/** Record a session, one person's data, the ranking and the upload screen. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Band addresses used by the tests. M1 and M3 belong to users of group 1, and the recording
     * test expects M6 to belong to no user.
     */
    static final String M1 = "C1:00:00:00:00:01", M3 = "C1:00:00:00:00:03", M6 = "C1:00:00:00:00:06";
    /**
     * JUnit builds a new instance for every test, so each test gets its own server, host and
     * database handle.
     */
    ServerStandIn server = new ServerStandIn(ServerStandIn.DEFAULT_PORT);
    Host host = new Host();
    Context app = RuntimeEnvironment.getApplication();
    /**
     * Assigned in setUp after signIn. count, rows and summary use it to read and write the app's
     * tables directly.
     */
    MySqlUtil db;

    @Before
    public void setUp() throws Exception {
        server.start();
        Host.signIn();
        db = new MySqlUtil(app);
    }

    @After
    public void tearDown() {
        // Every test binds the same DEFAULT_PORT, so the server must be stopped before the next
        // test can start its own.
        server.stop();
    }

    /** The main screen with the dongle plugged in, once group 1's three users have tiles. */
    private MainActivity main() {
        // The dongle is attached before the launch, so it is already present when MainActivity
        // starts.
        DongleStandIn.attach(app);
        MainActivity main = (MainActivity) host.launch(MainActivity.class);
        // Waits until the three users of group 1 are loaded into listUser, then lets 2.5 s more
        // pass on the host before the screen is handed to the test.
        host.until(() -> main.listUser.size() == 3);
        host.run(2500);
        return main;
    }

    /**
     * Lets wall-clock time pass by polling host.until until System.currentTimeMillis reaches the
     * deadline. It is used where a check depends on real seconds rather than on the host's clock.
     */
    private void waitReal(long millis) {
        long end = System.currentTimeMillis() + millis;
        host.until(() -> System.currentTimeMillis() >= end);
    }

    /**
     * Throws ClassCastException when the id names a view that is not a TextView.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Linear search of listHeart by band address. It returns null while no tile shows that band,
     * which is why frame checks for null before reading the rate.
     */
    private static HeartBean tile(MainActivity main, String mac) {
        for (HeartBean tile : main.listHeart) {
            if (tile.getDeviceNumber().equals(mac)) {
                return tile;
            }
        }
        return null;
    }

    /**
     * One frame from a band, handled once its tile shows the rate. The tiles' last sample is first
     * set back in time, so the frame comes HeartTimes seconds after it without real waiting.
     */
    private void frame(MainActivity main, String mac, int heartRate) {
        for (HeartBean tile : main.listHeart) {
            tile.setTime("2000-01-01 00:00:00");
        }
        DongleStandIn.send(mac, heartRate, 80);
        // The rate is compared as text, so a frame of 150 is matched against the string "150".
        host.until(() -> tile(main, mac) != null && tile(main, mac).getHeartValue().equals(heartRate + ""));
    }

    /**
     * Meant for single-value queries such as count(*), which always return one row. The value is
     * read from column 0, and try-with-resources closes the cursor even when the read throws.
     */
    private int count(String sql, String... args) {
        try (Cursor cursor = db.query(sql, args)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    private int samples(String mac) {
        // Counts stored samples of one band across all sessions.
        return count("select count(*) from DeviceData where DeviceNumber=?", mac);
    }

    /**
     * Each row becomes a map from column name to the column's value read as a string, so numbers
     * are asserted as text, for example "180" or "165".
     */
    private List<Map<String, String>> rows(String sql, String... args) {
        List<Map<String, String>> out = new ArrayList<>();
        try (Cursor cursor = db.query(sql, args)) {
            while (cursor.moveToNext()) {
                Map<String, String> row = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                out.add(row);
            }
        }
        return out;
    }

    /** A stored session summary, as stopHeart writes it. */
    private void summary(String session, String time, String group, String userId, String name, String show,
            String calorie, int upStatus) {
        // Fixed fields: account demo, one stored sample [150|09:00:00], start 09:00:00, record
        // time 10:00, sport time 10, max 170, average 150, model 3 and group id 1. UpStatus 1
        // marks a summary as uploaded and 0 as pending, as the upload test checks.
        db.exec("insert into UserData(UserID,Account,DeviceData,SysNumber,StartTime,RecordTime,SportTime,Calorie,"
                + "MaxHeart,AvgHeart,Model,UpStatus,GroupID,GroupName,UserName,ShowNumber,DataTime) "
                + "values(?,'demo','[150|09:00:00]',?,'09:00:00','10:00','10',?,'170','150','3',?,'1',?,?,?,?)",
                new Object[] {userId, session, calorie, upStatus, group, name, show, time});
    }

    /** The texts a list row shows, in the order of its views. */
    private static List<String> row(ListView list, int position) {
        // Builds a fresh row view, passing no convertView, so nothing is reused from earlier rows.
        View view = list.getAdapter().getView(position, null, list);
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    /**
     * Walks the tree depth first with children in index order, so texts come out in layout order.
     * Views that are neither a TextView nor a ViewGroup, such as images, add nothing.
     */
    private static void collect(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void aRecordedSessionIsSummedUpSentToTheServerAndRanked() {
        MainActivity main = main();
        host.click(main, R.id.TextView_record);
        // 张伟 rests at 70 bpm and 王强 runs at 180; a frame a second until each has two samples
        long end = System.currentTimeMillis() + 15000;
        while (samples(M1) < 2 || samples(M3) < 2) {
            assertTrue("samples in time", System.currentTimeMillis() < end);
            DongleStandIn.send(M1, 70, 80);
            DongleStandIn.send(M3, 180, 80);
            waitReal(1000);
        }
        // Stopping writes one summary per bound user and sends them. The wait ends once both
        // summaries are marked uploaded.
        host.click(main, R.id.TextView_stop);

        host.until(() -> count("select count(*) from UserData where UpStatus=1") == 2);
        // All summaries of one stop share a SysNumber, so the first row's value identifies the
        // session.
        String session = rows("select SysNumber from UserData").get(0).get("SysNumber");
        JSONArray held = server.data().getJSONArray("userData");
        assertEquals(2, held.size());
        for (Object o : held) {
            assertEquals(session, ((JSONObject) o).getString("SysNumber"));
            assertEquals("一组", ((JSONObject) o).getString("GroupName"));
        }
        // Stopping opens the ranking for the session just stored. The 180-bpm user ranks first and
        // the 70-bpm user second; with only two people, third place shows "---".
        StarInfoActivity star = (StarInfoActivity) host.follow();
        assertEquals(session, star.selectID);
        assertEquals("王强", text(star, R.id.TextView_lev1));
        assertEquals("张伟", text(star, R.id.TextView_lev2));
        assertEquals("---", text(star, R.id.TextView_lev3));
    }

    @Test
    public void recordStartsPausesResumesAndStopsStoringSamplesOnlyWhileRunning() {
        MainActivity main = main();
        TextView record = main.findViewById(R.id.TextView_record);
        TextView time = main.findViewById(R.id.TextView_time);
        View stop = main.findViewById(R.id.TextView_stop);
        // A frame sent before recording still reaches the tile but stores nothing, and the stop
        // control stays invisible.
        frame(main, M1, 150);
        assertEquals(0, count("select count(*) from DeviceData"));
        assertEquals(View.INVISIBLE, stop.getVisibility());

        // The first click starts recording: the label changes, the timer and stop control appear,
        // and the group selector is disabled for the rest of the session.
        host.click(main, R.id.TextView_record);
        assertEquals("暂停", record.getText().toString());
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.VISIBLE, stop.getVisibility());
        assertFalse(main.findViewById(R.id.TextView_group).isEnabled());
        // Waiting for 00:01 before sending frames makes the record time at least one second.
        host.until(() -> time.getText().toString().equals("00:01"));
        frame(main, M1, 180);
        frame(main, M6, 120); // an unbound band: its sample is kept, but it gets no summary

        // The second click pauses. The 100-bpm frame updates the tile but is not stored, and the
        // timer text is unchanged after 1.3 real seconds.
        host.click(main, R.id.TextView_record);
        assertEquals("继续", record.getText().toString());
        frame(main, M1, 100);
        String paused = time.getText().toString();
        waitReal(1300);
        assertEquals(paused, time.getText().toString());
        assertEquals(1, samples(M1));

        // The third click resumes. The next frame is stored, giving M1 two samples while M6 keeps
        // its one.
        host.click(main, R.id.TextView_record);
        assertEquals("暂停", record.getText().toString());
        frame(main, M1, 150);
        assertEquals(2, samples(M1));
        assertEquals(1, samples(M6));

        // The upload is refused before stop is pressed, so the stop path has to cope with a failed
        // send.
        server.refuse("AddUserData", true);
        host.click(main, R.id.TextView_stop);
        // Stop resets the controls: the label returns to its start text, the timer is zeroed and
        // hidden, and the group selector is enabled again. The stop control becomes GONE here,
        // while it was INVISIBLE before the first start.
        assertEquals("开始", record.getText().toString());
        assertEquals("00:00", time.getText().toString());
        assertEquals(View.INVISIBLE, time.getVisibility());
        assertEquals(View.GONE, stop.getVisibility());
        assertTrue(main.findViewById(R.id.TextView_group).isEnabled());

        // one summary, for the bound user: 180 (zone 5) and 150 (zone 3) for 张伟, 72.5 kg
        List<Map<String, String>> summaries = rows("select * from UserData");
        // Only the user bound to M1 gets a summary; M6's sample has no user.
        assertEquals(1, summaries.size());
        Map<String, String> s = summaries.get(0);
        assertEquals("101", s.get("UserID"));
        // DeviceData lists each stored sample as rate|time, in the order stored. The paused 100 is
        // absent.
        assertTrue(s.get("DeviceData"), s.get("DeviceData").matches("\\[180\\|\\d\\d:\\d\\d:\\d\\d, 150\\|\\d\\d:\\d\\d:\\d\\d]"));
        // SysNumber is the account name, an underscore and 19 digits. RecordTime is the timer's
        // mm:ss, which is between one and nine seconds in this test.
        assertTrue(s.get("SysNumber").matches("demo_\\d{19}"));
        assertTrue(s.get("StartTime").matches("\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(s.get("RecordTime"), s.get("RecordTime").matches("00:0[1-9]"));
        assertEquals("0", s.get("SportTime"));
        assertEquals("180", s.get("MaxHeart"));
        // The average is (180 + 150) / 2 = 165.
        assertEquals("165", s.get("AvgHeart"));
        assertEquals("3", s.get("Model"));
        // The formula gives 72.5 × 0.05 × 0.3672 ≈ 1.33, which is stored as 1.
        assertEquals("1", s.get("Calorie")); // 72.5 x 0.05 min x (0.1797 + 0.1875)
        assertEquals("一组", s.get("GroupName"));
        assertEquals("张伟", s.get("UserName"));
        assertEquals("1", s.get("ShowNumber"));
        // The ranking still opens when the upload fails.
        assertEquals(s.get("SysNumber"), ((StarInfoActivity) host.follow()).selectID);

        // the refused answer leaves the summary pending
        host.until(() -> ShadowLog.getLogsForTag("E").stream().anyMatch(l -> l.msg.contains("refused")));
        // The refused summary keeps UpStatus 0, and the server holds no rows.
        assertEquals(0, count("select count(*) from UserData where UpStatus=1"));
        assertTrue(server.data().getJSONArray("userData").isEmpty());
    }

    @Test
    public void aTileOpensThePersonsChartsAndReportWhichFollowNewSamples() {
        MainActivity main = main();
        // All 40 samples carry the current time, so they count as today's.
        String now = DateUtil.getStringDate();
        // The first 10 samples are 100 bpm and the next 30 are 180 bpm, all for user 101 under
        // session 's'.
        for (int i = 0; i < 40; i++) {
            db.exec("insert into DeviceData(UserID,Account,DeviceNumber,SysNumber,DataValue,ModifyTime) values('101','demo',?,'s',?,?)",
                    new Object[] {M1, i < 10 ? "100" : "180", now});
        }
        GridView grid = main.findViewById(R.id.GridView_content);
        // Tile 0 belongs to user 101, so clicking position 0 opens that person's screen.
        assertEquals("101", main.listHeart.get(0).getUserID());
        grid.performItemClick(null, 0, 0);
        UserDataActivity person = (UserDataActivity) host.follow();
        assertEquals("张伟", text(person, R.id.TextView_user));
        LineChartView line = person.findViewById(R.id.LineChartView_chart);
        // The chart has one point per stored sample.
        assertEquals(40, line.getLineChartData().getLines().get(0).getValues().size());
        List<SliceValue> pie = ((PieChartView) person.findViewById(R.id.PieChartView_chart)).getPieChartData().getValues();
        // Only zones that have samples get a slice: 10/40 = 25% in zone 1 and 30/40 = 75% in zone
        // 5.
        assertEquals(2, pie.size());
        assertEquals(1, pie.get(0).getId());
        assertEquals("25%", String.valueOf(pie.get(0).getLabelAsChars()));
        assertEquals(5, pie.get(1).getId());
        assertEquals("75%", String.valueOf(pie.get(1).getLabelAsChars()));
        // 2 minutes; 72.5 kg x (0.5 min x 0.1355 + 1.5 min x 0.1875) = 25.3 kcal
        String report = text(person, R.id.TextView_lable_content);
        // Each sample counts for three seconds: 40 samples give 2 minutes, and 60 give 3.
        assertTrue(report, report.contains("今天运动时长:2分钟"));
        assertTrue(report, report.contains("消耗卡路里:25千卡"));
        // The average is (10 × 100 + 30 × 180) / 40 = 6400 / 40 = 160.
        assertTrue(report, report.contains("最大心率:180次/分钟平均:160次/分钟"));
        assertTrue(report, report.contains("主要以[身体极限:]为主"));

        // Twenty more samples at 180 bring the total to 60. After 3 s of host time the screen has
        // re-read them, showing 60 points and 3 minutes.
        for (int i = 0; i < 20; i++) {
            db.exec("insert into DeviceData(UserID,Account,DeviceNumber,SysNumber,DataValue,ModifyTime) values('101','demo',?,'s','180',?)",
                    new Object[] {M1, now});
        }
        host.run(3000);
        assertEquals(60, line.getLineChartData().getLines().get(0).getValues().size());
        assertTrue(text(person, R.id.TextView_lable_content).contains("今天运动时长:3分钟"));

        // Clicking the user header opens DeviceInfoActivity with that band's address and user id
        // as extras.
        host.click(person, R.id.RelativeLayout_user);
        DeviceInfoActivity device = (DeviceInfoActivity) host.follow();
        assertEquals(M1, device.getIntent().getStringExtra("DeviceNumber"));
        assertEquals("101", device.getIntent().getStringExtra("userid"));

        // The second tile's user has no samples, so the report shows the idle message and the pie
        // has no slices.
        grid.performItemClick(null, 1, 1); // 李娜 has no samples
        UserDataActivity idle = (UserDataActivity) host.follow();
        assertEquals("主人您今天还没运动喔,赶紧动起来吧.", text(idle, R.id.TextView_lable_content));
        assertTrue(((PieChartView) idle.findViewById(R.id.PieChartView_chart)).getPieChartData().getValues().isEmpty());
    }

    @Test
    public void theRankingListsSessionsWithPendingCountsAndRanksByCaloriesAsNumbers() {
        MainActivity main = main();
        // Session S1 belongs to group 1 and has three users, of whom only one is uploaded. Session
        // S2 belongs to group 2 and has one uploaded user.
        summary("S1", "2024-05-01 09:00:00", "一组", "101", "张伟", "1", "95", 1);
        summary("S1", "2024-05-01 09:00:00", "一组", "102", "李娜", "2", "120", 0);
        summary("S1", "2024-05-01 09:00:00", "一组", "103", "王强", "3", "9", 0);
        summary("S2", "2024-05-02 10:00:00", "二组", "104", "刘芳", "1", "30", 1);
        // Evicts the avatars from Picasso's memory cache, so they are loaded again rather than
        // served from memory.
        for (int i = 1; i <= 3; i++) {
            Picasso.with(app).invalidate(server.baseUrl() + "avatar" + i + ".png");
        }
        host.click(main, R.id.TextView_star_today);
        StarInfoActivity star = (StarInfoActivity) host.follow();
        // the newest session first
        assertEquals("05-02 10:00", text(star, R.id.TextView_group));
        assertEquals("刘芳", text(star, R.id.TextView_lev1));
        assertEquals("---", text(star, R.id.TextView_lev2));

        // The group label opens the session list. A name gets a count in parentheses only when
        // rows are pending: S2 has none, and S1 has two (users 102 and 103).
        host.click(star, R.id.TextView_group);
        ListView sessions = star.findViewById(R.id.ListView_group);
        assertEquals(View.VISIBLE, star.findViewById(R.id.RelativeLayout_group).getVisibility());
        assertEquals("二组", row(sessions, 0).get(0));
        assertEquals("一组(2)", row(sessions, 1).get(0));
        // Choosing a row closes the list and loads that session's ranking.
        sessions.performItemClick(null, 1, 1);
        assertEquals(View.GONE, star.findViewById(R.id.RelativeLayout_group).getVisibility());
        assertEquals("05-01 09:00", text(star, R.id.TextView_group));
        ListView ranking = star.findViewById(R.id.ListView_right);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < ranking.getAdapter().getCount(); i++) {
            names.add(((UserDataBean) ranking.getAdapter().getItem(i)).getUserName());
        }
        // Calories are compared as numbers, giving 120 > 95 > 9. Compared as text, both "95" and
        // "9" would rank above "120".
        assertEquals(List.of("李娜", "张伟", "王强"), names);
        assertEquals("李娜", text(star, R.id.TextView_lev1));
        assertEquals("张伟", text(star, R.id.TextView_lev2));
        assertEquals("王强", text(star, R.id.TextView_lev3));

        ImageView first = star.findViewById(R.id.ImageView_lev1);
        // Until the avatar loads, first place shows a local drawable. The loop then advances the
        // fake clock in 250 ms steps until Picasso's drawable replaces it.
        assertEquals(R.drawable.img_start_1, shadowOf(first.getDrawable()).getCreatedFromResId());
        // Picasso batches its results for 200 ms of the (fake) clock
        host.until(() -> {
            host.run(250);
            return first.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
        });
    }

    @Test
    public void theUploadScreenSendsPendingRowsAndMarksOnlyWhatTheServerConfirms() {
        MainActivity main = main();
        // S1 is fully uploaded. S2 has two pending rows, one of them for user 999, which the
        // server does not accept.
        summary("S1", "2024-05-01 09:00:00", "二组", "104", "刘芳", "1", "30", 1);
        summary("S2", "2024-05-02 10:00:00", "一组", "101", "张伟", "1", "95", 0);
        summary("S2", "2024-05-02 10:00:00", "一组", "999", "已删除", "2", "60", 0); // unknown to the server
        // Navigates from the main screen to the user centre, then to the upload screen.
        host.click(main, R.id.TextView_user);
        Activity centre = host.follow();
        host.click(centre, R.id.TextView_lable_upload);
        UpLoadInfoActivity upload = (UpLoadInfoActivity) host.follow();
        ListView sessions = upload.findViewById(R.id.ListView_left);
        ListView people = upload.findViewById(R.id.ListView_right);
        // S2 is listed first, with its two pending rows.
        assertEquals("一组(2)", row(sessions, 0).get(0));
        assertEquals("二组", row(sessions, 1).get(0));
        // header, then one row: number, name, max, average, calories, count, status
        assertEquals("2", row(people, 1).get(5));
        assertEquals("未上传", row(people, 1).get(6));

        // With uploads refused, one click ends with two new toasts, the latest reporting failure,
        // and the pending count stays at 2.
        server.refuse("AddUserData", true);
        int toasts = ShadowToast.shownToastCount();
        host.click(upload, R.id.TextView_new);
        host.until(() -> ShadowToast.shownToastCount() == toasts + 2);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("上传失败"));
        assertEquals("一组(2)", row(sessions, 0).get(0));

        // Once uploads are accepted, the server confirms only user 101. User 999 stays pending, so
        // the count drops to 1 and the server holds a single S2 row.
        server.refuse("AddUserData", false);
        host.click(upload, R.id.TextView_new);
        host.until(() -> ShadowToast.shownToastCount() == toasts + 4);
        assertTrue(ShadowToast.showedToast("上传成功"));
        assertEquals(List.of("101", "999"),
                List.of(rows("select UserID from UserData where SysNumber='S2' and UpStatus=1").get(0).get("UserID"),
                        rows("select UserID from UserData where SysNumber='S2' and UpStatus=0").get(0).get("UserID")));
        JSONArray held = server.data().getJSONArray("userData");
        assertEquals(1, held.size());
        assertEquals("S2", held.getJSONObject(0).getString("SysNumber"));
        assertEquals("一组(1)", row(sessions, 0).get(0));

        // Selecting S1 shows its single row as uploaded.
        sessions.performItemClick(null, 1, 1);
        assertEquals("1", row(people, 1).get(5));
        assertEquals("已上传", row(people, 1).get(6));
    }
}
