/*
 * Runs the account flows end to end under Robolectric: the splash screen choosing between the wall
 * and the login screen, logging in, the about page, renaming and logging out, plus direct checks
 * of LinkedTreeMapUtil.CodeOk and the Serverini readers. Most tests start a ServerStandIn on
 * DEFAULT_PORT, let a Host launch the first activity, then call host.follow() to start each screen
 * the app asks for, while host.run and host.until advance the main looper so server answers can
 * post back. The stored account lives under the SharedPreferences key AccountInfo, which
 * Host.signIn fills with the demo account.
 */
package ygx.bleheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.ServerStandIn;
import ygx.bleheart.utils.LinkedTreeMapUtil;
import ygx.bleheart.utils.Serverini;
import ygx.bleheart.utils.SharedPreferencesUtil;

/** Splash, log in, about, logout and rename, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server object, and only
     * tests that call start() have it answering.
     */
    ServerStandIn server = new ServerStandIn(ServerStandIn.DEFAULT_PORT);
    Host host = new Host();
    Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Runs after every test, including those that never started the server.
        server.stop();
    }

    /**
     * Gives the splash 3.5 s of app time, then idles until the app has started another screen,
     * launches that screen and returns it, so callers can check which class the splash chose.
     */
    private Activity splash() {
        host.launch(EnterActivity.class);
        host.run(3500);
        Activity[] next = new Activity[1];
        // A one-element array because the lambda cannot assign a local; follow() returns null
        // until an intent is waiting.
        host.until(() -> (next[0] = host.follow()) != null);
        return next[0];
    }

    /**
     * Waits 1.1 s of real time before every click, whichever view was clicked last; an interrupt
     * fails the test.
     */
    private static void click(TextView view) {
        try {
            Thread.sleep(1100); // NoDoubleClickListener drops a second click within a second
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        view.performClick();
    }

    @Test
    public void splashLogsAStoredAccountIn() throws Exception {
        server.start();
        Host.signIn();
        assertTrue(splash() instanceof MainActivity);
    }

    @Test
    public void splashOpensLoginWhenTheServerRefuses() throws Exception {
        server.start();
        // The server rejects this stored account, so the splash must fall back to the login
        // screen.
        SharedPreferencesUtil.set(context, "AccountInfo", "{\"account\":\"demo\",\"password\":\"wrong\"}");
        assertTrue(splash() instanceof LoginActivity);
    }

    /**
     * The first click on the finish button needs no wait, but the retry goes through click() so
     * that it is not dropped as a double click.
     */
    @Test
    public void logInStoresTheAccountAndOpensTheWall() throws Exception {
        server.start();
        LoginActivity login = (LoginActivity) splash();
        ((EditText) login.findViewById(R.id.EditText_account)).setText("demo");
        ((EditText) login.findViewById(R.id.EditText_password)).setText("wrong");
        login.findViewById(R.id.Button_finish).performClick();
        host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("登录失败:账号或密码错误"));
        // A failed login leaves no account stored.
        assertEquals("", Serverini.getAccount(login));

        ((EditText) login.findViewById(R.id.EditText_password)).setText("123456");
        click((TextView) login.findViewById(R.id.Button_finish));
        Activity[] next = new Activity[1];
        host.until(() -> (next[0] = host.follow()) != null);
        assertTrue(next[0] instanceof MainActivity);
        assertEquals("demo", Serverini.getAccount(login));
        assertEquals("123456", Serverini.getPassword(login));
        // The display name was never typed: it comes from the server's login answer, and is both
        // stored and shown on the wall.
        assertEquals("演示教练", Serverini.getUserName(login));
        TextView name = next[0].findViewById(R.id.TextView_user);
        assertEquals("演示教练", name.getText().toString());
    }

    @Test
    public void anEmptyFieldSendsNothing() {
        // No server runs: a request would end in the network error toast.
        LoginActivity login = (LoginActivity) host.launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.EditText_account)).setText("demo");
        // The password is empty: after a second of app time there is no toast and no new screen,
        // and the button is still enabled and labelled 登录.
        login.findViewById(R.id.Button_finish).performClick();
        host.run(1000);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(host.follow());
        TextView button = login.findViewById(R.id.Button_finish);
        assertTrue(button.isEnabled());
        assertEquals("登录", button.getText().toString());
    }

    @Test
    public void aboutPageLoadsTheServersPage() throws Exception {
        server.start();
        LoginActivity login = (LoginActivity) host.launch(LoginActivity.class);
        // The about link opens a screen whose WebView is pointed at the server's about.html; the
        // test then fetches that page directly to check that it holds an image.
        login.findViewById(R.id.TextView_about).performClick();
        Activity about = host.follow();
        String url = shadowOf((WebView) about.findViewById(R.id.WebView_main)).getLastLoadedUrl();
        assertEquals(server.baseUrl() + "about.html", url);
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<img"));
        }
    }

    @Test
    public void renameUpdatesTheStoredNameAndTheWall() throws Exception {
        server.start();
        Host.signIn();
        MainActivity main = (MainActivity) host.launch(MainActivity.class);
        main.findViewById(R.id.TextView_user).performClick();
        Activity center = host.follow();
        center.findViewById(R.id.TextView_lable_0).performClick();
        Activity info = host.follow();
        TextView save = info.findViewById(R.id.TextView_save);
        EditText name = info.findViewById(R.id.EditText_username);
        assertEquals("演示教练", name.getText().toString());

        // This first tap needs no wait; the timed save of a blank name that follows leaves the
        // field editable and the stored name unchanged.
        save.performClick();
        name.setText("  ");
        click(save);
        assertTrue(name.isEnabled());
        assertEquals("演示教练", Serverini.getUserName(info));

        click(save);
        name.setText("新教练");
        click(save);
        TextView label = main.findViewById(R.id.TextView_user);
        // The main screen, still alive under the user centre, must show the new name without being
        // relaunched.
        host.until(() -> label.getText().toString().equals("新教练"));
        assertEquals("新教练", Serverini.getUserName(info));
        assertEquals("新教练", server.data().getJSONArray("accounts").getJSONObject(0).getString("UserName"));
    }

    @Test
    public void logoutClearsTheAccountAndClosesEveryScreen() throws Exception {
        server.start();
        Host.signIn();
        MainActivity main = (MainActivity) host.launch(MainActivity.class);
        main.findViewById(R.id.TextView_user).performClick();
        Activity center = host.follow();
        // Label 3 logs out: the login screen starts, the main and centre screens are finishing,
        // and the stored account reads empty.
        center.findViewById(R.id.TextView_lable_3).performClick();
        assertTrue(host.follow() instanceof LoginActivity);
        assertTrue(main.isFinishing());
        assertTrue(center.isFinishing());
        assertEquals("", Serverini.getAccount(main));
    }

    @Test
    public void codeOkAcceptsOnlyCodeOne() {
        Map<String, Object> answer = new HashMap<>();
        answer.put("code", "1");
        assertTrue(LinkedTreeMapUtil.CodeOk(answer));
        // A numeric code parsed as a double also counts, while 0, a missing code and a null map do
        // not.
        answer.put("code", 1.0);
        assertTrue(LinkedTreeMapUtil.CodeOk(answer));
        answer.put("code", 0);
        assertFalse(LinkedTreeMapUtil.CodeOk(answer));
        answer.remove("code");
        assertFalse(LinkedTreeMapUtil.CodeOk(answer));
        assertFalse(LinkedTreeMapUtil.CodeOk(null));
    }

    @Test
    public void storedAccountReadsEmptyWhenMissingOrBroken() {
        assertEquals("", Serverini.getAccount(context));
        // A missing key and text that is not JSON both read as empty strings.
        SharedPreferencesUtil.set(context, "AccountInfo", "not json");
        assertEquals("", Serverini.getPassword(context));
        assertEquals("", Serverini.getUserName(context));
        Host.signIn();
        // setUserName rewrites the JSON under AccountInfo, changing username and keeping account.
        Serverini.setUserName(context, "李教练");
        JSONObject stored = JSONObject.parseObject(SharedPreferencesUtil.get(context, "AccountInfo"));
        assertEquals("李教练", stored.getString("username"));
        assertEquals("demo", stored.getString("account"));
    }
}
