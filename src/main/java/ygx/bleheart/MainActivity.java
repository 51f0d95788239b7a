/*
 * Drives the main heart-rate screen. Raw 12-byte packets from a USB HID receiver are decoded in
 * getHidData, matched to the users of the selected group and merged into listHeart, which the grid
 * shows. A record, pause and stop cycle tags stored readings with a session number in the local
 * DeviceData table. On stop, those readings become per-user UserData summaries that are also
 * posted to the server. Groups, users, screensaver images and the app version are pulled from the
 * server into SQLite and preferences. listHeart, listUser, recordStatus, recordUUID and recordTime
 * are the state these paths share.
 */
package ygx.bleheart;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.flaviofaria.kenburnsview.KenBurnsView;
import com.flaviofaria.kenburnsview.RandomTransitionGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SliceValue;

import retrofit2.Call;
import retrofit2.Callback;

import ygx.bleheart.adapter.HeartGridViewAdapter;
import ygx.bleheart.adapter.ListItemViewAdapter;
import ygx.bleheart.bean.GroupBean;
import ygx.bleheart.bean.HeartBean;
import ygx.bleheart.usbhid.HexDump;
import ygx.bleheart.usbhid.UsbHidEvent;
import ygx.bleheart.usbhid.UsbHidUtil;
import ygx.bleheart.utils.AlertUtil;
import ygx.bleheart.utils.DateUtil;
import ygx.bleheart.utils.HttpUtil;
import ygx.bleheart.utils.LinkedTreeMapUtil;
import ygx.bleheart.utils.ListActivityUtil;
import ygx.bleheart.utils.MySqlUtil;
import ygx.bleheart.utils.NoDoubleClickListener;
import ygx.bleheart.utils.Serverini;
import ygx.bleheart.utils.SharedPreferencesUtil;
import ygx.bleheart.utils.downfile.DataManager;
import ygx.bleheart.utils.downfile.DownLoadObserver;
import ygx.bleheart.utils.downfile.DownloadInfo;
import ygx.bleheart.utils.downfile.DownloadManager;

public class MainActivity extends Activity
{
    BluetoothAdapter bluetoothAdapter;
    View main;

    TextView textView_lable_0, textView_lable_1, textView_lable_2, textView_lable_3, textView_lable_4, textView_lable_5;
    TextView textView_user, textView_group;
    TextView textView_record, textView_stop;
    TextView textView_showType, textView_star_today;
    RelativeLayout relativeLayout_menu;
    GridView heartGridView;
    ListView listView_menu;
    ListItemViewAdapter listItemViewAdapter;
    ImageView imageView_content;
    HeartGridViewAdapter heartGridViewAdapter;

    /**
     * Request code shared by all three permission requests in requestPermissions and matched in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_BLUETOOTH = 1;

    /**
     * Local SQLite helper, created in onCreate after initView and closed and nulled in onDestroy;
     * every query and insert below goes through it.
     */
    MySqlUtil mysql;
    /**
     * Backing list of the group menu adapter; getLocationGroup clears and refills this same
     * instance, so the adapter keeps pointing at it.
     */
    List<GroupBean> listGroupBean;
    /**
     * Logged-in account, read in initView. While it is empty, the server calls and group queries
     * below return at once. It is written into each DeviceData and UserData row.
     */
    String account = "";

    /**
     * Entries shown in the heart grid, one per device or bound user. The adapter holds this same
     * list, so it is only cleared and refilled, and setColmuns notifies the adapter after each
     * change.
     */
    List<HeartBean> listHeart;

    /**
     * Replaced by each refreshBle call and released in onDestroy.
     */
    UsbHidUtil usbHidUtil;
    /**
     * Static so code outside this instance can reach the newest activity's handlers; onCreate
     * overwrites both each time an instance is created.
     */
    public static BleHandler bleHandler;
    public static DataHandler dataHandler;

    List<HeartBean> listHeartRecord = new ArrayList<>();
    /**
     * Session number written into DeviceData.SysNumber while recording. recordHeart builds it as
     * the account, an underscore and a DateUtil number. stopHeart clears it after passing it to
     * StarInfoActivity.
     */
    String recordUUID = "";
    /**
     * Start time of the current session in DateUtil.getStringDate form, empty when idle;
     * getTotalTimeAndCalor switches its query to this start time whenever it is set.
     */
    String recordTime = "";
    /**
     * Seconds counted by TaskRecord while recordStatus is 1; a pause freezes it and stopHeart
     * resets it to zero.
     */
    int recordTimeCount = 0;
    /**
     * 0 默认未开始，1：进行中 2：暂停
     */
    private int recordStatus = 0;
    /**
     * Ticks TaskRecord once a second on the timer's own thread during a session; stopHeart and
     * onDestroy cancel and null it.
     */
    Timer timerRecord = null;
    TaskRecord taskRecord = null;
    /**
     * Static, so the selected group id and name outlive a single MainActivity; both are stored
     * with each UserData row and sent with each upload.
     */
    public static String selectID = "";
    public static String groupname = "";
    /**
     * Only what 1 is handled: msg.obj, the formatted elapsed time, is put into textView_time.
     */
    Handler timeHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    textView_time.setText(msg.obj.toString());
                    break;
            }
        }
    };

    TextView textView_time;

    /**
     * Time of the last Back press that showed the exit hint; a second press within 2000 ms exits.
     */
    long exitTime = 0;
    /**
     * Users of the selected group with their device numbers, loaded from SQLite by
     * getLocationGroupUser. getHidData matches readings against it by device number, and stopHeart
     * looks users up here by id.
     */
    List<HeartBean> listUser = new ArrayList<>();

    Handler handlerScreen = new Handler();
    /**
     * Screensaver tick, posted once by DownTask. It reposts itself every second before calling
     * Screen, so an exception in Screen still leaves the next tick scheduled. onDestroy removes
     * it.
     */
    Runnable runnable = new Runnable()
    {
        @Override
        public void run()
        {
            // handler自带方法实现定时器
            try
            {
                handlerScreen.postDelayed(this, 1000);

                Screen();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                System.out.println("exception...");
            }
        }
    };

    /**
     * keyTime is the last key press, and Screen starts the slideshow after five idle minutes.
     * keyTimeCount counts idle ticks from then on, and screenIndex is the next image position in
     * ScreenList. onKeyDown resets the first two.
     */
    long keyTime = System.currentTimeMillis();
    long keyTimeCount = 0;
    int screenIndex = 0;

    /**
     * Decoded slideshow bitmaps keyed by file path, so a file that decodes is read from disk once
     * per activity.
     */
    HashMap<String, Bitmap> hashScreen = new HashMap<>();
    KenBurnsView kenBurnsView;

    /**
     * Update dialog and its progress text, created together in showLoadingDialog; downLoadFile's
     * observer writes progress into txtProgress and dismisses the dialog.
     */
    DownLoadObserver.HDialogBuilder hDialogBuilder;
    TextView txtProgress;

    /**
     * Download address of the newer app package, set from the getAppVersion response and used by
     * downLoadFile and by the dialog's cancel button.
     */
    String AppURL = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Order matters here. initView reads the account and builds both adapters before any query
        // or server call uses them. mysql must exist before getPageGroup, getUserInfo and
        // getLocationGroup touch SQLite, and the handlers are set before anything posts to them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ListActivityUtil.AddActivity(this);

        initView();
        mysql = new MySqlUtil(this);

        bleHandler = new BleHandler();
        dataHandler = new DataHandler();

        requestPermissions();

        // After two seconds BleHandler puts the group's users into the grid and opens the USB HID
        // connection.
        bleHandler.sendEmptyMessageDelayed(0, 2000);
        getPageGroup();
        getUserInfo();
        getLocationGroup();

        getScreen();
        getAppVersion();
        Serverini.setbg(this, imageView_content);

        // DownTask starts the one-second screensaver tick and HeartBindTask the one-minute grid
        // refresh. Both only post runnables to handlers created with the activity on the main
        // thread, so the runnables run there.
        new DownTask().execute("");
        new HeartBindTask().execute("");
    }

    /**
     * Handles every message the same way whatever its what value: it first fills the grid with the
     * known users, then builds a new USB HID connection.
     */
    class BleHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            showAllUser();

            refreshBle();
        }
    }

    /**
     * Static so other screens can post to it. what 0 reloads users, 1 refreshes the name label, 2
     * applies the stored background and 3 reloads groups and users. Each new MainActivity replaces
     * the instance.
     */
    class DataHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                    getUserInfo();
                    break;
                case 1:
                    textView_user.setText(Serverini.getUserName(MainActivity.this));
                    break;
                case 2:
                    Serverini.setbg(MainActivity.this, imageView_content);
                    break;
                case 3:
                    getPageGroup();
                    getUserInfo();
                    break;
            }

        }
    }

    private void initHid()
    {

    }

    /**
     * Asks separately for coarse location, phone state and external storage write access, each
     * only when not already granted. The screensaver and update files used in getScreen and
     * downLoadFile live in the external storage root.
     */
    private void requestPermissions()
    {
        int checkCallPhonePermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (checkCallPhonePermission != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_BLUETOOTH);
            //判断是否需要 向用户解释，为什么要申请该权限
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION))
            {
            }
        }

        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED)
        {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_BLUETOOTH);
            //判断是否需要 向用户解释，为什么要申请该权限
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE))
            {
            }
        }

        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
        {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_BLUETOOTH);
            //判断是否需要 向用户解释，为什么要申请该权限
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_BLUETOOTH:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {

                }
                else
                {
                }
                break;
            }
        }
    }

    /**
     * Returns the stored bleModel preference unchanged.
     */
    private String getBleModel()
    {
        String bleModel = SharedPreferencesUtil.get(MainActivity.this, "bleModel");
        return bleModel;
    }

    /**
     * Each call creates, initialises and stores a new UsbHidUtil and then attaches the event
     * listener. Reading starts only in connected(), and every received packet goes to getHidData.
     */
    private void refreshBle()
    {
        usbHidUtil = new UsbHidUtil(this);
        usbHidUtil.init();
        usbHidUtil.usbhidevent = new UsbHidEvent()
        {
            @Override
            public void exception(String msg)
            {

            }

            @Override
            public void connected()
            {
                AlertUtil.show(MainActivity.this, "设备已连接");
                // Reading is started only once the device reports a connection.
                usbHidUtil.start();
            }

            @Override
            public void disconnect()
            {
                AlertUtil.show(MainActivity.this, "设备断开连接");
            }

            @Override
            public void recive(byte[] values, String data)
            {
                // Only the raw bytes are used; the string form is not read.
                getHidData(values);
            }
        };
    }

    /**
     * 当前HID
     * 心跳值 02FFXXXXXXXXXXXX XX是心跳值 十六进制
     *
     * @param temp
     */
    private void getHidData(byte[] temp)
    {
        // Any exception, such as a parse failure, is shown as a toast and the packet is dropped;
        // listHeart is only changed after the value has passed the range check.
        try
        {
            // Only 12-byte packets are handled, which hex-encode to 24 characters; anything else
            // is skipped without a message.
            if (temp.length == 12)
            {
                HeartBean bean = new HeartBean();
                bean.setTime(DateUtil.getStringDate());
                String s = HexDump.toHexString(temp).toUpperCase();

                String mac = "00:00:00:00:00:00";
                String tempValue = "0";
                String tempBarValue = "0";

                // The marker must start within the first five characters: n ≤ 4 keeps the last MAC
                // pair inside the string, since 4 + 8 + 12 = 24. The heart and bar values come
                // from characters 8–9 and 10–11 of the whole string, whatever n is. Without a
                // marker the MAC stays all zeros and the value stays 0, so the hex string is shown
                // and the range check below drops the packet.
                int n = s.indexOf("02FF");
                if (n > -1 && n <= 4)
                {
                    int startIndex = n + 8;
                    mac = s.substring(startIndex, startIndex + 2) + ":" + s.substring(startIndex + 2, startIndex + 4) + ":" + s.substring(startIndex + 4, startIndex + 6) + ":" + s.substring(startIndex + 6, startIndex + 8) + ":" + s.substring(startIndex + 8, startIndex + 10) + ":" + s.substring(startIndex + 10, startIndex + 12);
                    tempValue = s.substring(8, 10);
                    tempBarValue = s.substring(10, 12);
                }
                else
                {
                    AlertUtil.show(MainActivity.this, "s:" + s);
                }

                bean.setId(mac);

                bean.setDeviceNumber(mac);
                String heartValue = Integer.parseInt(tempValue, 16) + "";
                String barValue = Integer.parseInt(tempBarValue, 16) + "";
                // Accepts only heart values from 30 to 250. For example 0x78 gives 120 and is
                // kept, while 0x1D (29) and 0xFF (255) are dropped.
                if (!heartValue.equals("0") && !heartValue.equals("255") && Integer.parseInt(tempValue, 16) >= 30 && Integer.parseInt(tempValue, 16) <= 250)
                {
                    // Defaults for a device not bound to any user: a placeholder number, the last
                    // MAC pair as the display number, and the zone and calories worked out without
                    // profile data.
                    bean.setUserID("");
                    bean.setHeartValue(heartValue);
                    bean.setNumber("?");
                    String tempNumber = bean.getDeviceNumber().split(":")[5];
                    bean.setShowNumber(tempNumber);
                    bean.setUserName("未绑定");
                    bean.setBarValue(barValue);
                    bean.setCalorieValue("0");

                    // With empty age, sex and weight, getHeartMax still supplies the value and
                    // heart type stored in the bean.
                    HeartBean heartMax = Serverini.getHeartMax("", "", "", heartValue);

                    bean.setValue(heartMax.getValue());
                    bean.setHeartType(heartMax.getHeartType());

                    // Calories are read back from stored DeviceData rows for this device, so they
                    // only grow as insertDeviceData adds rows; the 0 default is kept when
                    // TotalCalor comes back empty.
                    Map mapCalor0 = getTotalTimeAndCalor(bean.getDeviceNumber(), bean.getSex(), bean.getAge(), bean.getW(), bean.getH());
                    String Calor0 = HttpUtil.getValue(mapCalor0, "TotalCalor").toString();
                    if (Calor0.length() > 0)
                    {
                        bean.setCalorieValue(Calor0);
                    }

                    // Binds the reading to the group user whose device number matches. This
                    // overwrites the defaults and recomputes zone and calories from that user's
                    // age, sex, weight and height. If several users share a device, the last one
                    // in listUser wins.
                    for (int i = 0; i < listUser.size(); i++)
                    {
                        HeartBean user = listUser.get(i);
                        if (user.getDeviceNumber().equals(bean.getDeviceNumber()))
                        {
                            bean.setUserID(user.getUserID());
                            bean.setNumber(user.getNumber());
                            bean.setShowNumber(user.getShowNumber());
                            bean.setHeartValue(heartValue);
                            bean.setUserName(user.getUserName());
                            bean.setH(user.getH());
                            bean.setW(user.getW());
                            bean.setSex(user.getSex());
                            bean.setAge(user.getAge());

                            heartMax = Serverini.getHeartMax(user.getAge(), user.getSex(), user.getW(), heartValue);
                            bean.setValue(heartMax.getValue());
                            bean.setHeartType(heartMax.getHeartType());

                            Map mapCalor = getTotalTimeAndCalor(bean.getDeviceNumber(), bean.getSex(), bean.getAge(), bean.getW(), bean.getH());
                            String Calor1 = HttpUtil.getValue(mapCalor, "TotalCalor").toString();
                            if (Calor1.length() > 0)
                            {
                                bean.setCalorieValue(Calor1);
                            }
                        }
                    }


                    // Merges into listHeart. An entry matches when its id (the MAC) is the same,
                    // or when both user ids are equal and at least one is non-empty. Two unbound
                    // devices therefore never match through their empty user ids.
                    boolean find = false;
                    for (int i = 0; i < listHeart.size(); i++)
                    {
                        boolean findUser = false;
                        if (listHeart.get(i).getUserID().length() > 0 || bean.getUserID().length() > 0)
                        {
                            if (listHeart.get(i).getUserID().equals(bean.getUserID()))
                            {
                                findUser = true;
                            }
                        }
                        // 如果终端ID相同或者用户ID相同
                        if (listHeart.get(i).getId().equals(bean.getId()) || findUser)
                        {
                            find =true;
                            HeartBean temp1 = listHeart.get(i);
                            // Milliseconds since the entry's stored time; a reading less than one
                            // second after it leaves the entry untouched.
                            long time = DateUtil.strToDateLong(bean.getTime()).getTime() - DateUtil.strToDateLong(temp1.getTime()).getTime();

                            if (time >= 1 * 1000)
                            {
                                // A fresh bean replaces the entry but keeps the old time, so the
                                // stored time marks the last recorded sample rather than the last
                                // reading.
                                HeartBean beanTemp = new HeartBean();
                                beanTemp.setUserID(bean.getUserID());
                                beanTemp.setId(bean.getId());
                                beanTemp.setNumber(bean.getNumber());
                                beanTemp.setValue(bean.getValue());
                                beanTemp.setTime(temp1.getTime());
                                beanTemp.setShowNumber(bean.getShowNumber());
                                beanTemp.setDeviceNumber(bean.getDeviceNumber());

                                beanTemp.setH(bean.getH());
                                beanTemp.setW(bean.getW());
                                beanTemp.setSex(bean.getSex());
                                beanTemp.setAge(bean.getAge());
                                beanTemp.setBarValue(bean.getBarValue());
                                beanTemp.setHeartValue(bean.getHeartValue());
                                beanTemp.setUserName(bean.getUserName());
                                beanTemp.setHeartType(bean.getHeartType());
                                beanTemp.setCalorieValue(bean.getCalorieValue());

                                // 如果超过记录间隔则更新数据
                                if (time >= Serverini.HeartTimes * 1000)
                                {
                                    // Reached once Serverini.HeartTimes seconds have passed: the
                                    // time advances and, only while recording and not paused, the
                                    // reading is stored. If HeartTimes were 5, readings at 1 to 5
                                    // s would each update the tile, but only the one at 5 s would
                                    // be written, and the next write would wait until 10 s.
                                    if (recordStatus == 1)
                                    {
                                        insertDeviceData(bean.getDeviceNumber(), bean.getHeartValue(), bean.getUserID());
                                    }
                                    beanTemp.setTime(bean.getTime());
                                }

                                listHeart.set(i, beanTemp);
                            }
                        }

                    }

                    // First reading of a device or user: it is added with its own time and stored
                    // at once whenever the session clock is visible, which is from recordHeart's
                    // start until stopHeart, paused or not.
                    if (!find)
                    {
                        HeartBean beanTemp = new HeartBean();
                        beanTemp.setUserID(bean.getUserID());
                        beanTemp.setId(bean.getId());
                        beanTemp.setNumber(bean.getNumber());
                        beanTemp.setValue(bean.getValue());
                        beanTemp.setTime(bean.getTime());
                        beanTemp.setShowNumber(bean.getShowNumber());
                        beanTemp.setDeviceNumber(bean.getDeviceNumber());

                        beanTemp.setH(bean.getH());
                        beanTemp.setW(bean.getW());
                        beanTemp.setSex(bean.getSex());
                        beanTemp.setAge(bean.getAge());
                        beanTemp.setCalorieValue(bean.getCalorieValue());
                        beanTemp.setHeartValue(bean.getHeartValue());
                        beanTemp.setUserName(bean.getUserName());
                        beanTemp.setHeartType(bean.getHeartType());
                        beanTemp.setBarValue(bean.getBarValue());

                        if (textView_time.getVisibility() == View.VISIBLE)
                        {
                            insertDeviceData(bean.getDeviceNumber(), bean.getHeartValue(), bean.getUserID());
                        }

                        listHeart.add(beanTemp);
                    }

                    // Re-sorted by HeartBean's natural ordering after every accepted reading;
                    // setColmuns then adjusts the column count and refreshes the grid.
                    Collections.sort(listHeart);

                    setColmuns();
                }
            }
        }
        catch (Exception e)
        {
            AlertUtil.show(MainActivity.this, "e:" + e.getMessage());
        }
    }

    /**
     * Adds each group user that has no entry with the same user id yet. The listUser object itself
     * is inserted and stamped with the current time, so a bound reading arriving within a second
     * is skipped by getHidData's one-second check.
     */
    private void showAllUser()
    {
        try
        {
            for (int j = 0; j < listUser.size(); j++)
            {
                HeartBean user = listUser.get(j);
                boolean find = false;
                for (int i = 0; i < listHeart.size(); i++)
                {
                    if (listHeart.get(i).getUserID().equals(user.getUserID()))
                    {
                        find = true;
                    }
                }
                if (!find)
                {
                    user.setTime( DateUtil.getStringDate());
                    listHeart.add(user);
                }
            }
            Collections.sort(listHeart);

            setColmuns();
        }
        catch (Exception e)
        {
            AlertUtil.show(MainActivity.this, "e:" + e.getMessage());
        }
    }

    /**
     * Runs on the Timer thread each second but posts its work to textView_time, so the counter and
     * the label are only touched on the UI thread. While paused it still rewrites the label with
     * the frozen count.
     */
    class TaskRecord extends TimerTask
    {
        @Override
        public void run()
        {
            textView_time.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (recordStatus == 1)
                    {
                        recordTimeCount++;
                    }
                    String time = DateUtil.secondsToTime(recordTimeCount);

                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = time;
                    // handleMessage is called directly instead of being queued, so the label
                    // updates inside this same posted runnable.
                    timeHandler.handleMessage(msg);
                }
            });
        }
    }

    /**
     * Builds statistics for one device from DeviceData: max, integer average, minutes, the
     * dominant heart zone and its share, and total calories. They are stored as strings under
     * MaxHeartValue, AvgHeartValue, TotalTime, MaxType, MaxTypeValue and TotalCalor. Returns null
     * when the query gives no cursor or no rows.
     */
    private Map getTotalTimeAndCalor(String DeviceNumber, String sex, String age, String wight, String heigth)
    {
        Map temp = new HashMap();

        // Only empty strings are replaced, by age 18, weight 50, male and height 160, so the
        // formulas below get numbers when a profile is blank.
        if (age.equals(""))
        {
            age = "18";
        }

        if (wight.equals(""))
        {
            wight = "50";
        }

        if (sex.equals(""))
        {
            sex = "男";
        }

        if (heigth.equals(""))
        {
            heigth = "160";
        }

        List<PointValue> mPointValues = new ArrayList<>();
        HashMap mapBar = new HashMap();

        // Outside a session this covers every reading of the device made today, compared by SQLite
        // date(). During a session it covers readings from recordTime on.
        String sql = "select  DataValue , ModifyTime from  DeviceData where DeviceNumber=?  and date(ModifyTime) = date(?)";
        String[] obj = new String[2];
        obj[0] = DeviceNumber;
        obj[1] = DateUtil.getStringDateShort();
        if (recordTime.length() > 0)
        {
            sql = "select  DataValue , ModifyTime from  DeviceData where DeviceNumber=?  and  datetime(ModifyTime) >=datetime(?)";
            obj = new String[2];
            obj[0] = DeviceNumber;
            obj[1] = recordTime;
        }

        Cursor cursor = mysql.query(sql, obj);

        if (cursor != null && cursor.getCount() != 0)
        {
            int z = 0;
            int maxHeartValue = 0;
            int AvgHeartValue = 0;
            // 最大值，平均值，次数
            while (cursor.moveToNext())
            {
                String DataValue = cursor.getString(cursor.getColumnIndex("DataValue"));
                String ModifyTime = cursor.getString(cursor.getColumnIndex("ModifyTime"));
                // Each row becomes one point with the row index as x; the list is later used for
                // its size, the number of readings.
                mPointValues.add(new PointValue(z, Float.parseFloat(DataValue)));

                if (Integer.valueOf(DataValue) > maxHeartValue)
                {
                    maxHeartValue = Integer.valueOf(DataValue);
                }

                // AvgHeartValue holds the running sum until the division below.
                AvgHeartValue += Integer.valueOf(DataValue);
                // getHeartMax is called with the defaulted profile for each stored value, and its
                // heart type picks the zone. mapBar counts readings per zone type 0 to 5 under
                // string keys, and an absent key counts from 0. Example: zones 1, 1, 2 give
                // {"1":2, "2":1}.
                HeartBean heartMax = Serverini.getHeartMax(age, sex, wight, DataValue);

                // 放入到柱状图
                switch (heartMax.getHeartType())
                {
                    case 0:
                        mapBar.put("0", Integer.parseInt(HttpUtil.getValue(mapBar, "0").toString().length() > 0 ? HttpUtil.getValue(mapBar, "0").toString() : "0") + 1);
                        break;
                    case 1:
                        mapBar.put("1", Integer.parseInt(HttpUtil.getValue(mapBar, "1").toString().length() > 0 ? HttpUtil.getValue(mapBar, "1").toString() : "0") + 1);
                        break;
                    case 2:
                        mapBar.put("2", Integer.parseInt(HttpUtil.getValue(mapBar, "2").toString().length() > 0 ? HttpUtil.getValue(mapBar, "2").toString() : "0") + 1);
                        break;
                    case 3:
                        mapBar.put("3", Integer.parseInt(HttpUtil.getValue(mapBar, "3").toString().length() > 0 ? HttpUtil.getValue(mapBar, "3").toString() : "0") + 1);
                        break;
                    case 4:
                        mapBar.put("4", Integer.parseInt(HttpUtil.getValue(mapBar, "4").toString().length() > 0 ? HttpUtil.getValue(mapBar, "4").toString() : "0") + 1);
                        break;
                    case 5:
                        mapBar.put("5", Integer.parseInt(HttpUtil.getValue(mapBar, "5").toString().length() > 0 ? HttpUtil.getValue(mapBar, "5").toString() : "0") + 1);
                        break;
                }
                z++;
            }

            temp.put("MaxHeartValue", maxHeartValue + "");
            // Integer division: readings 120, 130 and 131 give 381 / 3 = 127.
            temp.put("AvgHeartValue", AvgHeartValue / z + "");

            // 用户区域列表 取次数
            int numValues = 6;
            List<SliceValue> BarValues = new ArrayList<>();
            int tempP = 0;
            for (int i = 0; i < numValues; i++)
            {
                // Share of each zone as a fraction of all readings. For example, 2 of 3 readings
                // gives 0.6667. A zone with no readings gets no slice.
                float value = Float.parseFloat(HttpUtil.getValue(mapBar, i + "").toString().length() > 0 ? HttpUtil.getValue(mapBar, i + "").toString() : "0") / mPointValues.size();

                if (value > 0)
                {
                    SliceValue sliceValue = new SliceValue(i, value, Color.WHITE);
                    // tempP sums the truncated percentages; with shares 0.6667 and 0.3333 it is 66
                    // + 33 = 99.
                    tempP += (int) (value * 100);
                    sliceValue.setLabel((int) (100 * value) + "%");
                    BarValues.add(sliceValue);
                }
            }

            // The missing points are added to the first slice so the labels add up to 100. In the
            // example, 0.6667 + 0.01 = 0.6767, labelled 67%.
            if (tempP != 100 && BarValues.size() > 0)
            {
                SliceValue sliceValue = BarValues.get(0);
                sliceValue.setValue(sliceValue.getValue() + (100 - tempP) / 100.0f);
                sliceValue.setLabel((int) (sliceValue.getValue() * 100) + "%");
                BarValues.set(0, sliceValue);
            }

            // 占比最大的类型
            int MaxType = -1;
            // The dominant zone is the slice with the largest adjusted share. On a tie the
            // earlier, lower zone wins because the comparison is strict. MaxType stays -1 when
            // there are no slices.
            float MaxTypeValue = -1;
            if (BarValues.size() > 0)
            {
                for (int j = 0; j < BarValues.size(); j++)
                {
                    if (BarValues.get(j).getValue() > MaxTypeValue)
                    {
                        MaxTypeValue = BarValues.get(j).getValue();
                        MaxType = BarValues.get(j).getId();
                    }
                }
            }

            if (mPointValues == null || mPointValues.size() == 0)
            {
                temp = null;
            }
            else
            {
                // 总时间
                Float mins = (float) mPointValues.size() * Serverini.HeartCalorTimes / 60.0f;
                // Minutes are readings times HeartCalorTimes seconds divided by 60, truncated. If
                // each reading stood for 5 s, 30 readings would give 150 s, so TotalTime would be
                // 2.
                temp.put("TotalTime", "" + mins.intValue());
                temp.put("MaxType", MaxType + "");
                temp.put("MaxTypeValue", MaxTypeValue + "");

                // 总消耗
                double calor_0 = 0;
                // Zone 0 uses a basal-rate estimate chosen by sex from weight, height and age,
                // scaled by 1.1, spread over 24 hours and multiplied by the hours in that zone.
                // With the male defaults, 50 kg, 160 cm and 18 years give 1431.82, or about 65.6
                // per hour.
                if (mapBar.containsKey("0"))
                {
                    // The count times seconds per reading, divided by 3600, gives hours.
                    double hours_0 = Float.parseFloat(mapBar.get("0").toString()) * Serverini.HeartCalorTimes / 3600.0f;
                    if (sex.equals("男"))
                    {
                        calor_0 = (13.75 * Float.parseFloat(wight) + 5 * Float.parseFloat(heigth) - 6.76 * Float.parseFloat(age) + 66.0);
                    }
                    else
                    {
                        calor_0 = (9.56 * Float.parseFloat(wight) + 1.85 * Float.parseFloat(heigth) - 4.68 * Float.parseFloat(age) + 665.0);
                    }
                    calor_0 = 1.1 * calor_0 / 24 * hours_0;
                }

                double calor_1 = 0;
                double calor_2 = 0;
                double calor_3 = 0;
                double calor_4 = 0;
                double calor_5 = 0;

                int index_1 = -1;
                int index_2 = -1;
                int index_3 = -1;
                int index_4 = -1;
                int index_5 = -1;

                // Finds each active zone's slice position. Zone 0 is not looked up here, since its
                // calories use the raw count.
                for (int i = 0; i < BarValues.size(); i++)
                {
                    switch (BarValues.get(i).getId())
                    {
                        case 1:
                            index_1 = i;
                            break;
                        case 2:
                            index_2 = i;
                            break;
                        case 3:
                            index_3 = i;
                            break;
                        case 4:
                            index_4 = i;
                            break;
                        case 5:
                            index_5 = i;
                            break;
                    }
                }

                // Zones 1 to 5 use weight times minutes in the zone times a per-zone factor.
                // Minutes in the zone is total minutes times the slice share, and the first slice
                // includes the rounding correction. Example: 50 kg, 10 minutes and share 0.5 in
                // zone 1 give 50 × 5 × 0.1355 = 33.875.
                if (index_1 != -1)
                {
                    double mins_1 = mins * BarValues.get(index_1).getValue();
                    calor_1 = Float.parseFloat(wight) * mins_1 * 0.1355;
                }
                if (index_2 != -1)
                {
                    double mins_2 = mins * BarValues.get(index_2).getValue();
                    calor_2 = Float.parseFloat(wight) * mins_2 * 0.1797;
                }
                if (index_3 != -1)
                {
                    double mins_3 = mins * BarValues.get(index_3).getValue();
                    calor_3 = Float.parseFloat(wight) * mins_3 * 0.1797;
                }
                if (index_4 != -1)
                {
                    double mins_4 = mins * BarValues.get(index_4).getValue();
                    calor_4 = Float.parseFloat(wight) * mins_4 * 0.1875;
                }
                if (index_5 != -1)
                {
                    double mins_5 = mins * BarValues.get(index_5).getValue();
                    calor_5 = Float.parseFloat(wight) * mins_5 * 0.1875;
                }

                // The sum is truncated to a whole number before being stored as a string.
                double TotalCalor = calor_0 + calor_1 + calor_2 + calor_3 + calor_4 + calor_5;

                temp.put("TotalCalor", (int) TotalCalor + "");
            }
        }
        else
        {
            temp = null;
        }

        // The cursor is closed on both paths, including when no rows came back.
        if (cursor != null)
        {
            cursor.close();
        }
        return temp;
    }

    /**
     * Stops both repeating runnables and the session timer, releases the USB connection and closes
     * the database.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        ListActivityUtil.DelActivity(this);

        handlerScreen.removeCallbacks(runnable);
        heartBindScreenHandler.removeCallbacks(heartBindrunnable);
        if (timerRecord != null)
        {
            timerRecord.cancel();
            timerRecord = null;
        }

        if (usbHidUtil != null)
        {
            usbHidUtil.destory();
            usbHidUtil = null;
        }

        if (mysql != null)
        {
            mysql.close();
            mysql = null;
        }
    }

    /**
     * Writes one reading tagged with the session number, and does nothing while recordUUID or
     * recordTime is empty. ModifyTime is not supplied here, yet getTotalTimeAndCalor and stopHeart
     * select rows by it.
     */
    private void insertDeviceData(String DeviceNumber, String DataValue, String UserID)
    {
        if (recordUUID.length() == 0 || recordTime.length() == 0)
        {
            return;
        }


        String sql = "insert into DeviceData(UserID,Account,DeviceNumber,SysNumber,DataValue) values(?,?,?,?,?)";
        Object[] obj = new Object[5];

        obj[0] = UserID;
        obj[1] = account;
        obj[2] = DeviceNumber;
        obj[3] = recordUUID;
        obj[4] = DataValue;

        mysql.exec(sql, obj);
    }


    /**
     * Binds views and listeners and reads the account and user name from Serverini. It creates
     * both adapters over listHeart and listGroupBean, which later code only changes in place.
     */
    private void initView()
    {
        // 0：用户姓名，1：历史记录，2：组别，3：停止，4：当前时间，5，饼图
        textView_lable_0 = (TextView) findViewById(R.id.TextView_lable_0);

        textView_lable_1 = (TextView) findViewById(R.id.TextView_lable_1);

        textView_lable_2 = (TextView) findViewById(R.id.TextView_lable_2);

        textView_lable_3 = (TextView) findViewById(R.id.TextView_lable_3);

        textView_lable_4 = (TextView) findViewById(R.id.TextView_lable_4);

        textView_lable_5 = (TextView) findViewById(R.id.TextView_lable_5);

        textView_lable_0.getPaint().setFakeBoldText(true);
        textView_lable_1.getPaint().setFakeBoldText(true);
        textView_lable_2.getPaint().setFakeBoldText(true);
        textView_lable_3.getPaint().setFakeBoldText(true);
        textView_lable_4.getPaint().setFakeBoldText(true);
        textView_lable_5.getPaint().setFakeBoldText(true);


        textView_star_today = (TextView) findViewById(R.id.TextView_star_today);
        textView_star_today.setOnClickListener(new NoDoubleClickListener()
        {
            @Override
            public void onNoDoubleClick(View v)
            {
                showStarInfoActivity();
            }
        });


        // The screensaver surface: Screen shows it after idle time, and onKeyDown hides it on any
        // key.
        kenBurnsView = (KenBurnsView) findViewById(R.id.kenBurnsView);
        RandomTransitionGenerator generator = new RandomTransitionGenerator();
        kenBurnsView.setTransitionGenerator(generator);

        imageView_content = (ImageView) findViewById(R.id.ImageView_content);
        // 解决各控件焦点问题，避免默认抢焦点
        imageView_content.setFocusable(true);

        textView_user = (TextView) findViewById(R.id.TextView_user);
        textView_user.setOnClickListener(new NoDoubleClickListener()
        {
            @Override
            public void onNoDoubleClick(View v)
            {
                showUserCenterActivity();
            }
        });

        textView_showType = (TextView) findViewById(R.id.TextView_showType);
        // The tag, not the text, holds the current mode. off shows the first label and on the
        // second, and the adapter receives the tag value after each toggle.
        textView_showType.setTag("off");
        textView_showType.setText("极限");
        textView_showType.setOnClickListener(new NoDoubleClickListener()
        {
            @Override
            public void onNoDoubleClick(View v)
            {

                String showtype = textView_showType.getTag().toString();
                Drawable drawable1 = ContextCompat.getDrawable(MainActivity.this, R.drawable.button_selector_main_change_1);//得到drawable对象，即图片
                if (showtype.equals("off"))
                {
                    textView_showType.setTag("on");
                    textView_showType.setText("心率");
                    drawable1 = ContextCompat.getDrawable(MainActivity.this, R.drawable.button_selector_main_change_2);//得到drawable对象，即图片
                }
                else
                {
                    textView_showType.setTag("off");
                    textView_showType.setText("极限");
                    drawable1 = ContextCompat.getDrawable(MainActivity.this, R.drawable.button_selector_main_change_1);//得到drawable对象，即图片
                }

                drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
                textView_showType.setCompoundDrawables(drawable1, null, null, null);

                showtype = textView_showType.getTag().toString();
                heartGridViewAdapter.setShowType(showtype);
            }
        });

        textView_user.setText(Serverini.getUserName(this));
        account = Serverini.getAccount(this);

        textView_stop = (TextView) findViewById(R.id.TextView_stop);
        textView_stop.setOnClickListener(new NoDoubleClickListener()
        {
            @Override
            public void onNoDoubleClick(View v)
            {
                stopHeart();
            }
        });

        // Stop and the elapsed-time label stay hidden until recordHeart starts a session.
        textView_stop.setVisibility(View.INVISIBLE);

        textView_record = (TextView) findViewById(R.id.TextView_record);
        textView_record.setOnClickListener(new NoDoubleClickListener()
        {
            @Override
            public void onNoDoubleClick(View v)
            {
                recordHeart();
            }
        });

        textView_time = (TextView) findViewById(R.id.TextView_time);
        textView_time.setVisibility(View.INVISIBLE);
        // 加载分组列表
        textView_group = (TextView) findViewById(R.id.TextView_group);
        textView_group.setOnClickListener(new NoDoubleClickListener()
        {
            @Override
            public void onNoDoubleClick(View v)
            {
                // Both branches call setMenuFouces after changing visibility, since it decides
                // from the new visibility which controls to enable.
                if (relativeLayout_menu.getVisibility() == View.VISIBLE)
                {
                    relativeLayout_menu.setVisibility(View.GONE);
                    setMenuFouces();
                }
                else
                {
                    relativeLayout_menu.setVisibility(View.VISIBLE);
                    // 在Menu显示的情况下将组件失焦
                    setMenuFouces();
                }
            }
        });


        heartGridView = (GridView) findViewById(R.id.GridView_content);

        heartGridViewAdapter = new HeartGridViewAdapter(this);
        listHeart = new ArrayList<>();
        heartGridViewAdapter.setList(listHeart);
        heartGridView.setAdapter(heartGridViewAdapter);

        // Opens UserDataActivity for the tapped tile with its profile, the session start (empty
        // when idle) and the selected group id. position indexes listHeart directly, since it is
        // the adapter's list.
        heartGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                HeartBean temp = listHeart.get(position);

                Intent intent = new Intent();
                intent.putExtra("DeviceNumber", temp.getDeviceNumber());
                intent.putExtra("age", temp.getAge());
                intent.putExtra("wight", temp.getW());
                intent.putExtra("sex", temp.getSex());
                intent.putExtra("heigth", temp.getH());
                intent.putExtra("userid", temp.getUserID());
                intent.putExtra("username", temp.getUserName());
                intent.putExtra("showNumber", temp.getShowNumber());
                intent.putExtra("recordTime", recordTime);
                intent.putExtra("GroupID", getSelectID());

                intent.setClass(MainActivity.this, UserDataActivity.class);
                startActivity(intent);
            }
        });

        relativeLayout_menu = (RelativeLayout) findViewById(R.id.RelativeLayout_menu);
        listView_menu = (ListView) findViewById(R.id.ListView_menu);

        listItemViewAdapter = new ListItemViewAdapter(this);
        listGroupBean = new ArrayList<>();
        listItemViewAdapter.setList(listGroupBean);
        listView_menu.setAdapter(listItemViewAdapter);

        listView_menu.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Switching group clears the grid, reloads listUser from SQLite for the new group
                // and adds those users back as placeholders. Unbound devices reappear with their
                // next packets.
                GroupBean temp = (GroupBean) parent.getItemAtPosition(position);
                setSelectID(temp.getId());
                groupname = temp.getNumber();
                textView_group.setText(temp.getNumber());
                textView_group.requestFocus();
                relativeLayout_menu.setVisibility(View.GONE);
                setMenuFouces();
                listHeart.clear();
                getLocationGroupUser(temp.getId());

                showAllUser();
            }
        });
    }

    /**
     * Opens StarInfoActivity with an empty selectID; stopHeart opens the same screen with a
     * session number instead.
     */
    private void showStarInfoActivity()
    {
        Intent intent = new Intent();
        intent.putExtra("selectID", "");
        intent.setClass(this, StarInfoActivity.class);
        startActivity(intent);
    }

    /**
     * While the menu is shown, the user name, record button and grid are disabled and unfocusable,
     * and focus is moved to the menu list. When the menu is hidden they are enabled again.
     */
    private void setMenuFouces()
    {
        if (relativeLayout_menu.getVisibility() == View.GONE)
        {
            textView_user.setEnabled(true);
            textView_user.setFocusable(true);

            textView_record.setEnabled(true);
            textView_record.setFocusable(true);

            heartGridView.setEnabled(true);
            heartGridView.setFocusable(true);
        }
        else
        {
            textView_user.setEnabled(false);
            textView_user.setFocusable(false);

            textView_record.setEnabled(false);
            textView_record.setFocusable(false);

            heartGridView.setEnabled(false);
            heartGridView.setFocusable(false);

            imageView_content.setFocusable(false);

            listView_menu.requestFocus();
            listView_menu.findFocus();
        }
    }

    /**
     * Cycles the session state on the record button: 0 starts a session, 1 pauses and 2 resumes.
     * Only the start branch creates recordUUID, recordTime and the timer and locks the user and
     * group buttons, so the group stays fixed during the session.
     */
    private void recordHeart()
    {
        if (recordStatus == 0)
        {
            Drawable drawable = ContextCompat.getDrawable(MainActivity.this, R.drawable.button_selector_main_menu_stop);//得到drawable对象，即图片
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            textView_record.setCompoundDrawables(drawable, null, null, null);
            textView_record.setText("暂停");
            textView_time.setVisibility(View.VISIBLE);

            recordStatus = 1;

            recordUUID = account + "_" + DateUtil.getNo(2);
            // recordTime is set here and cleared only by stopHeart, so insertDeviceData accepts
            // rows from now on.
            recordTime = DateUtil.getStringDate();
            recordTimeCount = 0;
            taskRecord = new TaskRecord();
            timerRecord = new Timer();
            // First tick after one second, then every second.
            timerRecord.schedule(taskRecord, 1000, 1000);

            textView_stop.setVisibility(View.VISIBLE);

            textView_user.setFocusable(false);
            textView_group.setFocusable(false);

            textView_user.setEnabled(false);
            textView_group.setEnabled(false);
        }
        else if (recordStatus == 2)
        {
            Drawable drawable = ContextCompat.getDrawable(MainActivity.this, R.drawable.button_selector_main_menu_stop);//得到drawable对象，即图片
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            textView_record.setCompoundDrawables(drawable, null, null, null);
            textView_record.setText("暂停");
            recordStatus = 1;
        }
        else
        {
            Drawable drawable = ContextCompat.getDrawable(MainActivity.this, R.drawable.button_selector_main_menu_start);//得到drawable对象，即图片
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            textView_record.setCompoundDrawables(drawable, null, null, null);
            textView_record.setText("继续");
            recordStatus = 2;
        }
    }

    /**
     * Ends a session and does nothing when none is running. It stops the timer and groups the
     * session's DeviceData by user. Then it writes and uploads one UserData summary per user found
     * in listUser, unlocks the buttons and opens StarInfoActivity for this session's number.
     */
    private void stopHeart()
    {
        if (recordStatus != 0)
        {
            Drawable drawable = ContextCompat.getDrawable(MainActivity.this, R.drawable.button_selector_main_menu_start);//得到drawable对象，即图片
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            textView_record.setCompoundDrawables(drawable, null, null, null);
            textView_record.setText("开始");
            textView_time.setVisibility(View.INVISIBLE);
            textView_stop.setVisibility(View.GONE);

            // 先停止
            recordStatus = 0;
            if (timerRecord != null)
            {
                timerRecord.cancel();
                timerRecord = null;
            }

            if (taskRecord != null)
            {
                taskRecord.cancel();
                taskRecord = null;
            }

            // Rows between the session start and now that carry this session's number; ModifyTime
            // is compared as text against both bounds.
            String endTime = DateUtil.getStringDate();
            String sql = " select * from DeviceData where ModifyTime<=? and ModifyTime>=? and SysNumber=? ";
            String[] values = new String[3];
            values[0] = endTime;
            values[1] = recordTime;
            values[2] = recordUUID;
            Cursor cursor = mysql.query(sql, values);
            if (cursor != null && cursor.getCount() > 0)
            {
                Map<String, List<String>> map = new ArrayMap<>();

                while (cursor.moveToNext())
                {
                    String DataValue = cursor.getString(cursor.getColumnIndex("DataValue"));
                    String UserID = cursor.getString(cursor.getColumnIndex("UserID"));
                    String DeviceNumber = cursor.getString(cursor.getColumnIndex("DeviceNumber"));
                    String ModifyTime = cursor.getString(cursor.getColumnIndex("ModifyTime"));

                    // Each sample becomes value|time, using characters 11 to 18 of ModifyTime, the
                    // HH:mm:ss part of a yyyy-MM-dd HH:mm:ss string, e.g. 120|10:15:03.
                    String temp = DataValue + "|" + ModifyTime.substring(11, 19);
                    // 只按已绑定用户分组
                    if (UserID != null && UserID.length() > 0)
                    {
                        if (map.containsKey(UserID))
                        {
                            map.get(UserID).add(temp);
                        }
                        else
                        {
                            List<String> tempList = new ArrayList<>();
                            tempList.add(temp);
                            map.put(UserID, tempList);
                        }
                    }
                }

                // 循环赋值
                for (String key : map.keySet())
                {
                    // List.toString gives the stored DeviceData text, e.g. [120|10:15:03,
                    // 118|10:15:08].
                    String value = map.get(key).toString();

                    // 取出人员信息
                    HeartBean tempBean = null;
                    // Only users still in listUser, the current group, get a summary; a user id
                    // with no match is skipped.
                    for (int i = 0; i < listUser.size(); i++)
                    {
                        if (listUser.get(i).getUserID().equals(key))
                        {
                            tempBean = listUser.get(i);
                        }
                    }

                    if (tempBean != null)
                    {
                        // recordTime is still set at this point, so the statistics run from this
                        // session's start; it is cleared only after the loop.
                        Map tempM = getTotalTimeAndCalor(tempBean.getDeviceNumber(), tempBean.getSex(), tempBean.getAge(), tempBean.getW(), tempBean.getH());

                        // RecordTime is the elapsed-time label as displayed, and StartTime is the
                        // HH:mm:ss part of recordTime.
                        String RecordTime = textView_time.getText().toString();
                        String StartTime = recordTime.substring(11, 19);
                        String SportTime = tempM.get("TotalTime").toString();
                        String Calorie = tempM.get("TotalCalor").toString();
                        String MaxHeart = tempM.get("MaxHeartValue").toString();
                        String AvgHeart = tempM.get("AvgHeartValue").toString();
                        String Model = tempM.get("MaxType").toString();


                        // UpStatus starts at 0; setUpLoadSuccess sets it to 1 once the server
                        // acknowledges this user and session.
                        String sql2 = "insert into UserData(UserID,Account,DeviceData,SysNumber,StartTime,RecordTime,SportTime,Calorie,MaxHeart,AvgHeart,Model,UpStatus,GroupID,GroupName,UserName,ShowNumber) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";

                        Object[] obj = new Object[16];

                        obj[0] = key;
                        obj[1] = account;
                        obj[2] = value;
                        obj[3] = recordUUID;
                        obj[4] = StartTime;
                        obj[5] = RecordTime;
                        obj[6] = SportTime;
                        obj[7] = Calorie;
                        obj[8] = MaxHeart;
                        obj[9] = AvgHeart;
                        obj[10] = Model;
                        obj[11] = 0;
                        obj[12] = selectID;
                        obj[13] = groupname;
                        obj[14] = tempBean.getUserName();
                        obj[15] = tempBean.getShowNumber();

                        mysql.exec(sql2, obj);

                        // The same 16 values are posted to the server by index. AddServerUserData
                        // reads recordTime, selectID and groupname while building its request,
                        // before this method clears recordTime.
                        AddServerUserData(obj);
                    }
                }
            }
            if (cursor != null)
            {
                cursor.close();
            }
            // 开放事件
            textView_user.setFocusable(true);
            textView_group.setFocusable(true);

            textView_user.setEnabled(true);
            textView_group.setEnabled(true);


            recordTime = "";
            recordTimeCount = 0;
            textView_time.setText("00:00");

            // The session number goes into the intent before recordUUID is cleared, so
            // StarInfoActivity receives this session's id.
            Intent intent = new Intent();
            intent.putExtra("selectID", recordUUID);
            intent.setClass(this, StarInfoActivity.class);
            recordUUID = "";
            startActivity(intent);
        }
    }

    private void showUserCenterActivity()
    {
        Intent intent = new Intent();
        intent.setClass(this, UserCenterActivity.class);
        startActivity(intent);
    }

    /**
     * Any key resets the idle clock and hides the screensaver before dispatch. Back closes the
     * menu if it is open. Otherwise, outside a session, the first press shows a hint and a second
     * within 2 s finishes and exits the process. During a session Back is consumed with no effect.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean flag = true;

        keyTime = System.currentTimeMillis();
        kenBurnsView.setVisibility(View.GONE);
        keyTimeCount = 0;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                if (relativeLayout_menu.getVisibility() == View.VISIBLE)
                {
                    relativeLayout_menu.setVisibility(View.GONE);
                    setMenuFouces();
                }
                else
                {
                    if (recordStatus == 0)
                    {
                        if ((System.currentTimeMillis() - exitTime) > 2000)
                        {
                            AlertUtil.show(this, "再按一次退出程序");
                            exitTime = System.currentTimeMillis();
                        }
                        else
                        {
                            finish();
                            System.exit(0);
                        }
                    }
                }
                break;
            default:
                // If the background image holds focus, focus moves to the user name, so key
                // navigation starts from a control.
                if (imageView_content != null && imageView_content.isFocused())
                {
                    textView_user.setFocusable(true);
                    textView_user.requestFocus();
                    textView_user.findFocus();
                }
                flag = super.onKeyDown(keyCode, event);
                break;
        }

        return flag;
    }

    /**
     * Replaces this account's local GroupInfo rows with the server's list, then reloads the menu
     * and the selected group's users. A UNIQUE conflict on insert becomes an update of the group
     * name, and other constraint errors drop that row. Any other exception shows a data error.
     */
    private void getPageGroup()
    {
        if (account.length() == 0)
        {
            return;
        }

        JSONObject params = new JSONObject();
        params.put("method", "pageGroup");
        params.put("account", account);

        HttpUtil.getinstance();
        HttpUtil.post(params, new Callback<JSONObject>()
        {
            @Override
            public void onResponse(Call<JSONObject> call, retrofit2.Response<JSONObject> response)
            {
                try
                {
                    JSONObject map = response.body();
                    if (LinkedTreeMapUtil.CodeOk(map))
                    {
                        JSONArray list = map.getJSONArray("data");
                        // 先更新本地数据库的内容
                        Object[] values2 = new Object[1];
                        values2[0] = account;
                        // All rows for this account are deleted first, so groups removed on the
                        // server also disappear locally.
                        String sql2 = "delete from GroupInfo where Account=?";
                        mysql.exec(sql2, values2);

                        for (int i = 0; i < list.size(); i++)
                        {
                            JSONObject temp = list.getJSONObject(i);
                            String id = temp.getString("id");
                            String GroupNumber = temp.getString("GroupNumber");

                            Object[] values = new Object[3];
                            values[0] = account;
                            values[1] = id;
                            values[2] = GroupNumber;
                            String sql = "insert into GroupInfo(Account,GroupID,GroupNumber) values(?,?,?)";

                            try
                            {
                                mysql.exec(sql, values);
                            }
                            catch (SQLiteConstraintException ex_sql)
                            {
                                if (ex_sql.getMessage().contains("UNIQUE"))
                                {
                                    Log.e("E", "分组 唯一值冲突啦");
                                    sql = "update   GroupInfo set GroupNumber=? where Account=? and GroupID=?";
                                    Object[] values1 = new Object[3];
                                    values1[0] = GroupNumber;
                                    values1[1] = account;
                                    values1[2] = id;
                                    mysql.exec(sql, values1);
                                }
                            }
                        }
                        // Rebuilds the menu from the rows just written, which can also change
                        // selectID.
                        getLocationGroup();
                        // The users may have been stored before a group was selected.
                        getLocationGroupUser(selectID);
                    }
                }
                catch (Exception e)
                {
                    AlertUtil.show(MainActivity.this, "数据异常:100");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable throwable)
            {
                AlertUtil.show(MainActivity.this, "网络异常:101");
            }
        });
    }

    /**
     * Loads the users assigned to groupid, with their device and display numbers, from the local
     * User and GroupUser tables into listUser. Nothing happens for an empty account or group id,
     * and listUser is kept when no cursor comes back. The WHERE clause filters on GroupUser
     * columns, so only users with a matching GroupUser row appear.
     */
    private void getLocationGroupUser(String groupid)
    {
        if (account.length() == 0 || groupid.equals(""))
        {
            return;
        }

        String[] values = new String[2];
        values[0] = account;
        values[1] = groupid;
        String sql = "select  u.*,g.DeviceNumber,g.ShowNumber from  User u  left join GroupUser g on g.UserID=u.UserID   where g.Account=? and g.GroupID=?";
        Cursor cursor = mysql.query(sql, values);
        if (cursor != null)
        {
            listUser.clear();

            while (cursor.moveToNext())
            {
                String UserID = cursor.getString(cursor.getColumnIndex("UserID"));
                String UserName = cursor.getString(cursor.getColumnIndex("UserName"));
                String UserAge = cursor.getString(cursor.getColumnIndex("UserAge"));
                String UserSex = cursor.getString(cursor.getColumnIndex("UserSex"));
                String PhoneNumber = cursor.getString(cursor.getColumnIndex("PhoneNumber"));
                String BirthDay = cursor.getString(cursor.getColumnIndex("BirthDay"));
                String Weight = cursor.getString(cursor.getColumnIndex("Weight"));
                String Height = cursor.getString(cursor.getColumnIndex("Height"));
                String DeviceNumber = cursor.getString(cursor.getColumnIndex("DeviceNumber"));
                String ShowNumber = cursor.getString(cursor.getColumnIndex("ShowNumber"));

                HeartBean bean = new HeartBean();
                bean.setUserID(UserID);
                bean.setUserName(UserName);
                bean.setW(Weight);
                bean.setH(Height);
                bean.setAge(UserAge);
                bean.setSex(UserSex);
                bean.setShowNumber(ShowNumber);
                bean.setDeviceNumber(DeviceNumber);

                listUser.add(bean);
            }
            cursor.close();
        }
    }

    public String getSelectID()
    {
        return selectID;
    }

    /**
     * Writes the static selectID and highlights the menu row. The adapter index is the id parsed
     * as an integer, so a non-numeric id throws NumberFormatException.
     */
    public void setSelectID(String selectID)
    {
        MainActivity.selectID = selectID;
        listItemViewAdapter.setSelectIndex(Integer.parseInt(selectID));
    }

    /**
     * Rebuilds the menu from local GroupInfo rows. A stored selectID is kept only if it is still
     * among the rows; otherwise the first group becomes selected and its name is shown. With no
     * rows, selectID ends up empty.
     */
    private void getLocationGroup()
    {
        if (account.length() == 0)
        {
            return;
        }
        String[] values = new String[1];
        values[0] = account;
        String sql = "select  * from  GroupInfo  where Account=? ";
        Cursor cursor = mysql.query(sql, values);
        listGroupBean.clear();
        if (cursor == null)
        {
            listItemViewAdapter.notifyDataSetChanged();
        }
        else
        {
            String findID = "";
            while (cursor.moveToNext())
            {
                String GroupID = cursor.getString(cursor.getColumnIndex("GroupID"));
                String GroupNumber = cursor.getString(cursor.getColumnIndex("GroupNumber"));

                GroupBean temp = new GroupBean();
                temp.setId(GroupID);
                temp.setNumber(GroupNumber);
                listGroupBean.add(temp);

                if (selectID.length() > 0 && selectID.equals(GroupID))
                {
                    findID = GroupID;
                }
            }
            cursor.close();

            // 初始化值
            // 如果值有，但是没查到
            if (selectID.length() > 0 && findID.length() > 0 && selectID.equals(findID))
            {
                // When the previous selection survives, only the highlight is restored; groupname
                // and the group label keep their values.
                listItemViewAdapter.setSelectIndex(Integer.parseInt(selectID));
            }
            else
            {
                selectID = "";
            }

            if (listGroupBean.size() > 0 && selectID.equals(""))
            {
                selectID = listGroupBean.get(0).getId();
                groupname = listGroupBean.get(0).getNumber();
                textView_group.setText(listGroupBean.get(0).getNumber());
                listItemViewAdapter.setSelectIndex(Integer.parseInt(selectID));
            }

            listItemViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Syncs the account's group memberships and user profiles from the server. GroupUser rows for
     * the account are deleted and reinserted, and a UNIQUE conflict updates device and display
     * number by GroupUser_ID. User rows are inserted or, on conflict, updated by UserID. Finally
     * listUser is reloaded for the selected group.
     */
    private void getUserInfo()
    {
        if (account.length() == 0)
        {
            return;
        }

        JSONObject params = new JSONObject();
        params.put("method", "groupUser");
        params.put("account", account);

        HttpUtil.getinstance();
        HttpUtil.post(params, new Callback<JSONObject>()
        {
            @Override
            public void onResponse(Call<JSONObject> call, retrofit2.Response<JSONObject> response)
            {
                try
                {
                    JSONObject map = response.body();
                    if (LinkedTreeMapUtil.CodeOk(map))
                    {
                        JSONArray list = map.getJSONArray("data");
                        String sql = "delete from   GroupUser  " +
                                " where Account=? ";
                        Object[] values = new Object[1];
                        values[0] = account;
                        mysql.exec(sql, values);

                        for (int i = 0; i < list.size(); i++)
                        {
                            JSONObject temp = list.getJSONObject(i);
                            // 服务器端的用户ID
                            String UserID = HttpUtil.getValue(temp, "ID");
                            String GroupNumber = HttpUtil.getValue(temp, "GroupNumber");
                            // group_user   ID
                            String GroupUser_ID = HttpUtil.getValue(temp, "GroupUser_ID");
                            String PhoneNumber = HttpUtil.getValue(temp, "PhoneNumber");
                            String UserName = HttpUtil.getValue(temp, "UserName");
                            String UserSex = HttpUtil.getValue(temp, "UserSex");
                            String UserAge = HttpUtil.getValue(temp, "UserAge");
                            String BirthDay = HttpUtil.getValue(temp, "BirthDay");
                            String Weight = HttpUtil.getValue(temp, "Weight");
                            String Height = HttpUtil.getValue(temp, "Height");
                            String DeviceNumber = HttpUtil.getValue(temp, "DeviceNumber");
                            String ShowNumber = HttpUtil.getValue(temp, "ShowNumber");
                            String UserImage = HttpUtil.getValue(temp, "UserImage");

                            try
                            {
                                values = new Object[6];
                                values[0] = account;
                                values[1] = GroupNumber;
                                values[2] = UserID;
                                values[3] = GroupUser_ID;
                                values[4] = DeviceNumber;
                                values[5] = ShowNumber;
                                sql = "insert into GroupUser(Account,GroupID,UserID,GroupUser_ID,DeviceNumber,ShowNumber) values(?,?,?,?,?,?)";
                                mysql.exec(sql, values);
                            }
                            catch (SQLiteConstraintException e)
                            {
                                if (e.getMessage().contains("UNIQUE"))
                                {
                                    Log.e("E", "分组 唯一值冲突啦");
                                    values = new Object[4];
                                    values[0] = DeviceNumber;
                                    values[1] = ShowNumber;
                                    values[2] = account;
                                    values[3] = GroupUser_ID;
                                    sql = "update GroupUser set DeviceNumber=?,ShowNumber=? where Account=? and  GroupUser_ID=?";
                                    mysql.exec(sql, values);
                                }
                            }


                            // User profiles are not deleted first, so users no longer listed keep
                            // their local rows.
                            try
                            {
                                values = new Object[9];
                                values[0] = UserID;
                                values[1] = UserName;
                                values[2] = UserAge;
                                values[3] = UserSex;
                                values[4] = PhoneNumber;
                                values[5] = BirthDay;
                                values[6] = Weight;
                                values[7] = Height;
                                values[8] = UserImage;
                                sql = "insert into User(UserID,UserName,UserAge,UserSex,PhoneNumber,BirthDay,Weight,Height,UserImage) values(?,?,?,?,?,?,?,?,?)";
                                mysql.exec(sql, values);
                            }
                            catch (SQLiteConstraintException e)
                            {
                                if (e.getMessage().contains("UNIQUE"))
                                {
                                    Log.e("E", "用户 唯一值冲突啦");
                                    sql = "update   User set UserName=?,UserAge=?,UserSex=?,PhoneNumber=?,BirthDay=?,Weight=?,Height=?,UserImage=?  where   UserID=?";
                                    values = new Object[9];
                                    values[0] = UserName;
                                    values[1] = UserAge;
                                    values[2] = UserSex;
                                    values[3] = PhoneNumber;
                                    values[4] = BirthDay;
                                    values[5] = Weight;
                                    values[6] = Height;
                                    values[7] = UserImage;
                                    values[8] = UserID;

                                    mysql.exec(sql, values);
                                }
                            }
                        }

                        // Reloads listUser, so getHidData matches readings against the new device
                        // assignments.
                        getLocationGroupUser(selectID);
                    }
                }
                catch (Exception e)
                {
                    AlertUtil.show(MainActivity.this, "数据异常:100");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable throwable)
            {
                AlertUtil.show(MainActivity.this, "网络异常:101");
            }
        });
    }

    /**
     * Posts one UserData summary from the array built in stopHeart, read by index. Indexes 1 and
     * 11 to 15 are not sent; account, group id and group name come from the fields instead. On a
     * success reply naming the session and user, the local row is marked uploaded.
     */
    private void AddServerUserData(Object[] obj)
    {
        Log.e("AddServerUserData", JSONObject.toJSONString(obj).toString());
        JSONObject params = new JSONObject();
        params.put("method", "AddUserData");
        params.put("account", account);
        params.put("UserID", obj[0].toString());
        params.put("DeviceData", obj[2].toString());
        params.put("SysNumber", obj[3].toString());
        params.put("StartTime", obj[4].toString());
        params.put("RecordTime", obj[5].toString());
        params.put("SportTime", obj[6].toString());
        params.put("Calorie", obj[7].toString());
        params.put("MaxHeart", obj[8].toString());
        params.put("AvgHeart", obj[9].toString());
        params.put("Model", obj[10].toString());
        params.put("DataTime", recordTime);
        params.put("GroupID", selectID);
        params.put("GroupName", groupname);
        HttpUtil.getinstance();
        HttpUtil.post(params, new Callback<JSONObject>()
        {
            @Override
            public void onResponse(Call<JSONObject> call, retrofit2.Response<JSONObject> response)
            {
                try
                {

                    JSONObject map = response.body();
                    Log.e("E", map.toString());
                    if (LinkedTreeMapUtil.CodeOk(map))
                    {
                        JSONObject temp = map.getJSONObject("data");
                        String SysNumber = HttpUtil.getValue(temp, "SysNumber");
                        String UserID = HttpUtil.getValue(temp, "UserID");
                        if (SysNumber.length() > 0 && UserID.length() > 0)
                        {
                            setUpLoadSuccess(SysNumber, UserID);
                        }
                    }
                }
                catch (Exception e)
                {
                    AlertUtil.show(MainActivity.this, "数据异常:100");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable throwable)
            {
                AlertUtil.show(MainActivity.this, "网络异常:101");
            }
        });
    }

    /**
     * Marks matching UserData rows uploaded; rows still at UpStatus 0 are those whose upload got
     * no success reply.
     */
    private void setUpLoadSuccess(String SysNumber, String UserID)
    {
        String sql = " update UserData set UpStatus=1 where SysNumber=? and UserID=? ";
        Object[] values = new Object[2];
        values[0] = SysNumber;
        values[1] = UserID;
        mysql.exec(sql, values);
    }

    /**
     * Refreshes group users from the server each time the screen returns to the foreground, which
     * also reloads listUser.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        getUserInfo();
    }

    /**
     * doInBackground only posts the screensaver runnable to handlerScreen, which belongs to the
     * main thread, so the first tick runs there after one second.
     */
    public class DownTask extends AsyncTask<String, Void, Object>
    {
        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected Object doInBackground(String... params)
        {
            handlerScreen.postDelayed(runnable, 1000);
            return null;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);
        }
    }

    /**
     * Same pattern as DownTask for the grid refresh, with the first run after one minute.
     */
    public class HeartBindTask extends AsyncTask<String, Void, Object>
    {
        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected Object doInBackground(String... params)
        {
            heartBindScreenHandler.postDelayed(heartBindrunnable, 60 * 1000);
            return null;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);
        }
    }

    /**
     * Called every second. After five idle minutes, and only when the ScreenModel preference is 1,
     * it shows the slideshow. On idle ticks 1, 20, 40 and so on it moves to the next image in
     * ScreenList's key order, wrapping at the end. With three images, ticks 1, 20 and 40 show
     * images 0, 1 and 2, and tick 60 shows image 0 again.
     */
    private void Screen()
    {
        if (System.currentTimeMillis() - keyTime > 5 * 60 * 1000)
        {
            if (SharedPreferencesUtil.get(this, "ScreenModel").equals("1"))
            {
                kenBurnsView.setVisibility(View.VISIBLE);

                keyTimeCount += 1;
                if (keyTimeCount % 20 == 0 || keyTimeCount == 1)
                {
                    try
                    {
                        String ScreenList = SharedPreferencesUtil.get(this, "ScreenList");
                        // ScreenList is a JSON object mapping screen index to local file path,
                        // parsed into a LinkedHashMap to keep its order. Parse and decode errors
                        // are swallowed, so the tick continues.
                        LinkedHashMap<String, String> temp = JSONObject.parseObject(ScreenList, LinkedHashMap.class);
                        if (temp != null)
                        {

                            for (int i = 0; i < temp.keySet().size(); i++)
                            {
                                if (i == screenIndex)
                                {
                                    String key = temp.keySet().toArray()[i].toString();
                                    String url = temp.get(key);
                                    // An empty path leaves screenIndex unchanged, so the same
                                    // position is tried again on the next swap.
                                    if (url.length() > 0)
                                    {
                                        Bitmap bitmap = null;
                                        if (hashScreen.containsKey(url))
                                        {
                                            bitmap = hashScreen.get(url);
                                        }
                                        if (bitmap == null)
                                        {
                                            // A null result is stored too and decoded again on the
                                            // next visit, since the check is on the bitmap, not
                                            // the key.
                                            bitmap = BitmapFactory.decodeFile(url);
                                            hashScreen.put(url, bitmap);
                                        }

                                        kenBurnsView.setImageBitmap(bitmap);

                                        screenIndex++;
                                        if (screenIndex == temp.keySet().size())
                                        {
                                            screenIndex = 0;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception exception)
                    {
                    }
                }
            }
        }
    }

    /**
     * Asks the server for the Heart_App releases. For an entry whose VersionValue is above this
     * build's versionCode and which has a download address, it shows the update dialog. AppURL
     * takes the value of each entry read, and a newer entry without an address ends the whole
     * callback.
     */
    private void getAppVersion()
    {
        if (account.length() == 0)
        {
            return;
        }

        JSONObject params = new JSONObject();
        params.put("method", "getAppVersion");
        params.put("account", account);
        params.put("app", "Heart_App");

        HttpUtil.getinstance();
        HttpUtil.post(params, new Callback<JSONObject>()
        {
            @Override
            public void onResponse(Call<JSONObject> call, retrofit2.Response<JSONObject> response)
            {
                try
                {
                    JSONObject map = response.body();
                    if (LinkedTreeMapUtil.CodeOk(map))
                    {
                        JSONArray list = map.getJSONArray("data");
                        for (int i = 0; i < list.size(); i++)
                        {
                            JSONObject temp = list.getJSONObject(i);
                            AppURL = HttpUtil.getValue(temp, "AppURL");
                            String VersionValue = HttpUtil.getValue(temp, "VersionValue");
                            String VersionNumber = HttpUtil.getValue(temp, "VersionNumber");

                            PackageInfo info = Serverini.getVersion(MainActivity.this);
                            if (info != null)
                            {
                                // 更新服务器版本但是比本地版本新
                                if (Integer.valueOf(VersionValue) > info.versionCode)
                                {
                                    if (AppURL == null || AppURL.length() == 0)
                                    {
                                        return;
                                    }
                                    else
                                    {
                                        // showLoadingDialog creates txtProgress, so the text can
                                        // only be set after it.
                                        showLoadingDialog("当前版本:V" + info.versionName);

                                        txtProgress.setText("最新版本:V" + VersionNumber + ",是否升级?");
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    AlertUtil.show(MainActivity.this, "数据异常:100");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable throwable)
            {
                AlertUtil.show(MainActivity.this, "网络异常:101");
            }
        });
    }

    /**
     * Syncs screensaver images. Each file name is the last path segment of screen_url, stored in
     * the external storage root. Missing files are downloaded and registered in ScreenList on
     * completion. Existing files are registered here, but only when ScreenList already holds
     * something.
     */
    private void getScreen()
    {
        if (account.length() == 0)
        {
            return;
        }

        JSONObject params = new JSONObject();
        params.put("method", "getScreen");
        params.put("account", account);
        params.put("app", "Heart_App");

        HttpUtil.getinstance();
        HttpUtil.post(params, new Callback<JSONObject>()
        {
            @Override
            public void onResponse(Call<JSONObject> call, retrofit2.Response<JSONObject> response)
            {
                try
                {
                    JSONObject map = response.body();
                    if (LinkedTreeMapUtil.CodeOk(map))
                    {
                        JSONArray list = map.getJSONArray("data");
                        for (int i = 0; i < list.size(); i++)
                        {
                            JSONObject temp = list.getJSONObject(i);
                            String screen_index = HttpUtil.getValue(temp, "screen_index");
                            String screen_url = HttpUtil.getValue(temp, "screen_url");
                            String filename = screen_url.substring(screen_url.lastIndexOf("/") + 1);

                            String url = Environment.getExternalStorageDirectory() + "/" + filename;
                            File file = new File(url);
                            if (!file.exists())
                            {
                                downLoadScreenFile(screen_url, screen_index);
                            }
                            else
                            {
                                String ScreenList = SharedPreferencesUtil.get(MainActivity.this, "ScreenList");
                                if (ScreenList != null && ScreenList.length() > 0)
                                {
                                    LinkedHashMap<String, String> tempS = JSONObject.parseObject(ScreenList, LinkedHashMap.class);
                                    // Updates the preference only when the index is new or points
                                    // elsewhere, so repeated syncs leave it unchanged.
                                    if (!tempS.containsKey(screen_index) || !tempS.get(screen_index).equals(url))
                                    {
                                        tempS.put(screen_index, url);
                                        SharedPreferencesUtil.set(MainActivity.this, "ScreenList", JSONObject.toJSONString(tempS));
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    AlertUtil.show(MainActivity.this, "数据异常:100");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable throwable)
            {
                AlertUtil.show(MainActivity.this, "网络异常:101");
            }
        });
    }

    /**
     * index is passed as the download tag and read back on completion as the ScreenList key. The
     * path is rebuilt from the observer's downloadInfo file name, matching the path getScreen
     * checks.
     */
    private void downLoadScreenFile(String url, String index)
    {
        DownloadManager.getInstance().download(url, index, new DownLoadObserver()
        {
            @Override
            public void onNext(DownloadInfo value)
            {
                super.onNext(value);
            }

            @Override
            public void onComplete()
            {
                String ScreenList = SharedPreferencesUtil.get(MainActivity.this, "ScreenList");
                LinkedHashMap<String, String> temp = new LinkedHashMap<>();
                String url = "";
                // Both branches add the same entry; they differ only in whether the existing
                // ScreenList is kept.
                if (ScreenList != null && ScreenList.length() > 0)
                {
                    temp = JSONObject.parseObject(ScreenList, LinkedHashMap.class);
                    url = Environment.getExternalStorageDirectory() + "/" + downloadInfo.getFileName();
                    temp.put(downloadInfo.getTag().toString(), url);
                }
                else
                {
                    url = Environment.getExternalStorageDirectory() + "/" + downloadInfo.getFileName();
                    temp.put(downloadInfo.getTag().toString(), url);
                }
                SharedPreferencesUtil.set(MainActivity.this, "ScreenList", JSONObject.toJSONString(temp));
            }
        });
    }

    /**
     * Downloads AppURL with progress shown in the dialog. On completion it installs the package
     * only if isSignedLikeThisApp accepts the file saved in the external storage root.
     */
    private void downLoadFile()
    {
        DownloadManager.getInstance().download(AppURL, new DownLoadObserver()
        {
            @Override
            public void onNext(DownloadInfo value)
            {
                super.onNext(value);
                updateProgress(value.getProgress(), value.getTotal());
            }

            @Override
            public void onComplete()
            {
                if (downloadInfo != null)
                {
                    AlertUtil.show(MainActivity.this, "下载完成");

                    hDialogBuilder.dismiss();

                    String url = Environment.getExternalStorageDirectory() + "/" + downloadInfo.getFileName();
                    if (!isSignedLikeThisApp(url))
                    {
                        AlertUtil.show(MainActivity.this, "安装包校验失败");
                        return;
                    }
                    Serverini.install(MainActivity.this, url);
                }
            }
        });
    }

    /**
     * Accepts the archive only if it parses, declares this app's package name and carries exactly
     * the same set of signing certificates as the installed app. Order is ignored, since both
     * sides become sets. Missing data or a lookup failure gives false.
     */
    private boolean isSignedLikeThisApp(String apkPath)
    {
        try
        {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            PackageInfo current = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0 || current.signatures == null)
            {
                return false;
            }
            if (!getPackageName().equals(archive.packageName))
            {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures)).equals(new HashSet<Signature>(Arrays.asList(current.signatures)));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * 更新下载进度
     *
     * @param progress <p>当前下载进度</p>
     * @param total    <p>下载总计</p>
     */
    private void updateProgress(long progress, long total)
    {
        // DataManager.getFormatSize turns the byte counts into readable sizes.
        txtProgress.setText(String.format("正在下载：(%s/%s)", DataManager.getFormatSize(progress), DataManager.getFormatSize(total)));
    }

    /**
     * Builds the update dialog around a single TextView. Confirm hides its own button, so it
     * cannot start a second download, and calls downLoadFile. Cancel closes the dialog and cancels
     * the download of AppURL.
     */
    private void showLoadingDialog(String title)
    {
        // 自定义布局，其中有一个TextView，我们需要更新这个TextView，去显示现在的下载进度
        txtProgress = (TextView) View.inflate(this, R.layout.layout_hd_dialog_custom_tv, null);
        hDialogBuilder = new DownLoadObserver.HDialogBuilder(this);
        hDialogBuilder.setCustomView(txtProgress)
                .title(title)
                .pBtnText("确定")
                .pBtnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        v.setVisibility(View.GONE);
                        downLoadFile();
                    }
                }).nBtnText("取消").nBtnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hDialogBuilder.dismiss();
                DownloadManager.getInstance().cancel(AppURL);
            }
        }).show();
    }

    /**
     * Current grid column count; it starts at 4 and only setColmuns changes it.
     */
    int columns = 4;

    /**
     * Uses 4 columns for up to 16 tiles and 5 above that, calling setNumColumns only when the
     * count changes. The 17th tile switches to 5, and dropping back to 16 switches to 4. It always
     * notifies the adapter, which is how new readings reach the screen.
     */
    private void setColmuns()
    {
        if (heartGridViewAdapter != null)
        {
            if (listHeart.size() <= 16&&columns==5)
            {
                columns = 4;
                heartGridView.setNumColumns(columns);
            }
            if (listHeart.size() > 16 && columns == 4)
            {
                columns = 5;
                heartGridView.setNumColumns(columns);
            }

            heartGridViewAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Main-thread handler for the one-minute grid refresh that HeartBindTask starts and onDestroy
     * removes.
     */
    Handler heartBindScreenHandler = new Handler();

    Runnable heartBindrunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // handler自带方法实现定时器
            try
            {
                // Reposting before the work keeps the one-minute cycle going even if setColmuns
                // throws.
                heartBindScreenHandler.postDelayed(this, 60 * 1000);

                setColmuns();

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };
}
