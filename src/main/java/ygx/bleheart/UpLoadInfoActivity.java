/*
 * Shows the heart-rate records stored on the device for the signed-in account, grouped by
 * SysNumber, and uploads a group's rows that still have UpStatus 0. onCreate opens the database
 * helper and reads the account, then initView wires two lists and loadData fills the left list
 * with groups, each showing its count of pending rows. Choosing a group by click, long press or
 * key selection stores its id in selectID and fills the right list with that group's rows. The
 * upload button reads the pending rows of selectID and posts each one; every accepted reply flags
 * that row as uploaded and reloads both lists, keeping the current selection.
 */
package ygx.bleheart;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ygx.bleheart.adapter.UserDataGroupItemViewAdapter;
import ygx.bleheart.adapter.UserDataItemViewAdapter;
import ygx.bleheart.bean.GroupBean;
import ygx.bleheart.bean.UserDataBean;
import ygx.bleheart.utils.AlertUtil;
import ygx.bleheart.utils.HttpUtil;
import ygx.bleheart.utils.LinkedTreeMapUtil;
import ygx.bleheart.utils.ListActivityUtil;
import ygx.bleheart.utils.MySqlUtil;
import ygx.bleheart.utils.NoDoubleClickListener;
import ygx.bleheart.utils.Serverini;

public class UpLoadInfoActivity extends Activity {

    TextView textView_back;
    TextView textView_new;
    ListView listView_left;
    ListView listView_right;

    UserDataGroupItemViewAdapter groupItemViewAdapter;
    /**
     * Local database helper; every query and update on this screen goes through it, and its query
     * results are checked for null before use.
     */
    MySqlUtil mysql;
    /**
     * Backing list of the left adapter; it is cleared and refilled in place by getLocationGroup,
     * so the adapter keeps the same list object and only needs notifyDataSetChanged.
     */
    List<GroupBean> listGroupBean;
    UserDataItemViewAdapter userDataItemViewAdapter;
    /**
     * Backing list of the right adapter, refilled in place by getUserData in the same way.
     */
    List<UserDataBean> listUserDataBean;

    ImageView imageView_content;

    /**
     * Read in onCreate; when it is empty, both loaders clear their lists and stop, and the upload
     * button does nothing.
     */
    String account = "";
    /**
     * SysNumber of the chosen group, or empty when none is chosen; it survives reloads, so after
     * an upload the same group stays selected.
     */
    String selectID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_uploadinfo);
        // Registers this screen in the shared activity list; onDestroy removes it, so the two
        // calls must stay paired.
        ListActivityUtil.AddActivity(this);

        mysql = new MySqlUtil(this);
        // Read before initView and loadData, because both loaders and the upload path test this
        // value first.
        account = Serverini.getAccount(this);

        initView();
        loadData();
    }


    private void loadData() {


        // Loading the groups also loads the rows of the chosen group, so this one call fills both
        // lists.
        getLocationGroup();


    }

    private void initView() {

        // The image takes focus at start; onKeyDown checks that focus to move it to the back
        // button on the first key press.
        imageView_content = (ImageView) findViewById(R.id.ImageView_content);
        imageView_content.setFocusable(true);
        imageView_content.requestFocus();
        imageView_content.findFocus();
        imageView_content.setSelected(true);

        textView_back = (TextView) findViewById(R.id.TextView_back);
        textView_back.setOnClickListener(new NoDoubleClickListener() {
                                             @Override
                                             public void onNoDoubleClick(View v) {
                                                 finish();
                                             }
                                         }
        );

        textView_new = (TextView) findViewById(R.id.TextView_new);
        textView_new.setOnClickListener(new NoDoubleClickListener() {
                                            @Override
                                            public void onNoDoubleClick(View v) {
                                                // Uploads only the group currently chosen, whichever
                                                // one the last click, long press, key selection or
                                                // load set in selectID.
                                                uploadUserData(selectID);
                                            }
                                        }
        );

        listView_left = (ListView) findViewById(R.id.ListView_left);
        listView_right = (ListView) findViewById(R.id.ListView_right);

        // Rows on the right are for display only, so the handler is left empty and taps do
        // nothing.
        listView_right.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {


            }
        });

        groupItemViewAdapter = new UserDataGroupItemViewAdapter(this);
        listGroupBean = new ArrayList<GroupBean>();
        groupItemViewAdapter.setList(listGroupBean);
        listView_left.setAdapter(groupItemViewAdapter);
        listView_left.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                // index maps straight into listGroupBean because the left list has no header view.
                GroupBean bean = listGroupBean.get(index);
                selectID = bean.getId();
                groupItemViewAdapter.setSelectIndex(selectID);
                getUserData(selectID);
            }
        });
        // A long press selects the group as a click does. Returning true consumes the event, so
        // the click listener does not also fire.
        listView_left.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
                GroupBean bean = listGroupBean.get(index);
                selectID = bean.getId();
                groupItemViewAdapter.setSelectIndex(selectID);
                getUserData(selectID);
                return true;
            }
        });
        // Fires when the selection moves by keys rather than by touch, and loads the group the
        // same way a click does.
        listView_left.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                GroupBean bean = listGroupBean.get(index);
                selectID = bean.getId();
                groupItemViewAdapter.setSelectIndex(selectID);
                getUserData(selectID);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {


            }
        });


        userDataItemViewAdapter = new UserDataItemViewAdapter(this);
        listUserDataBean = new ArrayList<UserDataBean>();
        userDataItemViewAdapter.setList(listUserDataBean);
        listView_right.setAdapter(userDataItemViewAdapter);


        // The header takes position 0 of the right list and cannot be selected, so data rows there
        // start at position 1.
        View vHead = View.inflate(this, R.layout.header_userdata_item, null);
        listView_right.addHeaderView(vHead, null, false);

    }

    //本地数据
    private void getLocationGroup() {
        // Cleared first so that every early return still leaves the left list empty and refreshed
        // instead of showing stale groups.
        listGroupBean.clear();

        if (account.length() == 0) {
            groupItemViewAdapter.notifyDataSetChanged();
            return;
        }

        String[] values = new String[]{account};
        // The subquery counts rows with UpStatus 0 per SysNumber, the left join keeps groups that
        // have none, and ifnull turns their missing count into 0. Grouping by u.SysNumber gives
        // one row per group for the account, newest DataTime first. Example: a group of three
        // rows, one of them already uploaded, gets a count of 2.
        String sql = "select  u.*,ifnull(t.count,0) as count from UserData u left join (select count(ID) as count ,SysNumber from UserData  where  UpStatus=0  group by   SysNumber)  t on u.SysNumber=t.SysNumber   where Account=? group by u.SysNumber order by u.DataTime desc ";
        Cursor cursor = mysql.query(sql, values);
        if (cursor == null) {
            groupItemViewAdapter.notifyDataSetChanged();
            return;
        }
        while (cursor.moveToNext()) {

            String SysNumber = cursor.getString(cursor.getColumnIndex("SysNumber"));
            String GroupName = cursor.getString(cursor.getColumnIndex("GroupName"));
            // DataTime needs at least 16 characters, because it is cut to characters 5 through 15
            // below.
            String DataTime = cursor.getString(cursor.getColumnIndex("DataTime"));
            String count = cursor.getString(cursor.getColumnIndex("count"));

            GroupBean temp = new GroupBean();
            temp.setId(SysNumber);
            temp.setNumber(GroupName);
            //yyyy-MM-dd HH:mm:ss -> MM-dd HH:mm
            temp.setTime(DataTime.substring(5, 16));
            temp.setValue(count);

            listGroupBean.add(temp);


        }
        // Closed only after the loop; both early returns happen before there is a cursor to close.
        cursor.close();


        // An existing selection is kept across reloads; only when nothing is chosen does the
        // first, newest group become the selection.
        if (listGroupBean.size() > 0 && selectID.equals(""))
            selectID = listGroupBean.get(0).getId();


        // Loading the chosen group's rows here also refreshes the right list after each reload,
        // including the one that follows a successful upload.
        if (selectID.length() > 0) {
            groupItemViewAdapter.setSelectIndex(selectID);
            getUserData(selectID);
        }


        groupItemViewAdapter.notifyDataSetChanged();


    }

    //数据
    private void getUserData(String number) {

        // Cleared first for the same reason as the group list, so an early return shows an empty
        // right list.
        listUserDataBean.clear();

        if (account.length() == 0) {
            userDataItemViewAdapter.notifyDataSetChanged();
            return;
        }

        String[] values = {account, number};
        // Filters by both account and group and orders by ShowNumber; the computed countID column
        // is copied into each bean as its data count.
        String sql = "select  *, count(ID) as countID from UserData  where Account=?  and SysNumber=? order by ShowNumber";
        Cursor cursor = mysql.query(sql, values);
        if (cursor == null) {
            userDataItemViewAdapter.notifyDataSetChanged();
            return;
        }

        while (cursor.moveToNext()) {

            UserDataBean user = new UserDataBean();

            String UserID = cursor.getString(cursor.getColumnIndex("UserID"));
            String Account = cursor.getString(cursor.getColumnIndex("Account"));
            String DeviceData = cursor.getString(cursor.getColumnIndex("DeviceData"));
            String SysNumber = cursor.getString(cursor.getColumnIndex("SysNumber"));
            String StartTime = cursor.getString(cursor.getColumnIndex("StartTime"));
            String RecordTime = cursor.getString(cursor.getColumnIndex("RecordTime"));
            String SportTime = cursor.getString(cursor.getColumnIndex("SportTime"));
            String Calorie = cursor.getString(cursor.getColumnIndex("Calorie"));
            String MaxHeart = cursor.getString(cursor.getColumnIndex("MaxHeart"));
            String AvgHeart = cursor.getString(cursor.getColumnIndex("AvgHeart"));
            String Model = cursor.getString(cursor.getColumnIndex("Model"));
            String UpStatus = cursor.getString(cursor.getColumnIndex("UpStatus"));
            String GroupID = cursor.getString(cursor.getColumnIndex("GroupID"));
            String GroupName = cursor.getString(cursor.getColumnIndex("GroupName"));
            String UserName = cursor.getString(cursor.getColumnIndex("UserName"));
            String ShowNumber = cursor.getString(cursor.getColumnIndex("ShowNumber"));
            String DataTime = cursor.getString(cursor.getColumnIndex("DataTime"));
            String countID = cursor.getString(cursor.getColumnIndex("countID"));

            user.setUserID(UserID);
            user.setAccount(Account);
            user.setDeviceData(DeviceData);
            user.setSysNumber(SysNumber);
            user.setStartTime(StartTime);
            user.setRecordTime(RecordTime);
            user.setSportTime(SportTime);
            user.setCalorie(Calorie);
            user.setMaxHeart(MaxHeart);
            user.setAvgHeart(AvgHeart);
            user.setGroupID(GroupID);
            user.setGroupName(GroupName);
            user.setUserName(UserName);
            user.setShowNumber(ShowNumber);
            user.setDataTime(DataTime);
            user.setUpStatus(UpStatus);
            user.setModel(Model);
            user.setDataCount(countID);


            listUserDataBean.add(user);

        }
        cursor.close();

        userDataItemViewAdapter.notifyDataSetChanged();

    }

    //上传该组未上传的数据
    private void uploadUserData(String number) {

        // With no account nothing is read or sent, and no message is shown.
        if (account.length() == 0)
            return;

        String[] values = {account, number};
        // Only rows still flagged UpStatus 0 are picked, so rows the server has already confirmed
        // are not sent again.
        String sql = "select  * from UserData  where Account=?  and SysNumber=? and UpStatus=0 order by ShowNumber";
        Cursor cursor = mysql.query(sql, values);
        if (cursor == null) {
            return;
        }

        // Each pending row is posted in its own request, so a group with three pending rows
        // produces three requests.
        while (cursor.moveToNext()) {

            UserDataBean user = new UserDataBean();

            String UserID = cursor.getString(cursor.getColumnIndex("UserID"));
            String Account = cursor.getString(cursor.getColumnIndex("Account"));
            String DeviceData = cursor.getString(cursor.getColumnIndex("DeviceData"));
            String SysNumber = cursor.getString(cursor.getColumnIndex("SysNumber"));
            String StartTime = cursor.getString(cursor.getColumnIndex("StartTime"));
            String RecordTime = cursor.getString(cursor.getColumnIndex("RecordTime"));
            String SportTime = cursor.getString(cursor.getColumnIndex("SportTime"));
            String Calorie = cursor.getString(cursor.getColumnIndex("Calorie"));
            String MaxHeart = cursor.getString(cursor.getColumnIndex("MaxHeart"));
            String AvgHeart = cursor.getString(cursor.getColumnIndex("AvgHeart"));
            String Model = cursor.getString(cursor.getColumnIndex("Model"));
            String UpStatus = cursor.getString(cursor.getColumnIndex("UpStatus"));
            String GroupID = cursor.getString(cursor.getColumnIndex("GroupID"));
            String GroupName = cursor.getString(cursor.getColumnIndex("GroupName"));
            String UserName = cursor.getString(cursor.getColumnIndex("UserName"));
            String ShowNumber = cursor.getString(cursor.getColumnIndex("ShowNumber"));
            String DataTime = cursor.getString(cursor.getColumnIndex("DataTime"));


            user.setUserID(UserID);
            user.setAccount(Account);
            user.setDeviceData(DeviceData);
            user.setSysNumber(SysNumber);
            user.setStartTime(StartTime);
            user.setRecordTime(RecordTime);
            user.setSportTime(SportTime);
            user.setCalorie(Calorie);
            user.setMaxHeart(MaxHeart);
            user.setAvgHeart(AvgHeart);
            user.setGroupID(GroupID);
            user.setGroupName(GroupName);
            user.setUserName(UserName);
            user.setShowNumber(ShowNumber);
            user.setDataTime(DataTime);
            user.setUpStatus(UpStatus);
            user.setModel(Model);


            AddServerUserData(user);

        }
        // The cursor is closed once every request has been started; the replies are handled in the
        // callbacks.
        cursor.close();


    }

    /**
     * Builds one AddUserData request from the bean plus this screen's account and posts it; the
     * reply decides whether the row is flagged as uploaded.
     */
    private void AddServerUserData(final UserDataBean bean) {

        JSONObject params = new JSONObject();
        params.put("method", "AddUserData");
        params.put("account", account);
        params.put("UserID", bean.getUserID());
        params.put("DeviceData", bean.getDeviceData());
        params.put("SysNumber", bean.getSysNumber());
        params.put("StartTime", bean.getStartTime());
        params.put("RecordTime", bean.getRecordTime());
        params.put("SportTime", bean.getSportTime());
        params.put("Calorie", bean.getCalorie());
        params.put("MaxHeart", bean.getMaxHeart());
        params.put("AvgHeart", bean.getAvgHeart());
        params.put("Model", bean.getModel());
        params.put("DataTime", bean.getDataTime());
        params.put("GroupID", bean.getGroupID());
        params.put("GroupName", bean.getGroupName());

        HttpUtil.getinstance();
        HttpUtil.post(params, new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                // Any exception thrown while reading the reply or updating the database ends in
                // the catch below with code 100, and the row keeps UpStatus 0.
                try {
                    JSONObject map = response.body();

                    // CodeOk decides success; the row is flagged only when the reply's data
                    // returns a non-empty SysNumber and UserID, but the success alert is shown
                    // either way.
                    if (LinkedTreeMapUtil.CodeOk(map)) {
                        JSONObject jsonObject = map.getJSONObject("data");

                        String SysNumber = HttpUtil.getValue(jsonObject, "SysNumber");
                        String UserID = HttpUtil.getValue(jsonObject, "UserID");

                        if (SysNumber.length() > 0 && UserID.length() > 0) {
                            setUpLoadSuccess(SysNumber, UserID);
                        }

                        AlertUtil.show(UpLoadInfoActivity.this, "上传成功");
                    } else {
                        AlertUtil.show(UpLoadInfoActivity.this, "上传失败:" + map);
                    }

                } catch (Exception ex) {

                    AlertUtil.show(UpLoadInfoActivity.this, "数据异常:100");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable throwable) {
                // A network failure leaves the row at UpStatus 0, so pressing upload again sends
                // it again.
                AlertUtil.show(UpLoadInfoActivity.this, "网络异常:101");
            }
        });

    }

    /**
     * Marks the rows matching both keys as uploaded, then reloads so the pending count on the left
     * and the rows on the right show the change.
     */
    private void setUpLoadSuccess(String SysNumber, String UserID) {


        String sql = " update UserData set UpStatus=1 where SysNumber=? and UserID=? ";
        Object[] values = {SysNumber, UserID};
        mysql.exec(sql, values);

        loadData();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the AddActivity call in onCreate.
        ListActivityUtil.DelActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The switch has only a default branch, so every key takes the same path.
        switch (keyCode) {
            default:
                // While the image still holds the focus given in initView, any key moves focus to
                // the back button; the key is still passed on to the default handling afterward.
                if (imageView_content != null && imageView_content.isFocused()) {
                    textView_back.setFocusable(true);
                    textView_back.requestFocus();
                    textView_back.findFocus();
                }

                break;
        }


        return super.onKeyDown(keyCode, event);
    }

}
