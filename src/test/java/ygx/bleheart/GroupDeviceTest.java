/*
 * Exercises group management and the device info screen end to end: creating, renaming and
 * deleting groups, editing and unbinding a member's show number, a band seen through DongleStandIn
 * that has no bound user, and the error toasts shown when ServerStandIn refuses a call. Each test
 * starts the server and stores the demo account first, and groupScreen walks from the main screen
 * through the user centre to group management, waiting until both of its lists are filled.
 * Assertions read three places: the adapters' items through names, the server's JSON through
 * serverGroups and groupUser, and QR images decoded with ZXing, which is why graphics run in
 * NATIVE mode so that bitmaps have real pixels.
 */
package ygx.bleheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.showedToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.DongleStandIn;
import stubs.ServerStandIn;
import ygx.bleheart.bean.GroupBean;
import ygx.bleheart.bean.HeartBean;

/** Group management and device info, against the server and dongle stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupDeviceTest {
    ServerStandIn server = new ServerStandIn(ServerStandIn.DEFAULT_PORT);
    Host host = new Host();
    /**
     * Set by groupScreen or by the test itself; later steps read its menu, grid and listUser.
     */
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        server.start();
        Host.signIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each change is awaited in both the group list and the main screen's menu, then checked
     * against the server's group order.
     */
    @Test
    public void groupCreatedRenamedAndDeleted() {
        GroupInfoActivity g = groupScreen();
        ListView left = g.findViewById(R.id.ListView_left), menu = main.findViewById(R.id.ListView_menu);
        View panel = g.findViewById(R.id.RelativeLayout_groupinfo), del = g.findViewById(R.id.Button_del);
        EditText name = g.findViewById(R.id.EditText_groupname);
        // Position 1 is the second group, 二组.
        left.performItemClick(null, 1, 0); // choosing a group shows its members
        assertEquals(Arrays.asList("1 刘芳", "2 陈杰"), names(g.findViewById(R.id.ListView_right)));
        // New opens the panel with the delete button hidden.
        host.click(g, R.id.TextView_new);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, del.getVisibility());
        name.setText("三组");
        host.click(g, R.id.Button_save);
        host.until(() -> names(left).contains("三组") && names(menu).contains("三组"));
        assertEquals(Arrays.asList("一组", "二组", "三组"), serverGroups());
        assertEquals(View.GONE, panel.getVisibility());
        // Once the group is saved, the list and the New label are focusable again.
        assertTrue(left.isFocusable() && g.findViewById(R.id.TextView_new).isFocusable());

        // Position 2 is the new group, and a long click fills the name field with its name.
        longClick(left, 2);
        assertEquals("三组", name.getText().toString());
        name.setText("三组改");
        host.click(g, R.id.Button_save);
        host.until(() -> names(left).contains("三组改") && names(menu).contains("三组改"));
        assertEquals(Arrays.asList("一组", "二组", "三组改"), serverGroups());
        // A rename replaces the menu entry rather than adding a new one.
        assertEquals(3, names(menu).size());

        // The same long click now shows delete, which removes the group on the server and from
        // both lists.
        longClick(left, 2);
        assertEquals(View.VISIBLE, del.getVisibility());
        host.click(g, R.id.Button_del);
        host.until(() -> names(left).size() == 2 && names(menu).size() == 2);
        assertEquals(Arrays.asList("一组", "二组"), serverGroups());
        assertEquals(Arrays.asList("一组", "二组"), names(menu));
    }

    @Test
    public void memberNumberEditedThenUnbound() throws Exception {
        GroupInfoActivity g = groupScreen();
        ListView right = g.findViewById(R.id.ListView_right);
        // peek does not consume the intent, so finding the same object after the header click
        // proves that nothing was started.
        Intent before = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        right.performItemClick(null, 0, 0); // the header row opens nothing
        assertSame(before, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // Row 1 is the first member, 张伟, whose server record is 201.
        right.performItemClick(null, 1, 0);
        DeviceInfoActivity d = (DeviceInfoActivity) host.follow();
        View unbind = d.findViewById(R.id.Button_finish);
        ImageView qr = d.findViewById(R.id.ImageView_QRCode);
        // The lookup has answered once the unbind button shows and the QR image is set.
        host.until(() -> unbind.getVisibility() == View.VISIBLE && qr.getDrawable() != null);
        assertEquals("张伟", text(d, R.id.EditText_name));
        assertEquals("bleheart-qr-ticket-0001#groupid=1&mac=C10000000001", decode(qr));

        EditText number = d.findViewById(R.id.EditText_showNumber);
        // The first tap turns the label to 保存 and enables the number field; the second tap sends
        // the number.
        host.click(d, R.id.TextView_save);
        assertEquals("保存", text(d, R.id.TextView_save));
        assertTrue(number.isEnabled());
        number.setText("9");
        host.click(d, R.id.TextView_save);
        // The group screen's member list refreshes with the new number, the server record holds
        // it, and the screen goes back to 编辑 with the field locked.
        host.until(() -> names(right).contains("9 张伟"));
        assertEquals("9", groupUser("201").getString("ShowNumber"));
        assertEquals("编辑", text(d, R.id.TextView_save));
        assertFalse(number.isEnabled());

        // Unbinding finishes the screen and deletes record 201, leaving two members.
        host.click(d, R.id.Button_finish);
        host.until(() -> d.isFinishing() && names(right).size() == 2);
        assertNull(groupUser("201"));
        assertEquals(Arrays.asList("2 李娜", "3 王强"), names(right));
        host.until(() -> main.listUser.size() == 2); // the main screen reloaded too: choose group 1 there
        // Opening the group menu and choosing its first entry shows the two remaining members on
        // the grid.
        host.click(main, R.id.TextView_group);
        ((ListView) main.findViewById(R.id.ListView_menu)).performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("2 李娜", "3 王强"), names(main.findViewById(R.id.GridView_content)));
    }

    @Test
    public void unboundBandShowsQrAndRefusesNumberUntilBoundOnServer() throws Exception {
        // Readings arrive through DongleStandIn, and the main screen gets 2.5 s of app time before
        // the first one is sent.
        DongleStandIn.attach(RuntimeEnvironment.getApplication());
        main = (MainActivity) host.launch(MainActivity.class);
        host.run(2500);
        DongleStandIn.send("C1:00:00:00:00:06", 100, 80);
        GridView grid = main.findViewById(R.id.GridView_content);
        // tile returns -1 until a tile for this band exists.
        host.until(() -> tile(grid, "C1:00:00:00:00:06") >= 0);
        grid.performItemClick(null, tile(grid, "C1:00:00:00:00:06"), 0);
        // Tapping the band opens its data screen, and the user row there opens device info.
        Activity data = host.follow();
        host.click(data, R.id.RelativeLayout_user);
        DeviceInfoActivity d = (DeviceInfoActivity) host.follow();
        View qrPanel = d.findViewById(R.id.RelativeLayout_QRCode);
        ImageView qr = d.findViewById(R.id.ImageView_QRCode);
        // The band has no bound user: a toast says so, the QR panel shows a binding code for group
        // 1 and this band, the name is empty and unbind is hidden.
        host.until(() -> showedToast("设备未绑定微信用户.") && qrPanel.getVisibility() == View.VISIBLE);
        assertEquals("bleheart-qr-ticket-0006#groupid=1&mac=C10000000006", decode(qr));
        assertEquals("", text(d, R.id.EditText_name));
        assertEquals(View.GONE, d.findViewById(R.id.Button_finish).getVisibility());

        // no bound user: the number is not sent
        host.click(d, R.id.TextView_save);
        ((EditText) d.findViewById(R.id.EditText_showNumber)).setText("7");
        // The refusal comes as a toast, and the label stays 保存.
        host.click(d, R.id.TextView_save);
        assertTrue(showedToast("该设备未绑定用户."));
        assertEquals("保存", text(d, R.id.TextView_save));

        // the sex picker: up and down swap the choice, back closes it and keeps the screen
        View picker = d.findViewById(R.id.RelativeLayout_sex);
        // The picker opens with 女 marked, and the asserts that follow track each key press.
        host.click(d, R.id.EditText_sex);
        assertEquals(View.VISIBLE, picker.getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.TextView_woman_selected).getVisibility());
        key(d, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("男", text(d, R.id.EditText_sex));
        assertEquals(View.VISIBLE, d.findViewById(R.id.TextView_man_selected).getVisibility());
        key(d, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("女", text(d, R.id.EditText_sex));
        key(d, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, picker.getVisibility());
        assertFalse(d.isFinishing());

        // bound through the QR code on the server: the same band now finds its user
        server.data().getJSONArray("groupUsers").add(JSON.parseObject("{\"ID\":\"299\",\"GroupID\":\"1\","
                + "\"UserID\":\"105\",\"DeviceNumber\":\"C1:00:00:00:00:06\",\"ShowNumber\":\"6\"}"));
        // After the server record is added, reopening device info from the same data screen finds
        // user 105, shown as 陈杰, and a number change is then saved.
        d.finish();
        host.click(data, R.id.RelativeLayout_user);
        DeviceInfoActivity d2 = (DeviceInfoActivity) host.follow();
        host.until(() -> text(d2, R.id.EditText_name).equals("陈杰"));
        host.click(d2, R.id.TextView_save);
        ((EditText) d2.findViewById(R.id.EditText_showNumber)).setText("8");
        host.click(d2, R.id.TextView_save);
        host.until(() -> showedToast("保存成功."));
        assertEquals("8", groupUser("299").getString("ShowNumber"));
    }

    @Test
    public void groupPanelRefusesEmptyNameAndReportsRefusals() {
        GroupInfoActivity g = groupScreen();
        ListView left = g.findViewById(R.id.ListView_left);
        View panel = g.findViewById(R.id.RelativeLayout_groupinfo);
        EditText name = g.findViewById(R.id.EditText_groupname);
        host.click(g, R.id.TextView_new);
        name.setText("  ");
        // Saving a blank name only focuses the field, and the later check finds no toast with the
        // server's empty-name refusal.
        host.click(g, R.id.Button_save);
        assertTrue(name.isFocused());
        // From here on saveGroup answers with a refusal; the toast repeats its code and the panel
        // stays open.
        server.refuse("saveGroup", true);
        name.setText("四组");
        host.click(g, R.id.Button_save);
        host.until(() -> showedToast("保存失败.code=refused"));
        assertFalse(showedToast("保存失败.code=分组名称不能为空"));
        assertEquals(View.VISIBLE, panel.getVisibility());
        key(g, KeyEvent.KEYCODE_BACK); // Back closes the panel only
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(g.isFinishing());
        host.click(g, R.id.TextView_new);
        host.click(g, R.id.RelativeLayout_groupinfo); // a tap beside the box closes it
        assertEquals(View.GONE, panel.getVisibility());
        // Closing the panel makes the list and the back label focusable again.
        assertTrue(left.isFocusable() && g.findViewById(R.id.TextView_back).isFocusable());

        // A refused delete leaves both the server's groups and the list as they were.
        server.refuse("delGroup", true);
        longClick(left, 1);
        host.click(g, R.id.Button_del);
        host.until(() -> showedToast("操作失败.code=refused"));
        assertEquals(Arrays.asList("一组", "二组"), serverGroups());
        assertEquals(Arrays.asList("一组", "二组"), names(left));
    }

    @Test
    public void deviceInfoReportsRefusedLookupNumberAndUnbind() {
        // Both refusals are set before the screen opens; the member at row 2 is record 202, with
        // number 2.
        server.refuse("updateGroupUser", true);
        server.refuse("delGroupUser", true);
        GroupInfoActivity g = groupScreen();
        ListView right = g.findViewById(R.id.ListView_right);
        right.performItemClick(null, 2, 0);
        DeviceInfoActivity d = (DeviceInfoActivity) host.follow();
        host.until(() -> d.findViewById(R.id.Button_finish).getVisibility() == View.VISIBLE);
        host.click(d, R.id.TextView_save);
        ((EditText) d.findViewById(R.id.EditText_showNumber)).setText("5");
        host.click(d, R.id.TextView_save);
        host.until(() -> showedToast("保存失败.code=refused"));
        // A refused unbind shows a toast and keeps the screen open, and the server still holds
        // number 2.
        host.click(d, R.id.Button_finish);
        host.until(() -> showedToast("解除失败."));
        assertFalse(d.isFinishing());
        assertEquals("2", groupUser("202").getString("ShowNumber"));

        // A refused lookup for the third member shows 查询失败 and leaves unbind hidden.
        server.refuse("getBindDevice", true);
        right.performItemClick(null, 3, 0);
        DeviceInfoActivity d2 = (DeviceInfoActivity) host.follow();
        host.until(() -> showedToast("查询失败."));
        assertEquals(View.GONE, d2.findViewById(R.id.Button_finish).getVisibility());
    }

    /**
     * Main screen with its groups, then user centre, then group management, which opens with group 1
     * chosen and its members listed although the members answer before the groups.
     */
    GroupInfoActivity groupScreen() {
        main = (MainActivity) host.launch(MainActivity.class);
        ListView menu = main.findViewById(R.id.ListView_menu);
        // Waits for the menu to list both groups before entering the user centre.
        host.until(() -> names(menu).size() == 2);
        host.click(main, R.id.TextView_user);
        Activity center = host.follow();
        // The hold is set just before label 2 opens group management, and it is cleared once both
        // lists are full, so later group reloads in the test are not held.
        server.hold("pageGroup", 800);
        host.click(center, R.id.TextView_lable_2);
        GroupInfoActivity g = (GroupInfoActivity) host.follow();
        ListView left = g.findViewById(R.id.ListView_left), right = g.findViewById(R.id.ListView_right);
        host.until(() -> names(left).size() == 2 && names(right).size() == 3);
        server.hold("pageGroup", 0);
        // Group 1 is chosen on opening, so its members fill the right list.
        assertEquals(Arrays.asList("1 张伟", "2 李娜", "3 王强"), names(right));
        return g;
    }

    /**
     * Calls the list's long-click listener directly, passing no row view and id 0.
     */
    static void longClick(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
    }

    /**
     * Dispatches only a key-down event, with no matching key-up.
     */
    static void key(Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Group names, or "showNumber name" of members, as the list's adapter holds them. */
    static List<String> names(AdapterView<?> list) {
        List<String> out = new ArrayList<>();
        // Items of any other type are skipped, so sizes count groups and members only.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof GroupBean) out.add(((GroupBean) o).getNumber());
            if (o instanceof HeartBean) out.add(((HeartBean) o).getShowNumber() + " " + ((HeartBean) o).getUserName());
        }
        return out;
    }

    /**
     * Casts every item to HeartBean and returns the position of the band's tile, or -1 when none
     * matches.
     */
    static int tile(GridView grid, String mac) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((HeartBean) grid.getAdapter().getItem(i)).getDeviceNumber().equals(mac)) return i;
        }
        return -1;
    }

    /**
     * Group numbers in the order of the server's array, which the tests compare with the expected
     * order.
     */
    List<String> serverGroups() {
        List<String> out = new ArrayList<>();
        for (Object o : server.data().getJSONArray("groups")) out.add(((JSONObject) o).getString("GroupNumber"));
        return out;
    }

    /**
     * The server's member record with this ID, or null once it has been removed.
     */
    JSONObject groupUser(String id) {
        for (Object o : server.data().getJSONArray("groupUsers")) {
            if (id.equals(((JSONObject) o).getString("ID"))) return (JSONObject) o;
        }
        return null;
    }

    /**
     * Copies the drawable's ARGB pixels, width times height, and lets ZXing binarize and read
     * them; if no code is found, ZXing throws and the test fails.
     */
    static String decode(ImageView qr) throws Exception {
        Bitmap b = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }
}
